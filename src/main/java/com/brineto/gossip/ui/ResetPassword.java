/*
 * Lets a user reset a forgotten password with a phone number and a verification code. Requesting a
 * code calls UserApi.code. On success, the fragment posts itself on the root view as a Runnable
 * that ticks once a second and keeps the request button disabled. Resetting checks the phone, the
 * password and the code, then sends the hashed password through UserApi.ral with the fragment as
 * listener. onRequestSucceed then stores the returned user and either opens college verification
 * or finishes with RESULT_OK.
 */
package com.brineto.gossip.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.Request;
import com.google.gson.JsonElement;
import com.brineto.gossip.R;
import com.brineto.gossip.fragment.BaseFragment;
import com.brineto.gossip.helper.GsonHelper;
import com.brineto.gossip.helper.PasswordHelper;
import com.brineto.gossip.netapi.UserApi;
import com.brineto.gossip.netapi.request.BaseBrinetoListener;
import com.brineto.gossip.netapi.request.BrinetoResponse;
import com.brineto.gossip.utils.Analytics;
import com.brineto.gossip.utils.EncryptUtil;
import com.brineto.gossip.utils.ResUtil;
import com.brineto.gossip.utils.ToastUtil;
import com.brineto.gossip.utils.UserUtil;
import com.brineto.gossip.utils.ViewUtil;
import com.brineto.gossip.widget.inputview.InputView;

public class ResetPassword extends BaseFragment implements View.OnClickListener, Runnable {

    /**
     * Length of the resend countdown in one-second ticks; count is set back to it when each
     * countdown ends.
     */
    private final static int max_count = 60;

    private View parent;
    private UserApi api;
    /**
     * Remaining ticks of the current countdown; run() decrements it before showing it, so the
     * first tick shows 59.
     */
    private int count = max_count;

    private InputView inputView;

    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
        parent = inflater.inflate(R.layout.reset_password, container, false);
        ViewUtil.setChildOnClickListener(parent, new int[] {
                R.id.request_vcode,
                R.id.reset
        }, this);
        // Only the code request uses this instance; reset() builds its own UserApi.
        api = new UserApi();
        inputView = (InputView) parent.findViewById(R.id.reset_input);
        inputView.setPasswordHint(R.string.input_new_password);
        return parent;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setCustomActionBar(parent, ResUtil.getString(R.string.find_password), R.drawable.back, 0);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.request_vcode:
                ViewUtil.hideKeyboard(v);
                Analytics.onEvent(getActivity(), "res_click_send");
                requsetVCode();
                break;
            case R.id.reset:
                ViewUtil.hideKeyboard(v);
                Analytics.onEvent(getActivity(), "res_click_reset");
                reset();
                break;
            default:
                ViewUtil.hideKeyboard(v);
                super.onClick(v);
        }
    }

    private void requsetVCode() {

        if (inputView.phoneIsEmpty()) {
            ToastUtil.toastError(this, R.string.empty_phone);
        } else {
            showProgress(null, null);
            // Only success is overridden, so the countdown starts only after the server accepts
            // the request and a failed request leaves the button enabled.
            api.code(inputView.getPhone(), new BaseBrinetoListener(this){
                @Override
                public void onRequestSucceed(Request<BrinetoResponse> request, BrinetoResponse data) {
                    super.onRequestSucceed(request, data);
                    // start the resend countdown
                    parent.post(ResetPassword.this);
                }
            });
        }
    }

    private void reset() {
        // Checks run in a fixed order and stop at the first failure: empty phone, then a message
        // from PasswordHelper.checkPassword (a non-empty string rejects the password and is itself
        // shown), then an empty code.
        String vcode = ViewUtil.getTextViewText(parent, R.id.vcode);
        if (inputView.phoneIsEmpty()) {
            ToastUtil.toastError(this, R.string.empty_phone);
        } else if (!TextUtils.isEmpty(PasswordHelper.checkPassword(inputView.getPassword()))) {
            ToastUtil.toastError(this,
                    PasswordHelper.checkPassword(inputView.getPassword()));
        } else if (TextUtils.isEmpty(vcode)) {
            ToastUtil.toastError(this, R.string.invalid_vcode);
        } else {
            showProgress(null, null);
            // The password is sent only as its MD5 hash; the fragment is the listener, so the
            // response lands in onRequestSucceed below.
            new UserApi().ral(inputView.getPhone(),
                    EncryptUtil.md5(inputView.getPassword()), vcode, this);
        }
    }

    @Override
    public void onRequestSucceed(Request<BrinetoResponse> request, BrinetoResponse data) {
        super.onRequestSucceed(request, data);
        final JsonElement userData = data.data;
        // Reads status from the response object and defaults to 0 when it is absent; the response
        // data must be a JSON object for getAsJsonObject.
        final int status = GsonHelper.getInt(data.data.getAsJsonObject(), "status", 0);
        // The user, phone and logged-in state are stored before routing, so the next screen
        // already sees the user as signed in.
        UserUtil.saveUserStatus(status);
        UserUtil.setComplete(true);
        UserUtil.saveUser(userData);
        UserUtil.saveUserPhone(inputView.getPhone());
        UserUtil.setLogoutStatus(false);
        ToastUtil.toast(this, R.string.reset_succeed);
        // For a NOT_DATA status the user is sent to VerificationCollege with type 1, which that
        // screen logs as the register-and-login referrer; its result returns under request code
        // 120.
        if(status==UserUtil.NOT_DATA) {
            Intent intent = new Intent(getActivity(), VerificationCollege.class);
            intent.putExtra("type", 1);
            startActivityForResult(intent,120);
        }else {
            Intent args = new Intent();
            finish(Activity.RESULT_OK, args);

        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The request code is not checked, so a RESULT_OK from any child closes this fragment with
        // RESULT_OK as well; a cancel leaves it open.
        if(resultCode==Activity.RESULT_OK){
            Intent args = new Intent();
            finish(Activity.RESULT_OK, args);
        }
    }

    @Override
    public void run() {
        // Each tick decrements first. Starting from 60, the button shows 59 down to 1, one second
        // apart. The tick that reaches 0 restores the label, re-enables the button and resets
        // count to 60 without posting again.
        count--;
        if (count > 0) {
            TextView t = ViewUtil.setTextView(parent, R.id.request_vcode,
                    ResUtil.getString(R.string.request_vcode_after, count));
            t.setEnabled(false);
            t.setClickable(false);
            parent.postDelayed(this, 1000);
        } else {
            TextView t = ViewUtil.setTextView(parent, R.id.request_vcode, R.string.request_vcode);
            t.setEnabled(true);
            t.setClickable(true);
            count = max_count;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
