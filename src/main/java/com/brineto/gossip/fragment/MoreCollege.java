/*
 * Lists colleges and opens a college's tag detail on tap. On creation it loads the province names
 * for the title picker and requests colleges for the local area. Picking a province from the title
 * dialog switches every later refresh to that province. Local and province requests share one
 * listener, which keeps a single adapter and replaces its contents on each response.
 */
package com.brineto.gossip.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.android.volley.Request;
import com.google.gson.reflect.TypeToken;
import com.brineto.gossip.R;
import com.brineto.gossip.adapter.CollegeAdapter;
import com.brineto.gossip.helper.GsonHelper;
import com.brineto.gossip.helper.NewsHelper;
import com.brineto.gossip.helper.ProfileHelper;
import com.brineto.gossip.model.College;
import com.brineto.gossip.model.Province;
import com.brineto.gossip.model.StrPair;
import com.brineto.gossip.netapi.BaseApi;
import com.brineto.gossip.netapi.CollegeApi;
import com.brineto.gossip.netapi.request.BaseBrinetoListener;
import com.brineto.gossip.netapi.request.BrinetoResponse;
import com.brineto.gossip.reuse.ReusingActivityHelper;
import com.brineto.gossip.utils.Analytics;
import com.brineto.gossip.utils.DialogUtils;
import com.brineto.gossip.utils.ResUtil;
import com.brineto.gossip.utils.ToastUtil;
import com.brineto.gossip.widget.listvews.CustomListView;

import java.util.ArrayList;
import java.util.List;

public class MoreCollege extends BaseFragment implements CustomListView.OnRefreshListener,
		AdapterView.OnItemClickListener {

	private LayoutInflater inflater;
	private CollegeAdapter adapter;
	private View parent;
	private CustomListView listview;
	private CollegeApi collegeApi;
	/**
	 * Province names in the same order as provinces, so a dialog index selects the matching
	 * Province.
	 */
	private String[] items;
	private List<Province> provinces;
	private long pid;
	/**
	 * True until a province is picked in showCity; onRefresh uses it to choose between the local
	 * and province requests.
	 */
	private boolean isLocal = true;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		collegeApi = new CollegeApi();
		this.inflater = inflater;
		parent = inflater.inflate(R.layout.college_list, container, false);
		listview = (CustomListView) parent.findViewById(R.id.list_view);
		listview.setOnRefreshListener(this);
		listview.setCanRefresh(true);
		listview.setOnItemClickListener(this);
		// Must run before showCity can be used, because it fills items and provinces. On a null
		// province list it only shows a network-error toast and leaves both unset.
		initProvince();
		showProgress(null, R.string.loading);
		onRefresh();
		return parent;
	}

	private void initProvince() {
		provinces = ProfileHelper.getProvinces();
		if (provinces == null) {
			ToastUtil.toastError(this, R.string.network_error);
		} else {
			List<String> pnList = new ArrayList<String>();
			for (Province province : provinces) {
				pnList.add(province.getPname());
			}

			items = new String[pnList.size()];
			items = pnList.toArray(items);
		}
	}

	/**
	 * A rightRes of 0 clears the right-hand text rather than leaving the old text in place.
	 */
	private void setActionBar(String title, int leftRes, int rightRes) {
		buildActionBar(parent, title, leftRes);
		TextView right = (TextView) parent.findViewById(R.id.right);
		if (rightRes != 0) {
			right.setText(rightRes);
		} else {
			right.setText(null);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title:
			showCity();
			break;
		default:
			super.onClick(v);
			break;
		}
	}

	private void showCity() {
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// which indexes both items and provinces, which line up because initProvince
				// builds items from provinces in order.
				setActionBar(items[which], R.drawable.back, 0);
				// From here on, pull-to-refresh reloads the chosen province instead of the local
				// list.
				isLocal = false;
				Province province = provinces.get(which);
				pid = province.getPid();
				Analytics.onEvent(getActivity(), "sch_list_select_city", new StrPair("city_name",
						province.getPname()));
				loadOtherCityCollege();
			}
		};
		DialogUtils.showItemsDialog(getActivity(), null, items, listener);

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// When no province name is stored, the title falls back to the "all" string.
		if (ProfileHelper.getPName() == null) {
			setActionBar(ResUtil.getString(R.string.all), R.drawable.back, 0);
		} else {
			setActionBar(ProfileHelper.getPName(), R.drawable.back, 0);
		}
	}

	@Override
	public void onRefresh() {
		if (isLocal) {
			loadLocalCollege();
		} else {
			loadOtherCityCollege();
		}
	}

	private void loadLocalCollege() {
		collegeApi.local(0, -1, hotListener);
	}

	private void loadOtherCityCollege() {
		collegeApi.listByProvince(pid, hotListener);
	}

	/**
	 * Created as a field initializer, so it exists before onCreateView sends the first request.
	 */
	BaseApi.Listener<BrinetoResponse> hotListener = new BaseBrinetoListener(this) {

		@Override
		public void onRequestSucceed(Request<BrinetoResponse> request, BrinetoResponse data) {
			super.onRequestSucceed(request, data);
			List<College> colleges = GsonHelper.fromJson(data.data,
					new TypeToken<List<College>>() {
					}.getType());
			// Both refresh and load-more indicators are stopped before the null check, so a failed
			// parse still ends the spinner.
			listview.onRefreshComplete();
			listview.onLoadMoreComplete();
			if (colleges != null) {
				// The adapter is built once and bound once; later responses only replace its data
				// through updateCollege.
				if (adapter == null) {
					adapter = new CollegeAdapter(colleges, inflater);
				}
				adapter.updateCollege(colleges);
				if (listview.getAdapter() == null) {
					listview.setAdapter(adapter);
				}
				// Jumps back to the top after each load, since the contents may now belong to a
				// different province.
				listview.setSelection(0);
			}
		}
	};

	private void loadCollege() {
		collegeApi.hot(0, -1, hotListener);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Bundle args = new Bundle();
		// The item comes from the AdapterView rather than the adapter, so the position needs no
		// manual offset here.
		College college = (College) parent.getItemAtPosition(position);
		// TagDetail reads "tagId", "content" and "type"; a college is a SCHOOL tag.
		args.putLong("tagId", college.getCollegeId());
		args.putString("content", college.getCollegeName());
		args.putInt("type", NewsHelper.SCHOOL);
		Analytics.onEvent(getActivity(), "sch_list_click_hot_school",
				new StrPair("school_name", college.getCollegeName()));
		startActivity(ReusingActivityHelper.builder(this).setFragment(TagDetail.class, args)
				.build());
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
