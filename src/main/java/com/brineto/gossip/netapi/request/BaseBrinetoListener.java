/*
 * Default callback for API calls: it routes each reply to success, server-side failure or missing
 * body, runs the matching hook, and then closes the progress dialog of the attached fragment or
 * activity. Subclasses override onRequestSucceed and may override onRequestFailed or onError, but
 * the routing itself is fixed.
 */
package com.brineto.gossip.netapi.request;

import com.android.volley.Request;
import com.brineto.gossip.R;
import com.brineto.gossip.exception.DescribableException;
import com.brineto.gossip.fragment.BaseFragment;
import com.brineto.gossip.netapi.ApiCode;
import com.brineto.gossip.netapi.BaseApi;
import com.brineto.gossip.ui.BaseActivity;
import com.brineto.gossip.utils.App;
import com.brineto.gossip.utils.ResUtil;
import com.brineto.gossip.utils.ToastUtil;

public class BaseBrinetoListener implements BaseApi.Listener<BrinetoResponse> {

	public BaseBrinetoListener() {
	}

	public BaseBrinetoListener(BaseFragment frg) {
		this.fragment = frg;
	}

	private BaseActivity activity;
	private BaseFragment fragment;

	/**
	 * This method is final, so the routing and the dismissal in finally always run, even when a
	 * hook throws.
	 */
	public final void onResponse(Request<BrinetoResponse> request, BrinetoResponse data) {
		try {
			if (data == null) {
				// A null body counts as an error with code 0 and a generic server message, not as
				// a failed reply.
				onError(request, new DescribableException(0, ResUtil.getString(R.string.server_error)));
			} else if (data.code == ApiCode.ok) {
				onRequestSucceed(request, data);
			} else {
				onRequestFailed(request, data);
			}
		} finally {
			dismissDialog();
		}
	}

	/**
	 * 请求成功
	 * 
	 * @param request
	 * @param data
	 */
	public void onRequestSucceed(Request<BrinetoResponse> request, BrinetoResponse data) {

	}

	public void onRequestFailed(Request<BrinetoResponse> request, BrinetoResponse data) {
		// Default failure handling passes the application context, not the fragment's, to the
		// shared code-to-message table.
		BrinetoResponse.handleErrorCode(App.get(), data);
	}

	public void onError(Request<BrinetoResponse> request, DescribableException error) {
		// The fragment wins when both are set; when neither is set, no message is shown.
		if (fragment != null) {
			ToastUtil.toastError(fragment, error.getMessage());
		} else if (activity != null) {
			ToastUtil.toastError(activity, error.getMessage());
		}
	}

	private void dismissDialog() {
		if (activity != null) {
			activity.dismissProgressDialog();
		}
		if (fragment != null) {
			fragment.dismissProgressDialog();
		}
	}
}
