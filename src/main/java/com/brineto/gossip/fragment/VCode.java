/*
 * Handles the verification-code step for a phone number and password passed in as arguments. A
 * code is requested each time the view is created. The server's reply names a channel, and later
 * resend requests pass the channels collected so far as one comma-joined string. A successful
 * resend posts the fragment itself as a Runnable, which counts down once a second and keeps the
 * resend button disabled until the count ends. Submitting sends the phone, the MD5 of the password
 * and the typed code. The fragment is its own listener for that request, and on success it stores
 * the user and returns status, phone and password with RESULT_OK.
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
import android.widget.TextView;

import com.android.volley.Request;
import com.google.gson.JsonElement;
import com.brineto.gossip.R;
import com.brineto.gossip.exception.DescribableException;
import com.brineto.gossip.helper.GsonHelper;
import com.brineto.gossip.model.StrPair;
import com.brineto.gossip.netapi.UserApi;
import com.brineto.gossip.netapi.request.BaseBrinetoListener;
import com.brineto.gossip.netapi.request.BrinetoResponse;
import com.brineto.gossip.reuse.ReusingActivity;
import com.brineto.gossip.utils.Analytics;
import com.brineto.gossip.utils.DialogUtils;
import com.brineto.gossip.utils.EncryptUtil;
import com.brineto.gossip.utils.ResUtil;
import com.brineto.gossip.utils.ToastUtil;
import com.brineto.gossip.utils.UserUtil;
import com.brineto.gossip.utils.ViewUtil;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class VCode extends BaseFragment implements android.view.View.OnClickListener,
        ReusingActivity.onBackPressedCallback, Runnable {

    /**
     * Countdown length in seconds. Because run decrements before showing the count, the button
     * shows 59 down to 1.
     */
    private static final int max_count = 60;

    private UserApi          api;

    /**
     * Reset to max_count when a countdown ends, so the next countdown starts from the full length.
     */
    private int              count     = max_count;

    /**
     * Counts the taps on resend, starting from 0, or from 1 when the view is rebuilt with channels
     * already held. Only values above 1 send the channel list.
     */
    private int              clickCount;

    /**
     * Null until the first code reply arrives. getCode replaces the list, while the resend
     * listener appends to it.
     */
    private List<String>     channels;

    private View             parent;

    private String           phone;

    private String           password;

    /**
     * Used only for resend requests. Each success records the reply's channel and starts a
     * countdown by posting this fragment to the view.
     */
    BaseBrinetoListener      listener  = new BaseBrinetoListener(this) {
                                           @Override
                                           public void onRequestSucceed(Request<BrinetoResponse> request,
                                                   BrinetoResponse data) {
                                               super.onRequestSucceed(request, data);
                                               if (channels == null) {
                                                   channels = new ArrayList<String>();
                                               }
                                               channels.add(data.data.getAsJsonObject()
                                                       .get("channel").getAsString());
                                               parent.post(VCode.this);
                                           }
                                       };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        parent = inflater.inflate(R.layout.vcode, container, false);
        setCustomActionBar(parent, ResUtil.getString(R.string.vcode), R.drawable.back, 0);
        ViewUtil.setChildOnClickListener(parent, new int[] { R.id.re_vcode, R.id.submit }, this);
        // Without arguments, phone and password stay null and are still shown and sent as they
        // are.
        if (getArguments() != null) {
            phone = getArguments().getString("phone");
            password = getArguments().getString("password");
        }
        ((TextView) parent.findViewById(R.id.phone_number)).setText(phone);
        api = new UserApi();
        // Channels are present only when this instance already received a reply before its view
        // was rebuilt. In that case the countdown resumes after one second from the current count.
        if (channels != null && !channels.isEmpty()) {
            clickCount = 1;
            parent.postDelayed(this, 1000);
        } else {
            clickCount = 0;
        }
        getCode();
        return parent;
    }

    /**
     * Unlike a resend, a successful first request does not start the countdown. It only starts a
     * new channel list holding the one channel from the reply.
     */
    private void getCode() {
        showProgress(null, R.string.requesting_vcode);
        new UserApi().code(phone, new BaseBrinetoListener() {
            @Override
            public void onRequestSucceed(Request<BrinetoResponse> request, BrinetoResponse data) {
                super.onRequestSucceed(request, data);
                channels = new ArrayList<String>();
                channels.add(data.data.getAsJsonObject().get("channel").getAsString());
                dismissProgressDialog();
            }

            @Override
            public void onRequestFailed(Request<BrinetoResponse> request, BrinetoResponse data) {
                super.onRequestFailed(request, data);
                dismissProgressDialog();
                ToastUtil.toastError(VCode.this, R.string.vcode_error);
            }

            @Override
            public void onError(Request<BrinetoResponse> request, DescribableException error) {
                super.onError(request, error);
                dismissProgressDialog();
                ToastUtil.toastError(VCode.this, R.string.vcode_error);
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.left:
                // back
                ViewUtil.hideKeyboard(v);
                onBackPressed();
                break;
            case R.id.submit:
                ViewUtil.hideKeyboard(v);
                Analytics.onEvent(getActivity(), "verify_code_click_send");
                submit();
                break;
            case R.id.re_vcode:
                ViewUtil.hideKeyboard(v);
                Analytics.onEvent(getActivity(), "verify_code_click_submit");
                requestVCode();
                break;
            default:
                super.onClick(v);
                break;
        }
    }

    /**
     * Example: after the first code, clickCount is 0. The first resend makes it 1 and sends the
     * phone alone; the second makes it 2 and sends the channels as well.
     */
    private void requestVCode() {
        clickCount++;
        showProgress(null, null);
        if (clickCount > 1 && channels != null && !channels.isEmpty()) {
            StringBuilder builder = new StringBuilder();
            for (String channel : channels) {
                // A comma follows every channel, including the last, so ["x","y"] is sent as
                // "x,y,".
                builder.append(channel).append(",");
            }
            api.code(phone, builder.toString(), listener);
        } else {
            api.code(phone, listener);
        }
    }

    private void submit() {
        View et = parent.findViewById(R.id.vcode);
        ViewUtil.hideKeyboard(et);
        String vcode = ViewUtil.getTextViewText(parent, R.id.vcode);
        // An empty code shows an error toast and sends nothing.
        if (TextUtils.isEmpty(vcode)) {
            ToastUtil.toastError(this, R.string.invalid_vcode);
        } else {
            showProgress(null, null);
            try {
                // Only the MD5 of the password is sent. The reply reaches this fragment's own
                // onRequestSucceed.
                new UserApi().lor(phone, EncryptUtil.md5(password), vcode, this);
            } catch (UnsupportedEncodingException e) {
                L.e("register", e);
            }
        }
    }

    /**
     * Runs on the UI thread through the view's post queue. Example: count 60 becomes 59, the
     * button shows 59 and is disabled, and the next run is posted a second later. When the count
     * reaches 0, the button is re-enabled and the count is reset to 60.
     */
    @Override
    public void run() {
        count--;
        if (count > 0) {
            TextView t = ViewUtil.setTextView(parent, R.id.re_vcode,
                    ResUtil.getString(R.string.request_vcode_after, count));
            t.setEnabled(false);
            t.setClickable(false);
            parent.postDelayed(this, 1000);
        } else {
            TextView t = ViewUtil.setTextView(parent, R.id.re_vcode, R.string.request_vcode);
            t.setEnabled(true);
            t.setClickable(true);
            count = max_count;
        }
    }

    /**
     * Handles the reply to the submit request. The status defaults to 0 when the field is missing,
     * and it is both saved and returned to the caller.
     */
    @Override
    public void onRequestSucceed(Request<BrinetoResponse> request, BrinetoResponse data) {
        super.onRequestSucceed(request, data);
        JsonElement userData = data.data;
        int status = GsonHelper.getInt(data.data.getAsJsonObject(), "status", 0);
        Analytics.onEvent(getActivity(), "reg_register_success", new StrPair("state", String.valueOf(status)));
        UserUtil.isOpenHot=true;
        UserUtil.setComplete(true);
        UserUtil.saveUserStatus(status);
        UserUtil.saveUser(userData);
        UserUtil.saveUserPhone(phone);
        UserUtil.setLogoutStatus(false);
        // The caller receives the status, the phone and the plain password under these extra keys.
        Intent args = new Intent();
        args.putExtra("status", status);
        args.putExtra("phone_no", phone);
        args.putExtra("password", password);
        finish(Activity.RESULT_OK, args);
    }

    @Override
    public void onDestroyView() {
        // Removes any pending countdown, so run does not touch the view after the view has been
        // destroyed.
        parent.removeCallbacks(this);
        super.onDestroyView();
    }

    /**
     * Back only opens a confirm dialog. The positive button closes the screen with no result, and
     * the other button keeps the user here. Returning true marks the back press as handled.
     */
    @Override
    public boolean onBackPressed() {
        DialogUtils.ConfirmCallback callback = new DialogUtils.BaseConfirmCallback() {
            @Override
            public void onPositive(DialogInterface dialog) {
                super.onPositive(dialog);
                finish();
            }

            @Override
            public String getPositiveHint() {
                return ResUtil.getString(R.string.close);
            }

            @Override
            public String getNegativeHint() {
                return ResUtil.getString(R.string.wait);
            }
        };
        DialogUtils.showConfirm(getActivity(), ResUtil.getString(R.string.modify_limit_title),

        ResUtil.getString(R.string.verify_exit_vcode),

        callback);
        return true;
    }
}
