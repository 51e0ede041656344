/*
 * Base fragment that acts as the listener for its own requests. onResponse closes any progress
 * dialog, then sends code 0 to onRequestSucceed and other codes to onRequestFailed, while onError
 * toasts the exception message. It also logs lifecycle steps, reports page start and end to
 * Analytics under the class's simple name, and holds at most one progress dialog. Its action-bar
 * helpers wire title, left and right views to onClick, where the left button finishes the host
 * activity.
 */
package com.brineto.gossip.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;
import com.brineto.gossip.R;
import com.brineto.gossip.exception.DescribableException;
import com.brineto.gossip.helper.CurrentPageHelper;
import com.brineto.gossip.netapi.BaseApi;
import com.brineto.gossip.netapi.request.BrinetoResponse;
import com.brineto.gossip.utils.Analytics;
import com.brineto.gossip.utils.DialogUtils;
import com.brineto.gossip.utils.LogCat;
import com.brineto.gossip.utils.ResUtil;
import com.brineto.gossip.utils.ToastUtil;
import com.brineto.gossip.utils.ViewUtil;

public class BaseFragment extends Fragment implements BaseApi.Listener<BrinetoResponse>,
        View.OnClickListener {
    protected LogCat L = LogCat.createInstance(this);

    /**
     * Shared helper; every onPause sets its current page to 100.
     */
    protected CurrentPageHelper currentPageHelper = CurrentPageHelper.getInstance();

    /**
     * Both setTitle overloads do nothing when the view or its title child is missing.
     */
    public void setTitle(View v, int id) {
        if (v != null) {
            TextView title = (TextView) v.findViewById(R.id.title);
            if (title != null) {
                title.setText(id);
            }
        }
    }

    public void setTitle(View v, String text) {
        if (v != null) {
            TextView title = (TextView) v.findViewById(R.id.title);
            if (title != null) {
                title.setText(text);
            }
        }
    }

    protected void hideKeyboardAtStart() {
        // Does nothing while the fragment has no activity or the activity has no window.
        if (getActivity() != null && getActivity().getWindow() != null) {
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Analytics.onPageEnd(getClass().getSimpleName());
        // The reset happens on every pause; onResume does not set the page back.
        currentPageHelper.setCurrentPage(100);
        L.i("onPause");
    }

    @Override
    public void onResume() {
        super.onResume();
        Analytics.onPageStart(getClass().getSimpleName());
        L.i("onResume");
    }

    /**
     * finish with default result
     */
    protected void finish() {
        finish(Activity.RESULT_CANCELED, null);
    }

    /**
     * finish with input result
     */
    protected void finish(int resultCode) {
        finish(resultCode, null);
    }

    /**
     * finish with input result
     */
    public void finish(int resultCode, Intent intent) {
        // A detached fragment has no activity, so nothing is set or finished.
        if (getActivity() == null)
            return;
        // A null intent sets only the result code.
        if (intent == null) {
            getActivity().setResult(resultCode);
        } else {
            getActivity().setResult(resultCode, intent);
        }
        getActivity().finish();
    }

    @Override
    public void onResponse(Request<BrinetoResponse> request, BrinetoResponse response) {
        // The dialog is dismissed first, so every response, even a null one, ends the progress
        // state.
        dismissProgressDialog();
        if (response == null) {
            ToastUtil.toast(this, R.string.server_error);
            return;
        }
        // Code 0 means success; any other code is handled as a failure.
        if (response.code == 0) {
            onRequestSucceed(request, response);
        } else {
            onRequestFailed(request, response);
        }
    }

    /**
     * Empty hook for successful responses, meant to be overridden.
     */
    public void onRequestSucceed(Request<BrinetoResponse> request, BrinetoResponse response) {

    }

    public void onRequestFailed(Request<BrinetoResponse> request, BrinetoResponse response) {
        // Error-code handling goes to BrinetoResponse with the host activity, which is null while
        // the fragment is detached.
        BrinetoResponse.handleErrorCode(getActivity(), response);
    }

    @Override
    public void onError(Request<BrinetoResponse> request, DescribableException e) {
        dismissProgressDialog();
        ToastUtil.toastError(this, e.getMessage());
    }

    /**
     * The one dialog opened by showProgress, or null when none is open.
     */
    private ProgressDialog progressDialog;

    protected Dialog showProgress(String title, int message) {
        return showProgress(title, ResUtil.getString(message), null);
    }

    public Dialog showProgress(String title, String message) {
        return showProgress(title, message, null);
    }

    protected Dialog showProgress(String title, int message, DialogInterface.OnCancelListener listener) {
        return showProgress(title, ResUtil.getString(message), listener);
    }

    /**
     * Any earlier dialog is dismissed first, so only one is ever tracked. With a listener the
     * dialog becomes cancelable and reports cancels; without one, its cancelable state is whatever
     * DialogUtils set.
     */
    protected Dialog showProgress(String title, String message, DialogInterface.OnCancelListener listener) {
        dismissProgressDialog();
        progressDialog = DialogUtils.showProgressDialog(getActivity(), title, message);
        if (listener != null) {
            progressDialog.setCancelable(true);
            progressDialog.setOnCancelListener(listener);
        }
        return progressDialog;
    }

    /**
     * Dismiss errors are swallowed: IllegalArgumentException silently, anything else logged. The
     * finally block clears the field, so the reference is dropped even when dismissal throws.
     */
    public void dismissProgressDialog() {
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (IllegalArgumentException e) {
            // ignored
        } catch (Exception e) {
            L.e(e);
        } finally {
            progressDialog = null;
        }
    }

    protected AlertDialog showConfirmDialog(CharSequence title, CharSequence message,
                                            DialogUtils.ConfirmCallback callback) {
        return DialogUtils.showConfirm(getActivity(), title, message, callback);
    }

    /**
     * A leftIcon or rightIcon of 0 clears the image instead of loading a resource. R.id.right must
     * be an ImageView in this layout.
     */
    protected void setCustomActionBar(View fragmentView, String text, int leftIcon,
                                      int rightIcon) {
        buildActionBar(fragmentView, text, leftIcon);

        ImageView rightView = (ImageView) fragmentView.findViewById(R.id.right);
        if (rightIcon != 0) {
            rightView.setImageResource(rightIcon);
        } else {
            rightView.setImageBitmap(null);
        }
    }

    /**
     * Same as setCustomActionBar, except that R.id.right must be a TextView and a rightText of 0
     * clears its text.
     */
    protected void setCustomActionBarText(View fragmentView, String text, int leftIcon,
                                          int rightText) {
        buildActionBar(fragmentView, text, leftIcon);

        TextView rightView = (TextView) fragmentView.findViewById(R.id.right);
        if (rightText != 0) {
            rightView.setText(rightText);
        } else {
            rightView.setText(null);
        }
    }

    /**
     * Title, left and right all route clicks to this fragment's onClick.
     */
    protected void buildActionBar(View fragmentView, String text, int leftIcon) {
        ViewUtil.setTextView(fragmentView, R.id.title, text);
        ViewUtil.setChildOnClickListener(fragmentView, new int[] { R.id.left, R.id.title,
                R.id.right }, this);

        ImageView leftView = (ImageView) fragmentView.findViewById(R.id.left);
        if (leftIcon != 0) {
            leftView.setImageResource(leftIcon);
        } else {
            leftView.setImageBitmap(null);
        }

    }

    @Override
    public void onClick(View view) {
        // Left hides the keyboard and finishes with RESULT_CANCELED. Title and right clicks fall
        // to default and do nothing unless a subclass handles them first.
        switch (view.getId()) {
            case R.id.left:
                ViewUtil.hideKeyboard(view);
                finish();
                break;

            default:
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        L.i("onCreateView");
        // Fragment's default returns null, so subclasses that need a view must override this
        // method.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        L.i("onActivityCreated");
        super.onActivityCreated(savedInstanceState);
    }

}
