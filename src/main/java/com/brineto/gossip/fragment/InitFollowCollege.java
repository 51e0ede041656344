/*
 * Lets a user pick colleges to follow from a paged grid, then sends the choice to the server.
 * onCreateView inflates the layout and requests a college list, with this fragment as the
 * listener. onRequestSucceed parses the list, preselects the first three entries, splits the list
 * into pages of nine for the ViewFlow_Master and wires the select button. Taps on grid cells add
 * or remove ids in the shared selectedCollege set, and no tap adds an id once five are chosen.
 * select() joins that set into a comma-separated string for analytics and FollowApi; an empty list
 * or a failed load closes the fragment, and a successful follow finishes with RESULT_OK.
 */
package com.brineto.gossip.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.android.volley.Request;
import com.google.gson.reflect.TypeToken;
import com.brineto.gossip.R;
import com.brineto.gossip.exception.DescribableException;
import com.brineto.gossip.helper.CollegeHelper.College;
import com.brineto.gossip.helper.GsonHelper;
import com.brineto.gossip.model.StrPair;
import com.brineto.gossip.netapi.BaseApi;
import com.brineto.gossip.netapi.CollegeApi;
import com.brineto.gossip.netapi.FollowApi;
import com.brineto.gossip.netapi.request.BaseBrinetoListener;
import com.brineto.gossip.netapi.request.BrinetoResponse;
import com.brineto.gossip.utils.Analytics;
import com.brineto.gossip.utils.ResUtil;
import com.brineto.gossip.utils.ToastUtil;
import com.brineto.gossip.utils.ViewUtil;
import com.brineto.gossip.widget.viewflow.CircleFlowIndicator;
import com.brineto.gossip.widget.viewflow.ViewFlow_Master;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class InitFollowCollege extends BaseFragment implements View.OnClickListener{
	private View parent;
	private LayoutInflater inflater;
	/**
	 * Ids of the chosen colleges, shared by the cell click listeners, by the selected state set in
	 * setupCollegeCellView and by select(); it is recreated in onCreateView, so each new view
	 * starts empty until the list loads.
	 */
	private Set<Integer> selectedCollege;
	private ViewFlow_Master viewFlow;
	/**
	 * The parsed college list, used for name lookups; it stays null until the request succeeds.
	 */
	private List<College> list;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.inflater = inflater;
		selectedCollege = new HashSet<Integer>();
		parent = inflater.inflate(R.layout.init_follow_college, container, false);
		// The fragment is its own response listener, so the result arrives in onRequestSucceed,
		// onRequestFailed or onError below.
		new CollegeApi().local(0, 27, this);
		setCustomActionBarText(parent, ResUtil.getString(R.string.college_detail), 0, R.string.skip);
		// Paired with ViewUtil.showView at the end of onRequestSucceed, which runs only after the
		// list has loaded.
		ViewUtil.invisibleView(parent, false);
		return parent;
	}

	/**
	 * Linear scan that returns an empty string when the list is not loaded or the id is absent, so
	 * the analytics event is still sent with a blank name.
	 */
	private String findCollegeNameById(int id){
		if(list == null || list.isEmpty())
			return "";
		for (College college : list) {
			if(id == college.collegeId)
				return college.collegeName;
		}
		return "";
	}
	/**
	 * Sends one "fo_click_follow" event per id; every piece goes through Integer.valueOf, so the
	 * argument must be the comma-joined integers that select() builds.
	 */
	private void collectCollegeInfo(String selectedClgId){
		String[] ids = selectedClgId.split(",");
		Context context = getActivity();
		for (int i = 0; i < ids.length; i++) {
			Analytics.onEvent(context, "fo_click_follow",
					new StrPair("follow_college_name", findCollegeNameById(Integer.valueOf(ids[i]))));
		}
	}
	
	@Override
	public void onRequestSucceed(Request<BrinetoResponse> request, BrinetoResponse response) {
		super.onRequestSucceed(request, response);
		// response.data must be a JSON array of College objects; the anonymous TypeToken carries
		// the generic list type to Gson.
		list = GsonHelper.parseList(response.data, new TypeToken<List<College>>(){}.getType());
		// With nothing to show, the screen closes instead of presenting an empty grid.
		if(list == null || list.isEmpty()){
			finish();
			return;
		}
		// The first three colleges start out selected
		for (int i = 0; i < list.size() && i < 3; i++) {
			selectedCollege.add(list.get(i).collegeId);
		}
		viewFlow = (ViewFlow_Master) parent.findViewById(R.id.circle_viewflow);
		// Each adapter item is a whole page of up to nine colleges, produced by getColleges.
		HotCollegeAdapter adapter = new HotCollegeAdapter(getColleges(list));
		viewFlow.setAdapter(adapter);
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) viewFlow.getLayoutParams();
        // Makes the pager a square as wide as the screen; for example, 1080 pixels wide gives a
        // 1080 by 1080 area, which getView divides into three rows.
        int sw = getResources().getDisplayMetrics().widthPixels;
        lp.width = sw;
        lp.height = sw;
        viewFlow.setLayoutParams(lp);
        CircleFlowIndicator indicator = (CircleFlowIndicator) parent.findViewById(R.id.circle_viewflowindicator);
        viewFlow.setFlowIndicator(indicator);
		
		ViewUtil.setChildOnClickListener(parent, new int[]{R.id.select,}, this);
		ViewUtil.showView(parent, true);
	}
	
	@Override
	public void onRequestFailed(Request<BrinetoResponse> request, BrinetoResponse response) {
		super.onRequestFailed(request, response);
		finish();
	}

	@Override
	public void onError(Request<BrinetoResponse> request,
			DescribableException exception) {
		finish();
		super.onError(request, exception);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Passes the change on to the pager so it can lay out its pages again.
		viewFlow.onConfigurationChanged(newConfig);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Leaves without following anything and without RESULT_OK.
		case R.id.right:
			finish();
			break;
		case R.id.select:
			select();
			break;
		default:
			break;
		}
	}
	
	private void select(){
		if(selectedCollege.isEmpty())
			ToastUtil.toastError(this, R.string.select_a_colloge);
		else {
			// Builds "id,id,...," and then drops the trailing comma; the set holds at least one id
			// here, so the builder has at least two characters. The order of ids follows HashSet
			// iteration, which is unspecified.
			StringBuilder sb = new StringBuilder();
			for (Integer j : selectedCollege) {
				sb.append(j);
				sb.append(",");
			}
			sb.deleteCharAt(sb.length() - 1);
			collectCollegeInfo(sb.toString());
			// A separate listener keeps the follow response away from this fragment's own
			// onRequestSucceed, which would try to parse it as a college list.
			BaseApi.Listener<BrinetoResponse> listener = new BaseBrinetoListener(this){
				@Override
				public void onRequestSucceed(Request<BrinetoResponse> request, BrinetoResponse data) {
					super.onRequestSucceed(request, data);
					InitFollowCollege.this.finish(Activity.RESULT_OK, null);
				}
			};
			new FollowApi().selected(sb.toString(), null, listener);
		}
	}
	
	/**
	 * Pager adapter whose items are whole pages: item p is the list of colleges for page p, and
	 * its id is simply p.
	 */
	private class HotCollegeAdapter extends BaseAdapter{
		private List<College>[] colleges;
		public HotCollegeAdapter(List<College>[] colleges) {
			this.colleges = colleges;
		}
		@Override
		public int getCount() {
			return colleges.length;
		}
		@Override
		public Object getItem(int p) {
			return colleges[p];
		}
		@Override
		public long getItemId(int p) {
			return p;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView == null){
				convertView = inflater.inflate(R.layout.college_sudoku, parent, false);
			}
			// The cell size is the pager's smaller side, minus the padding on both sides and 30
			// more pixels, split in three; a 1080-pixel square pager gives 1080 - 40 - 30 = 1010,
			// so each cell is 336 pixels.
			int padding = 20;
			convertView.setPadding(padding, padding, padding, padding);
			int th = viewFlow.getHeight() - padding * 2 - 30;
			int tw = viewFlow.getWidth() - padding * 2 - 30;
			if(th > tw)
				th = tw;
			// Square cells, three per row
			int size = th / 3;
			
			// Walks the row layouts, sizing each row and each college_cell child to the square
			// size, and collects the cells in layout order so that cell i shows college i of the
			// page.
			List<College> cs = colleges[position];
			List<View> cells = new ArrayList<View>();
			ViewGroup gv = (ViewGroup) convertView;
			for (int i = 0; i < gv.getChildCount(); i++) {
				View gvc = gv.getChildAt(i);
				if(!(gvc instanceof LinearLayout))
					continue;
				LinearLayout lgv = (LinearLayout) gvc;
				LinearLayout.LayoutParams lgvlp = (LinearLayout.LayoutParams) lgv.getLayoutParams();
				lgvlp.height = size;
				lgv.setLayoutParams(lgvlp);
				for (int j = 0; j < lgv.getChildCount(); j++) {
					View c = lgv.getChildAt(j);
					if(c.getId() != R.id.college_cell)
						continue;
		            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) c.getLayoutParams();
		            lp.height = size;
		            lp.width = size;
		            c.setLayoutParams(lp);
					cells.add(c);
				}
			}
			// Cells beyond the page's colleges become INVISIBLE rather than GONE, so a last page
			// with two colleges keeps the full 3x3 grid geometry.
			for (int i = 0; i < cells.size(); i++) {
				if(i < cs.size()){
					cells.get(i).setVisibility(View.VISIBLE);
					setupCollegeCellView(cells.get(i), cs.get(i));
				}
				else {
					cells.get(i).setVisibility(View.INVISIBLE);
				}
			}
			return convertView;
		}
		
		/**
		 * Binds the image, the name and the selection toggle for one cell; a recycled view gets a
		 * new click listener each time it is bound.
		 */
		private void setupCollegeCellView(View view, College clg){
			ImageView image = (ImageView) view.findViewById(R.id.image);
			// Cached image expires after 30 days
			ViewUtil.requestCacheImageWithExpiration(image, clg.img, R.drawable.default_college, null,
					System.currentTimeMillis() + 2592000000L);
			ViewUtil.setTextView(view, R.id.text, clg.collegeName);
			final int cid = clg.collegeId;
			// Deselecting always works, but selecting is refused with a toast once five ids are
			// chosen.
			View.OnClickListener clickListener = new View.OnClickListener() {
				public void onClick(View v) {
					L.i("selected : ", v.isSelected());
					if(v.isSelected()){
						// cid autoboxes to Integer, so this removes that element from the set.
						selectedCollege.remove(cid);
						v.setSelected(false);
					}
					else {
						if(selectedCollege.size() >= 5){
							ToastUtil.toast(getActivity(), R.string.follow_school_limit);
						}
						else {
							selectedCollege.add(cid);
							v.setSelected(true);
						}
					}
				}
			};
			view.setOnClickListener(clickListener);
			// Restores the highlight from the shared set, so the preselected colleges and earlier
			// choices show again when a page is rebuilt.
			view.setSelected(selectedCollege.contains(cid));
		}
	}
	
	// Splits the colleges into pages of nine (a 3x3 grid per page)
	private List<College>[] getColleges(List<College> data){
		// Ceiling division: 20 colleges give 20 / 9 = 2, and because 18 < 20 a third page is
		// added, so the pages hold 9, 9 and 2 colleges.
		int page = data.size() / 9;
		if(page * 9 < data.size())
			page++;
		@SuppressWarnings("unchecked")
		List<College>[] colleges = new List[page];
		for (int i = 0; i < colleges.length; i++) {
			List<College> list = new ArrayList<>();
			for (int j = 0; j < 9; j++) {
				if(i * 9 + j >= data.size())
					break;
				list.add(data.get(i * 9 + j));
			}
			colleges[i] = list;
		}
		return colleges;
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
