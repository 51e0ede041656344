/*
 * Runs the change-password screen. The user types the old and new passwords, can show or hide each
 * field, and can clear each field with its own button. All clicks go to onClick. The action in
 * `change()` validates the input, shows progress and sends MD5 hashes of both passwords through
 * UserApi, with this fragment as the callback. A successful response shows a toast and finishes
 * with RESULT_OK. The forgot-password link opens ResetPassword for result, and a RESULT_OK from it
 * also finishes this screen.
 */
package com.brineto.gossip.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;

import com.android.volley.Request;
import com.brineto.gossip.R;
import com.brineto.gossip.helper.PasswordHelper;
import com.brineto.gossip.netapi.UserApi;
import com.brineto.gossip.netapi.request.BrinetoResponse;
import com.brineto.gossip.reuse.ReusingActivityHelper;
import com.brineto.gossip.ui.ResetPassword;
import com.brineto.gossip.utils.App;
import com.brineto.gossip.utils.EncryptUtil;
import com.brineto.gossip.utils.ResUtil;
import com.brineto.gossip.utils.ToastUtil;
import com.brineto.gossip.utils.ViewUtil;

public class ChangePassword extends BaseFragment {
    private EditText oldPsw;
    private EditText newPsw;
    private View parent;
    /**
     * Record whether each field is currently in plain text, as returned by
     * ViewUtil.showInputPassword. Both start false, so the first tap asks to reveal the field.
     */
    private boolean oldIsShow;
    private boolean newIsShow;
    private ImageView showOldPassword;
    private ImageView showNewPassword;
    private ImageView oldPasswordClean;
    private ImageView newPasswordClean;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        parent = inflater.inflate(R.layout.change_password, container, false);
        oldPsw = (EditText) parent.findViewById(R.id.old_password);
        newPsw = (EditText) parent.findViewById(R.id.new_password);

        showOldPassword = (ImageView) parent.findViewById(R.id.show_password_old);
        showNewPassword = (ImageView) parent.findViewById(R.id.show_password_new);
        oldPasswordClean = (ImageView) parent.findViewById(R.id.old_password_clean);
        newPasswordClean = (ImageView) parent.findViewById(R.id.new_password_clean);

        // Together with SOFT_INPUT_STATE_VISIBLE set in onActivityCreated, this opens the keyboard
        // on the old-password field.
        oldPsw.requestFocus();
        // These ids, and the R.id.right id handled in onClick, are dispatched through this
        // fragment's onClick.
        ViewUtil.setChildOnClickListener(parent, new int[]{R.id.forgot_password, R.id.show_password_old, R.id.show_password_new, R.id.new_password_clean,
                R.id.old_password_clean}, this);
        // The clear button is visible only while the field has text. Clearing via the button fires
        // this watcher with length 0, which hides the button again.
        oldPsw.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() > 0) {
                    oldPasswordClean.setVisibility(View.VISIBLE);
                } else {
                    oldPasswordClean.setVisibility(View.GONE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        newPsw.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() > 0) {
                    newPasswordClean.setVisibility(View.VISIBLE);
                } else {
                    newPasswordClean.setVisibility(View.GONE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        return parent;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // ADJUST_RESIZE shrinks the window layout when the keyboard opens instead of panning it.
        getActivity().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
                        | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        setCustomActionBarText(parent, ResUtil.getString(R.string.change_password),
                R.drawable.back,
                R.string.complete);
    }

    /**
     * Checks run in order, and the first failure stops the method before any progress or request.
     * An empty old password shows an error toast. An empty new password shows a plain toast. Any
     * non-empty result from checkPassword is shown as the error. Example: old "abc" with an empty
     * new field shows input_new_password and sends nothing.
     */
    private void change() {
        String old = ViewUtil.getTextViewText(parent, R.id.old_password);
        if (TextUtils.isEmpty(old)) {
            ToastUtil.toastError(this, R.string.input_password);
            return;
        }
        String npw = ViewUtil.getTextViewText(parent, R.id.new_password);
        if (TextUtils.isEmpty(npw)) {
            ToastUtil.toast(this, R.string.input_new_password);
            return;
        }
        // checkPassword is evaluated a second time to get the message it returned for the test.
        if (!TextUtils.isEmpty(PasswordHelper.checkPassword(npw))) {
            ToastUtil.toastError(this, PasswordHelper.checkPassword(npw));
            return;
        }

        showProgress(null, null);

        // Only the MD5 hashes of the two passwords are passed to UserApi. Responses come back to
        // this fragment, for example to onRequestSucceed.
        new UserApi().changePassword(EncryptUtil.md5(old), EncryptUtil.md5(npw),
                this);
    }

    @Override
    public void onRequestSucceed(Request<BrinetoResponse> request, BrinetoResponse data) {
        super.onRequestSucceed(request, data);
        // The application context from App.get() is used for the toast, so the toast does not
        // depend on this fragment, which is finished next.
        ToastUtil.toast(App.get(), R.string.modify_succeed);
        finish(Activity.RESULT_OK, null);
    }

    @Override
    public void onClick(View item) {
        switch (item.getId()) {
            case R.id.right:
                // Hides the keyboard before validation, so any toast from change() is not covered
                // by it.
                ViewUtil.hideKeyboard(item);
                change();
                break;
            case R.id.show_password_old:
                // Both branches pass the opposite of the current flag, then mirror the returned
                // state onto the eye icon's selected state.
                if (!oldIsShow) {
                    oldIsShow = ViewUtil.showInputPassword(oldPsw, true);
                    showOldPassword.setSelected(oldIsShow);
                } else {
                    oldIsShow = ViewUtil.showInputPassword(oldPsw, false);
                    showOldPassword.setSelected(oldIsShow);
                }
                break;

            case R.id.old_password_clean:
                oldPsw.setText("");
                break;
            case R.id.show_password_new:
                if (!newIsShow) {
                    newIsShow = ViewUtil.showInputPassword(newPsw, true);
                    showNewPassword.setSelected(newIsShow);
                } else {
                    newIsShow = ViewUtil.showInputPassword(newPsw, false);
                    showNewPassword.setSelected(newIsShow);
                }
                break;

            case R.id.new_password_clean:
                newPsw.setText("");
                break;

            case R.id.forgot_password:
                // Request code 101 must match the case in onActivityResult.
                startActivityForResult(ReusingActivityHelper.builder(this)
                        .setFragment(ResetPassword.class, null).build(), 101);
                break;
            default:
                ViewUtil.hideKeyboard(item);
                super.onClick(item);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 101:
                // Only a successful reset closes this screen. Any other result leaves the user
                // here to try again.
                if (resultCode == Activity.RESULT_OK) {
                    finish(Activity.RESULT_OK, null);
                }
                break;
            default:
                // Other request codes are handled by the base class.
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onResume() {
        // onResume and onPause only delegate to the base class.
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
