/*
 * Lets the user type feedback and send it, with a live character counter against a 1000-character
 * limit. The action bar's right button sends through InfoApi with this fragment as the listener,
 * so onRequestSucceed closes the screen with RESULT_OK. The left button leaves at once when the
 * field is empty and otherwise asks to confirm before leaving.
 */
package com.brineto.gossip.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.android.volley.Request;
import com.brineto.gossip.R;
import com.brineto.gossip.model.StrPair;
import com.brineto.gossip.netapi.InfoApi;
import com.brineto.gossip.netapi.request.BrinetoResponse;
import com.brineto.gossip.utils.Analytics;
import com.brineto.gossip.utils.DialogUtils;
import com.brineto.gossip.utils.ResUtil;
import com.brineto.gossip.utils.ToastUtil;
import com.brineto.gossip.utils.ViewUtil;

/**
 * Watches the content field itself, so the counter keeps step with typing.
 */
public class Feedback extends BaseFragment implements TextWatcher {

    private View parent;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        parent = inflater.inflate(R.layout.feedback, container, false);
        EditText et = (EditText) parent.findViewById(R.id.content);
        et.addTextChangedListener(this);
        return parent;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setCustomActionBarText(parent, ResUtil.getString(R.string.feedback), R.drawable.back, R.string.send);
    }

    /**
     * Empty text only shows an error toast; otherwise the content is logged to analytics, a
     * progress dialog is shown and the request is sent.
     */
    private void sendFeedback() {
        String content = ViewUtil.getTextViewText(parent, R.id.content);
        if (TextUtils.isEmpty(content)) {
            ToastUtil.toastError(this, R.string.feebback_empty);
        } else {
			Analytics.onEvent(getActivity(), "send_feedback",
					new StrPair("feedback_content", content));
            showProgress(null, null);
            new InfoApi().feedback(content, this);
        }
    }

    /**
     * Runs when the feedback request succeeds, because sendFeedback passes this fragment as the
     * request listener.
     */
    @Override
    public void onRequestSucceed(Request<BrinetoResponse> request, BrinetoResponse data) {
        super.onRequestSucceed(request, data);
        finish(Activity.RESULT_OK, null);
    }

    /**
     * Hides the keyboard before any action, including clicks passed on to BaseFragment.
     */
    @Override
    public void onClick(View item) {
        ViewUtil.hideKeyboard(item);
        switch (item.getId()) {
        case R.id.left:
            onback();
            break;
        case R.id.right:
            sendFeedback();
            break;
        default:
            super.onClick(item);
        }
    }
    
    /**
     * Asks for confirmation before leaving when text has been typed, so it is not lost silently.
     */
    private void onback() {
        if (TextUtils.isEmpty(ViewUtil.getTextViewText(parent, R.id.content))) {
            finish();
        } else {
            DialogUtils.ConfirmCallback callback = new DialogUtils.BaseConfirmCallback() {
                
                public void onPositive(DialogInterface dialog) {
                    super.onPositive(dialog);
                    finish();
                };
            };
            DialogUtils.showConfirm(getActivity(), null,
                    ResUtil.getString(R.string.sure_exit),
                    callback);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        
    }

    /**
     * Below 1000 characters it updates the counter, so 42 characters shows "42/1000"; at 1000 or
     * more it leaves the counter as it was and shows a length-limit toast on each change instead.
     * Null text counts as 0.
     */
    @Override
    public void afterTextChanged(Editable s) {
        if (s != null && s.toString().length() >= 1000) {
            ToastUtil.toast(this, R.string.feedback_length_limit);
        } else {
            int i = s == null ? 0 : s.length();
            ViewUtil.setTextView(parent, R.id.feedback_limit, String.format("%s/1000", i));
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
