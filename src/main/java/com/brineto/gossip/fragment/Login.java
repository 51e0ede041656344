/*
 * Signs a user in with phone and password, and routes to registration, password reset and
 * third-party login. onCreateView marks the user as logged out and prepares the InputView. When
 * the arguments carry both a phone and a password, it shows the phone masked and logs in at once.
 * login() sends the phone and an MD5 of the password through UserApi, with this fragment as the
 * listener. On success, the user data, phone and status are stored via UserUtil, the logout flag
 * is cleared and the fragment finishes with RESULT_OK and the status; onActivityResult turns
 * results from the screens it starts into finishes of its own.
 */
package com.brineto.gossip.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.android.volley.Request;
import com.google.gson.JsonElement;
import com.brineto.gossip.R;
import com.brineto.gossip.helper.GsonHelper;
import com.brineto.gossip.helper.LoginHelper;
import com.brineto.gossip.netapi.UserApi;
import com.brineto.gossip.netapi.request.BrinetoResponse;
import com.brineto.gossip.reuse.ReusingActivityHelper;
import com.brineto.gossip.ui.ResetPassword;
import com.brineto.gossip.utils.Analytics;
import com.brineto.gossip.utils.EncryptUtil;
import com.brineto.gossip.utils.LogCat;
import com.brineto.gossip.utils.ResUtil;
import com.brineto.gossip.utils.ServerUtil;
import com.brineto.gossip.utils.SystemUtil;
import com.brineto.gossip.utils.ToastUtil;
import com.brineto.gossip.utils.UserUtil;
import com.brineto.gossip.utils.ViewUtil;
import com.brineto.gossip.widget.inputview.InputView;

import java.io.UnsupportedEncodingException;

public class Login extends BaseFragment implements View.OnClickListener{
	/**
	 * Request codes for startActivityForResult, matched in onActivityResult.
	 */
	private static final int REQUEST_REGISTER = 99;
	private static final int REQUEST_REGETPASSWORD = 101;
	private static final int REQUEST_LOGIN_AUTHORIZE = 103;
	private static final int REQUEST_PERFECT_INFO = 104;

	private View parent;
	private LoginHelper loginHelper;
	private UserApi api;
	/**
	 * Set only in loginSuccess; the REQUEST_LOGIN_AUTHORIZE result finishes only once it is
	 * non-null.
	 */
	private JsonElement userData;
	/**
	 * The real, unmasked phone number; login() keeps it whenever the field shows the masked form.
	 */
	private String phone;
	private InputView inputView;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Keeps the keyboard hidden on entry and resizes the window, rather than panning it, when
		// the keyboard appears.
		getActivity().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Cleared in loginSuccess and on the REQUEST_LOGIN_AUTHORIZE and REQUEST_PERFECT_INFO
        // results, so leaving without signing in keeps the logged-out status.
        UserUtil.setLogoutStatus(true);
		parent = inflater.inflate(R.layout.login, container, false);
		loginHelper = new LoginHelper(this);
		ViewUtil.setChildOnClickListener(parent, new int[]{R.id.login, R.id.register, R.id.iforgot, R.id.ib_login_qq, R.id.ib_login_weibo,
				R.id.ib_login_weixin}, this);
		
		inputView = (InputView) parent.findViewById(R.id.login_input);
		inputView.setPhoneHint(R.string.input_phone);
		inputView.setPasswordHint(R.string.input_password);

		api = new UserApi();
		setCustomActionBar(parent,ResUtil.getString(R.string.login), R.drawable.back,0);
		
		if (getArguments() != null) {
			phone = getArguments().getString("phone_no");
            String password = getArguments().getString("password");
            if(!TextUtils.isEmpty(phone) && isNumeric(phone)){
            	// Mask the middle digits of the phone number
            	StringBuilder builder = new StringBuilder(phone);
            	// Characters 3 to 6 are replaced, so "12345678901" shows as "123****8901"; focus
            	// then moves to the password.
            	inputView.setPhone(builder.replace(3, 7, "****").toString());
            	inputView.changeFocus2Psw();
            }
            inputView.setPassword(password);
            // With both values present, the login starts straight away, without a tap on the
            // button.
            if(!TextUtils.isEmpty(phone)
                    && !TextUtils.isEmpty(password)){
                login();
            }
        }
		
		inputView.setupCheckInputAvaliable(parent, R.id.login);
		
		return parent;
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.right:
			// Outside release builds, repeated taps open the server selection dialog
			if(!SystemUtil.isRelease()){
				synchronized (this) {
					// Seven taps raise the counter to 7, the eighth tap opens the dialog and the
					// count restarts from 0.
					if(clickCount == CLICK_COUNT){
						clickCount = 0;
						ServerUtil.showServerDialog(getActivity());
					}
					else
						clickCount++;
				}
			}
			break;
		case R.id.register:
			ViewUtil.hideKeyboard(v);
			Analytics.onEvent(getActivity(), "log_click_register");
			startActivityForResult(ReusingActivityHelper.builder(this).setFragment(Register.class, null).build(), REQUEST_REGISTER);
			break;
			
		case R.id.login:
			ViewUtil.hideKeyboard(v);
			Analytics.onEvent(getActivity(), "log_click_login");
			login();
			break;
			
		case R.id.iforgot:
			ViewUtil.hideKeyboard(v);
			startActivityForResult(ReusingActivityHelper.builder(this).setFragment(ResetPassword.class, null).build(), REQUEST_REGETPASSWORD);
			break;
			
		case R.id.ib_login_qq:
		case R.id.ib_login_weixin:
		case R.id.ib_login_weibo:
			// One shared handler; the tapped view passed in is the only thing that tells the three
			// buttons apart here.
			loginHelper.unionLogin(v);
			break;
		default:
			super.onClick(v);
			break;
		}
	}
	
	private int clickCount = 0;
	private static final int CLICK_COUNT = 7;
	
	private void login() {
		// A masked phone number keeps the one passed in the arguments
		if(!inputView.getPhone().contains("*"))
			phone = inputView.getPhone();
		// If the field still shows the mask and no number came in the arguments, phone is null,
		// and the empty-phone toast is shown.
		if(TextUtils.isEmpty(phone))
			ToastUtil.toastError(this, R.string.empty_phone);
		else if(inputView.passwordIsEmpty()) {
			ToastUtil.toastError(this, R.string.invalid_password);
		} else {
			showProgress(null, null);
			try {
				// Only the MD5 digest of the password is sent; if md5 throws
				// UnsupportedEncodingException, only a log entry is written.
				api.login(phone, EncryptUtil.md5(inputView.getPassword()), this);
			} catch (UnsupportedEncodingException e) {
				L.e("login", e);
			}
		}
	}
	
	/**
	 * Scans from the last character to the first and accepts only '0' to '9'; an empty string
	 * returns true, which onCreateView avoids by checking for emptiness first.
	 */
	public boolean isNumeric(String str){
		int len = str.length();
		for (--len; len >= 0; --len) {
			char ch = str.charAt(len);
			if(ch < '0' || ch > '9')
				return false;
		}
		return true;
	}
	
	@Override
	public void onRequestSucceed(Request<BrinetoResponse> request, BrinetoResponse response) {
		super.onRequestSucceed(request, response);
		loginSuccess(response);
	}
	
	@Override
	public void onRequestFailed(Request<BrinetoResponse> request, BrinetoResponse response) {
		super.onRequestFailed(request, response);
		// 102: wrong password
		if(response.code == 102){
			// Only the password is cleared, so the phone stays filled in for a retry.
			inputView.setPasswordNull();
		}
	}
	
	private void loginSuccess(BrinetoResponse response){
		Analytics.onEvent(getActivity(), "log_login_success");
		userData = response.data;
		// "status" defaults to 0 when it is absent; it is both saved and returned to the caller in
		// the "status" extra.
		int status = GsonHelper.getInt(response.data.getAsJsonObject(), "status", 0);
		UserUtil.setComplete(true);
		UserUtil.saveUser(userData);
		UserUtil.saveUserPhone(phone);
		UserUtil.saveUserStatus(status);
		Intent args = new Intent();
		args.putExtra("status", status);
        UserUtil.setLogoutStatus(false);
		finish(Activity.RESULT_OK,args);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		LogCat.L.i("request code : " + requestCode);
		switch (requestCode) {
		case REQUEST_REGISTER:
			if(resultCode == Activity.RESULT_OK && data != null){
				// A third-party login completed during registration hands its status straight back
				// to the caller.
				if(data.getBooleanExtra("union_login", false)){
					Intent args = new Intent();
					int status = data.getIntExtra("status", 0);
					args.putExtra("status", status);
					finish(Activity.RESULT_OK,args);
				}
				// The registered credentials are written into the fields, and login() runs when
				// both are present.
				String phone = data.getStringExtra("phone_no");
	            String password = data.getStringExtra("password");
	            ViewUtil.setTextView(parent,R.id.phone,phone);
	            ViewUtil.setTextView(parent,R.id.password,password);
	            if(!TextUtils.isEmpty(phone)
	                    && !TextUtils.isEmpty(password)){
	                login();
	            }
			}
			break;
		case REQUEST_REGETPASSWORD:
			if(resultCode == Activity.RESULT_OK && data != null){
				// A successful reset closes login with RESULT_OK but no extras, so the caller gets
				// no "status".
				finish(Activity.RESULT_OK,null);
			}
			break;
			
		case REQUEST_LOGIN_AUTHORIZE:
			if(resultCode == Activity.RESULT_OK && userData != null && data != null){
                UserUtil.setLogoutStatus(false);
				finish(Activity.RESULT_OK, null);
			}
			break;
        case REQUEST_PERFECT_INFO:
            // Finishes with RESULT_OK whatever resultCode the started screen returned.
            UserUtil.setLogoutStatus(false);
            finish(Activity.RESULT_OK, null);
            break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}
}
