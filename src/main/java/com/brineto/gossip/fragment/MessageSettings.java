/*
 * Edits the message notification settings with three checkboxes. onCreateView fills them from the
 * stored settings. onDestroy reads them back, logs the notify and do-not-disturb choices, saves
 * them, and opens or closes push depending on the notify switch. Responses arriving at this
 * fragment as a listener finish the screen, whether they succeed or fail.
 */
package com.brineto.gossip.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.Request;
import com.brineto.gossip.R;
import com.brineto.gossip.exception.DescribableException;
import com.brineto.gossip.helper.BaiduPushHelper;
import com.brineto.gossip.model.StrPair;
import com.brineto.gossip.netapi.request.BrinetoResponse;
import com.brineto.gossip.utils.Analytics;
import com.brineto.gossip.utils.ResUtil;
import com.brineto.gossip.utils.UserUtil;
import com.brineto.gossip.utils.ViewUtil;

public class MessageSettings extends BaseFragment {

	private View parent;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		parent = inflater.inflate(R.layout.message_settings, container, false);
		setup(UserUtil.getMessageSettings());
		return parent;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setCustomActionBar(parent, ResUtil.getString(R.string.message_settings),
				R.drawable.back, 0);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		save();
	}

	/**
	 * The checkbox ids must match those read in save; the donot_distub id is used here as it
	 * stands.
	 */
	private void setup(UserUtil.MessageSettingsData msd) {
		ViewUtil.setCheckBoxValue(parent, R.id.new_message_notify_switch, msd.newMessageNotify);
		ViewUtil.setCheckBoxValue(parent, R.id.message_center, msd.messageCenter);
		ViewUtil.setCheckBoxValue(parent, R.id.donot_distub, msd.donotDistub);
	}

	/**
	 * Runs from onDestroy, so changes are saved only when the fragment is destroyed, not when it
	 * pauses.
	 */
	private void save() {
		UserUtil.MessageSettingsData msd = new UserUtil.MessageSettingsData();
		msd.newMessageNotify = ViewUtil.getCheckBoxValue(parent, R.id.new_message_notify_switch);
		Analytics.onEvent(getActivity(), "mes_set_remind", new StrPair("type",
				msd.newMessageNotify ? "on" : "off"));
		msd.messageCenter = ViewUtil.getCheckBoxValue(parent, R.id.message_center);
		msd.donotDistub = ViewUtil.getCheckBoxValue(parent, R.id.donot_distub);
		Analytics.onEvent(getActivity(), "mes_set_night_no_disturb", new StrPair("type",
				msd.donotDistub ? "on" : "off"));
		UserUtil.saveMessageSettings(msd);
		// The push helper is called with this fragment as its callback target.
		if (msd.newMessageNotify) {
			BaiduPushHelper.openPush(this);
		} else {
			BaiduPushHelper.closePush(this);
		}
	}

	@Override
	public void onResponse(Request<BrinetoResponse> request, BrinetoResponse data) {
		super.onResponse(request, data);
		finish();
	}

	@Override
	public void onError(Request<BrinetoResponse> request, DescribableException error) {
		// The progress dialog is dismissed here directly before finishing.
		dismissProgressDialog();
		finish();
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
