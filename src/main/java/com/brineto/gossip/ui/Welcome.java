/*
 * Shows the welcome layout and opens Login or Register as a fragment inside ReusingActivity, then
 * waits for its result. onActivityResult picks the next screen from the status in the result
 * Intent, or from the saved status, and finishes this activity so Back does not lead to it again.
 */
package com.brineto.gossip.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;

import com.brineto.gossip.R;
import com.brineto.gossip.fragment.Login;
import com.brineto.gossip.fragment.Register;
import com.brineto.gossip.reuse.ReusingActivityHelper;
import com.brineto.gossip.utils.Analytics;
import com.brineto.gossip.utils.UserUtil;
import com.brineto.gossip.utils.ViewUtil;

/**
 * Start screen when nobody is logged in: leads to Login or Register and, once one of them logged
 * the user in, routes like Launcher (status 5 to VerificationCollege, else MainActivity).
 */
public class Welcome extends BaseActivity {

    private static final int REQUEST_LOGIN = 1;
    private static final int REQUEST_REGISTER = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must come before super.onCreate and setContentView, because requesting a window feature
        // after the content is set throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.welcome);
        // Only these two buttons are wired, and both clicks arrive in onClick below.
        ViewUtil.setChildOnClickListener(findViewById(R.id.layout_splash),
                new int[]{R.id.login, R.id.register}, this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.login: {
                // The phone of the last user (kept on logout) is filled in.
                Bundle args = new Bundle();
                String phone = UserUtil.getUserPhone();
                if (!TextUtils.isEmpty(phone)) {
                    args.putString("phone_no", phone);
                }
                // The request code tells onActivityResult which of the two screens returned.
                startActivityForResult(ReusingActivityHelper.builder(this)
                        .setFragment(Login.class, args).build(), REQUEST_LOGIN);
                break;
            }
            case R.id.register:
                // Null args make build leave the arguments extra out of the Intent.
                startActivityForResult(ReusingActivityHelper.builder(this)
                        .setFragment(Register.class, null).build(), REQUEST_REGISTER);
                break;
            default:
                // Any other id goes to BaseActivity's own click handling.
                super.onClick(v);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Nothing happens unless one of these two requests ended with RESULT_OK and the user is
        // now logged in. For example, pressing Back in Login gives RESULT_CANCELED, and the
        // welcome screen stays.
        if ((requestCode != REQUEST_LOGIN && requestCode != REQUEST_REGISTER)
                || resultCode != RESULT_OK || !UserUtil.isLogin()) {
            return;
        }
        // Some results carry no data (password reset, third-party login): use the saved status.
        int status = data == null ? UserUtil.getUserStatus() : data.getIntExtra("status", UserUtil.getUserStatus());
        if (status == UserUtil.NOT_DATA) {
            Intent intent = new Intent(this, VerificationCollege.class);
            // isRegister is true only when the Register screen returned.
            intent.putExtra("isRegister", requestCode == REQUEST_REGISTER);
            intent.putExtra("type", 1);
            startActivity(intent);
        } else {
            startActivity(new Intent(this, MainActivity.class));
        }
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Analytics.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Analytics.onPause(this);
    }
}
