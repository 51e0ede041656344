/*
 * Serves as the common parent for the app's screens, bundling one tracked progress dialog, a
 * custom action bar builder and the network callbacks. Replies come back through onResponse or
 * onError, and each first closes the progress dialog. onResponse then sends a non-null reply to
 * onRequestSucceed when its code is 0, and to onRequestFailed otherwise. Subclasses override both
 * hooks. The action bar's left, title and right views all report clicks to onClick, where only the
 * left view has default handling: it hides the keyboard and finishes the activity.
 */
package com.brineto.gossip.ui;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;
import com.brineto.gossip.R;
import com.brineto.gossip.exception.DescribableException;
import com.brineto.gossip.netapi.BaseApi;
import com.brineto.gossip.netapi.request.BrinetoResponse;
import com.brineto.gossip.utils.App;
import com.brineto.gossip.utils.DialogUtils;
import com.brineto.gossip.utils.LogCat;
import com.brineto.gossip.utils.ResUtil;
import com.brineto.gossip.utils.ToastUtil;
import com.brineto.gossip.utils.ViewUtil;

public class BaseActivity extends FragmentActivity implements
        BaseApi.Listener<BrinetoResponse>, View.OnClickListener {

    protected LogCat L = LogCat.createInstance(this);
    /**
     * Most recent dialog from showProgress; kept so later calls and onDestroy can dismiss it.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        L.i("onCreate");
    }

    @Override
    protected void onDestroy() {
        // Dismissing before teardown keeps an open progress dialog from outliving the activity's
        // window.
        dismissProgressDialog();
        super.onDestroy();
        L.i("onDestroy");
    }

    protected Dialog showProgress(String title, int message) {
        return showProgress(title, ResUtil.getString(message), null);
    }

    protected Dialog showProgress(String title, String message) {
        return showProgress(title, message, null);
    }

    protected Dialog showProgress(String title, int message, DialogInterface.OnCancelListener listener) {
        return showProgress(title, ResUtil.getString(message), listener);
    }

    protected Dialog showProgress(String title, String message, DialogInterface.OnCancelListener listener) {
        // Closes any earlier dialog first, so only the newest one is tracked and none is left
        // behind on screen.
        dismissProgressDialog();
        progressDialog = DialogUtils.showProgressDialog(this, title, message);
        // Cancelable is set to true only when a listener is passed; with null the dialog keeps
        // whatever setting DialogUtils gave it.
        if (listener != null) {
            progressDialog.setCancelable(true);
            progressDialog.setOnCancelListener(listener);
        }
        return progressDialog;
    }

    public void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog.hide();
        }
    }

    protected AlertDialog showConfirmDialog(CharSequence title, CharSequence message,
                                            DialogUtils.ConfirmCallback callback) {
        return DialogUtils.showConfirm(this, title, message, callback);
    }

    /**
     * rightIcon is a drawable resource id; 0 clears the right image.
     */
    protected void setCustomActionBar(String title, int back, int rightIcon) {
        View viewTitleBar = buildActionBar(R.layout.actionbar, title, back);
        ImageView mRight = (ImageView) viewTitleBar.findViewById(R.id.right);
        // Passing 0 blanks the image rather than calling setImageResource with an invalid id.
        if (rightIcon != 0) mRight.setImageResource(rightIcon);
        else mRight.setImageBitmap(null);
    }

    /**
     * rightText is a string resource id; 0 clears the right text.
     */
    protected void setCustomActionBarText(String title, int back, int rightText) {
        View viewTitleBar = buildActionBar(R.layout.actionbar_text, title, back);
        TextView mRight = (TextView) viewTitleBar.findViewById(R.id.right);
        // rightText is read as a string resource id, not literal text; 0 sets null so the view
        // shows nothing.
        if (rightText != 0) mRight.setText(rightText);
        else mRight.setText(null);
    }

    protected View buildActionBar(int ActionBarResId, String title, int back) {
        // Sizes the custom view to fill the whole action bar and centers it.
        ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,
                ActionBar.LayoutParams.MATCH_PARENT,
                Gravity.CENTER);
        // Inflated with the application context and no parent, so lp below supplies the layout
        // params.
        View viewTitleBar = LayoutInflater.from(App.get()).inflate(ActionBarResId, null);
        ViewUtil.setTextView(viewTitleBar, R.id.title, title);
        ActionBar ab = getActionBar();
        // Without an action bar the view is still built, wired and returned, but it is never
        // shown.
        if (ab != null) {
            ab.setCustomView(viewTitleBar, lp);
            ab.setDisplayShowTitleEnabled(false);
            // setDisplayOptions replaces all display flags with DISPLAY_SHOW_CUSTOM, which also
            // turns off the home and title display.
            ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            ab.setDisplayShowCustomEnabled(true);
        }

        // All three ids send clicks to onClick. A subclass that overrides onClick should pass
        // R.id.left on to super to keep back navigation.
        ViewUtil.setChildOnClickListener(viewTitleBar,
                new int[]{R.id.left, R.id.title, R.id.right}, this);

        ImageView mBack = (ImageView) viewTitleBar.findViewById(R.id.left);
        if (back != 0) mBack.setImageResource(back);
        else mBack.setImageBitmap(null);
        return viewTitleBar;
    }

    @Override
    public void onResponse(Request<BrinetoResponse> request, BrinetoResponse data) {
        dismissProgressDialog();
        // A null body means no usable reply, so the user sees a generic server error and neither
        // hook runs.
        if (data == null) {
            ToastUtil.toast(this, R.string.server_error);
            return;
        }
        // A reply with code 0 goes to onRequestSucceed; any other value, such as 1, goes to
        // onRequestFailed.
        if (data.code == 0) onRequestSucceed(request, data);
        else onRequestFailed(request, data);
    }

    /**
     * Empty hook; subclasses override it to use a successful reply.
     */
    public void onRequestSucceed(Request<BrinetoResponse> request, BrinetoResponse data) {
    }

    /**
     * Default failure handling passes the reply to BrinetoResponse.handleErrorCode; an override
     * can call super to keep it.
     */
    public void onRequestFailed(Request<BrinetoResponse> request, BrinetoResponse data) {
        BrinetoResponse.handleErrorCode(this, data);
    }

    @Override
    public void onError(Request<BrinetoResponse> request, DescribableException error) {
        // Failures arrive here instead of onResponse; the dialog is closed and the exception
        // message is shown as an error toast.
        dismissProgressDialog();
        ToastUtil.toastError(this, error.getMessage());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.left: {
                // Hides the soft keyboard before finishing, so the left view acts as a back
                // button.
                ViewUtil.hideKeyboard(v);
                finish();
                break;
            }
        }
    }
}
