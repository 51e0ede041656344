/*
 * Shows a splash screen for 750 ms, then routes the user and finishes itself. The user goes to the
 * verification screen, the main screen or the welcome screen, depending on login state and user
 * status. If the launcher is not in the foreground when the delay ends, it finishes without
 * routing.
 */
package com.brineto.gossip.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.brineto.gossip.R;
import com.brineto.gossip.utils.Analytics;
import com.brineto.gossip.utils.App;
import com.brineto.gossip.utils.UserUtil;

public class Launcher extends BaseActivity {

    private static final int SPLASH_TIME = 750;
    private Handler mHandler = new Handler();
    /**
     * Updated in onResume and onPause; read by the delayed runnable to choose between routing and
     * finishing.
     */
    private boolean isForeground = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.launcher);
        App.get().activities.add(this);
        Analytics.init(this);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isForeground) doAfterSplash();
                else finish();
            }
        }, SPLASH_TIME);
    }

    private void doAfterSplash() {
        if (UserUtil.isLogin()) {
            // A logged-in user whose status is NOT_DATA goes to VerificationCollege first; any
            // other status goes to MainActivity.
            if (UserUtil.getUserStatus() == UserUtil.NOT_DATA) {
                startActivity(new Intent(this, VerificationCollege.class));
                finish();
            } else {
                startActivity(new Intent(this, MainActivity.class));
                finish();
            }
        } else {
            startActivity(new Intent(this, Welcome.class));
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        isForeground = true;
        Analytics.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        isForeground = false;
        Analytics.onPause(this);
    }
}
