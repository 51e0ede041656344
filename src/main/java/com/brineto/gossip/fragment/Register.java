/*
 * Collects a phone number and password for sign-up, checks them locally, then passes them to the
 * VCode fragment in a reusing activity started for result. When that screen returns successfully,
 * its phone, password and status are handed straight back to whoever opened this fragment. A
 * terms-agreement toggle must be on before submission, and pressing back asks for confirmation
 * before closing. The three social-login buttons are handled by LoginHelper. Results for request
 * codes 103 and 112 also close the screen successfully after clearing the logout flag.
 */
package com.brineto.gossip.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.brineto.gossip.R;
import com.brineto.gossip.helper.LoginHelper;
import com.brineto.gossip.helper.NavHelper;
import com.brineto.gossip.helper.PasswordHelper;
import com.brineto.gossip.model.StrPair;
import com.brineto.gossip.reuse.ReusingActivity;
import com.brineto.gossip.reuse.ReusingActivityHelper;
import com.brineto.gossip.utils.Analytics;
import com.brineto.gossip.utils.DialogUtils;
import com.brineto.gossip.utils.ResUtil;
import com.brineto.gossip.utils.ToastUtil;
import com.brineto.gossip.utils.UserUtil;
import com.brineto.gossip.utils.ViewUtil;
import com.brineto.gossip.widget.inputview.InputView;

@SuppressWarnings("ConstantConditions")
public class Register extends BaseFragment implements View.OnClickListener, ReusingActivity.onBackPressedCallback {
    private View parent;
    private InputView inputView;
    /**
     * Starts as true, so the terms count as accepted until the user taps the toggle; submit()
     * refuses to continue while it is false.
     */
    private boolean agree = true;
    /**
     * Created in onCreateView with this fragment and used only for the social-login buttons.
     */
    private LoginHelper loginHelper;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Keeps the keyboard hidden on entry, and resizes the window when the keyboard does open
        // so the form stays in view.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        parent = inflater.inflate(R.layout.register, container, false);
        // Sends clicks on the code request, submit, agreement and the three social-login buttons
        // to onClick.
        ViewUtil.setChildOnClickListener(parent, new int[]{R.id.request_vcode,R.id.register,R.id.agree,R.id.agreement,R.id.ib_login_qq,R.id.ib_login_weixin,R.id.ib_login_weibo}, this);
        inputView = (InputView) parent.findViewById(R.id.input_view);
        setCustomActionBar(parent, ResUtil.getString(R.string.register), R.drawable.back, 0);
        loginHelper=new LoginHelper(this);

        return parent;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.left:
                // The keyboard is hidden before each action so it does not stay open over the
                // dialog or the next screen.
                ViewUtil.hideKeyboard(v);
                onBackPressed();
                break;
            case R.id.register:
                ViewUtil.hideKeyboard(v);
                submit();
                break;
            case R.id.right:
                // The top-right action also submits, but first logs an analytics event tagged with
                // its position so it can be told apart from the form button.
                ViewUtil.hideKeyboard(v);
                Analytics.onEvent(getActivity(), "reg_click_register", new StrPair("position", "top_right_corner"));
                submit();
                break;
            case R.id.agree:
                ViewUtil.hideKeyboard(v);
                agree();
                break;
            case R.id.agreement:
                ViewUtil.hideKeyboard(v);
                NavHelper.openWeb(getActivity(), ResUtil.getString(R.string.agreement_text_connect), "http://www.agreement-site.example/agreement.html");
                break;
            // The three social-login buttons share one handler; LoginHelper gets the clicked view
            // so it can tell them apart.
            case R.id.ib_login_qq:
            case R.id.ib_login_weixin:
            case R.id.ib_login_weibo:
                loginHelper.unionLogin(v);
                break;
            default:
                // Ids not handled here go to BaseFragment.
                super.onClick(v);
                break;
        }
    }

    //验证输入的注册手机号和密码
    private void submit() {
        // Checks run in order and stop at the first failure, so only one error toast shows: empty
        // phone, then a phone that is not a mobile number, then the password rule, then the
        // agreement.
        if (inputView.phoneIsEmpty()) {
            ToastUtil.toastError(this, R.string.empty_phone);
        } else if (!inputView.phoneIsMobile()) {
            ToastUtil.toastError(this, R.string.phone_error);
        } else if (!TextUtils.isEmpty(PasswordHelper.checkPassword(inputView.getPassword()))) {
            ToastUtil.toastError(this, PasswordHelper.checkPassword(inputView.getPassword()));
        } else if (!agree) {
            ToastUtil.toastError(this, R.string.agree_privacy);
        } else {
            // Phone and password go to VCode as fragment arguments, and request code 98 ties its
            // reply back to onActivityResult.
            Bundle args = new Bundle();
            args.putString("phone", inputView.getPhone());
            args.putString("password", inputView.getPassword());
            startActivityForResult(ReusingActivityHelper.builder(this).setFragment(VCode.class, args).build(), 98);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 98:
                // Only a successful result that carries data is forwarded; a cancel or missing
                // data leaves this screen open.
                if (resultCode == Activity.RESULT_OK && data != null) {
//                    临时存储注册后返回的最新数据
                    Intent resultIntent = new Intent();
                    String phone = data.getStringExtra("phone_no");
                    String password = data.getStringExtra("password");
                    // status falls back to 0 when the reply does not contain it.
                    int status = data.getIntExtra("status", 0);
//                    将注册后最新的信息放入返回值中返回
                    resultIntent.putExtra("phone_no", phone);
                    resultIntent.putExtra("password", password);
                    resultIntent.putExtra("status", status);
                    finish(Activity.RESULT_OK, resultIntent);
                }
                break;
            // 103 needs RESULT_OK and non-null data, while 112 finishes whatever result code
            // arrives.
            case 103:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    // 标记登出状态为false
                    UserUtil.setLogoutStatus(false);
                    finish(Activity.RESULT_OK, null);
                }
                break;
            case 112:
                UserUtil.setLogoutStatus(false);
                finish(Activity.RESULT_OK, null);
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    //是否同意服务条款
    private void agree() {
        // The toggle view is looked up on each tap. Each tap flips agree and swaps the image
        // between the accepted and the waiting drawable, so the icon always matches the flag.
        ImageView agree_button = (ImageView) parent.findViewById(R.id.agree);
        agree = !agree;
        agree_button.setImageResource(agree ? R.drawable.agree : R.drawable.waitagree);
        L.i("agree ", agree);
    }

    @Override
    public boolean onBackPressed() {
        // Returning true stops the activity from handling back itself; the fragment finishes only
        // when the user confirms in the dialog, and cancelling leaves the form as it was.
        DialogUtils.ConfirmCallback callback = new DialogUtils.BaseConfirmCallback() {
            @Override
            public void onPositive(DialogInterface dialog) {
                super.onPositive(dialog);
                Register.this.finish();
            }
        };
        DialogUtils.showConfirm(getActivity(), ResUtil.getString(R.string.close), ResUtil.getString(R.string.register_close_sure), callback);
        return true;
    }
}
