/*
 * Shows the about screen with the app version. Repeated taps on the version text reveal the
 * channel label for five seconds. The tap count is held in the fragment and resets each time the
 * label appears, so the sequence can be repeated.
 */
package com.brineto.gossip.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brineto.gossip.R;
import com.brineto.gossip.utils.ResUtil;
import com.brineto.gossip.utils.SystemUtil;
import com.brineto.gossip.utils.ThreadPoolUtil;
import com.brineto.gossip.utils.ViewUtil;

import java.util.concurrent.TimeUnit;

public class AboutUs extends BaseFragment {

	private View parent;
	private int clickCount = 0;
	/**
	 * The check runs before counting, so the label appears on the eighth tap: taps one to seven
	 * raise clickCount to 7, and tap eight finds it equal and resets it.
	 */
	private final static int CLICK_COUNT = 7;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		parent = inflater.inflate(R.layout.aboutus, container, false);
		ViewUtil.setTextView(parent, R.id.tv_version, SystemUtil.getVersoinName());
		ViewUtil.setChildOnClickListener(parent, R.id.tv_version, this);
		return parent;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setCustomActionBar(parent, ResUtil.getString(R.string.about_us), R.drawable.back, 0);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.tv_version: {
				if (clickCount == CLICK_COUNT){
					clickCount = 0;
					showVendor();
				}
				else{
					clickCount ++;
				}
				break;
			}
			default:
				super.onClick(v);
				break;
		}
	}

	private void showVendor(){
		final TextView textView = (TextView)parent.findViewById(R.id.vendor);
		ViewUtil.showView(textView, true);
		textView.setText("Vendor : " + ResUtil.getString(R.string.channel));
		// Hiding is scheduled on a background executor, so it must switch to the UI thread. The
		// activity check skips it if the fragment has been detached by then.
		ThreadPoolUtil.getInstance().scheduled().schedule(new Runnable() {
			public void run() {
				if (getActivity() != null) {
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							ViewUtil.goneView(textView, true);
						}
					});
				}
			}
		}, 5, TimeUnit.SECONDS);
	}

}
