/*
 * Lets the user choose an image from the device, or take one with the camera, and passes it
 * through ImageCrop. onCreateView starts an ImageLoadTask. Its result map fills totalImages and a
 * group list that starts with an "all images" group, after which the grid adapter and the group
 * popup are built. The right action-bar label opens that popup, and picking a non-empty group
 * shows its images and its folder name as the title. A tapped image, or a finished camera shot
 * (request 106), opens ImageCrop with request 107, and a RESULT_OK from the crop finishes this
 * fragment with the crop's data. The popup exists only after a load has succeeded.
 */
package com.brineto.gossip.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.brineto.gossip.R;
import com.brineto.gossip.adapter.ImageGroupAdapter;
import com.brineto.gossip.adapter.ImageListAdapter;
import com.brineto.gossip.image.ImageLoadTask;
import com.brineto.gossip.image.OnTaskResultListener;
import com.brineto.gossip.image.TaskUtil;
import com.brineto.gossip.model.ImageGroup;
import com.brineto.gossip.model.StrPair;
import com.brineto.gossip.reuse.ReusingActivityHelper;
import com.brineto.gossip.utils.Analytics;
import com.brineto.gossip.utils.App;
import com.brineto.gossip.utils.DisplayUtil;
import com.brineto.gossip.utils.ResUtil;
import com.brineto.gossip.utils.SystemUtil;
import com.brineto.gossip.utils.ViewUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ImageList extends BaseFragment implements AdapterView.OnItemClickListener {
	/**
	 * parent is the inflated root; loading is looked up lazily the first time showLoading runs.
	 */
	private View parent, loading;
	/**
	 * Whether the grid's position 0 is a camera cell; it is kept in step with the adapter's
	 * setHasTakePhoto.
	 */
	private boolean hasTakePhoto;
	private LayoutInflater mLayoutInflater;
	private GridView mGroupImagesGv;
	private ImageListAdapter mImageListAdapter;
	private ImageGroupAdapter mGroupAdapter;
	/**
	 * Fixed file that the camera writes to and that the 106 result is read from, so each new shot
	 * overwrites the previous one.
	 */
	private File takePhotoFile;
	private PopupWindow popupWindow;
	/**
	 * Rows of the group popup: index 0 is the "all images" group, then the groups from the load
	 * task, so popup positions index this list directly.
	 */
	private List<ImageGroup> imageGroupList;
	private ImageLoadTask mLoadTask;
	private List<String> totalImages;
	private View actionBar;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mLayoutInflater = inflater;
		parent = inflater.inflate(R.layout.image_list, container, false);
		actionBar = parent.findViewById(R.id.actionbar);

		// The file is placed in the app's external cache directory.
		takePhotoFile = new File(App.get().getExternalCacheDir(),"take_photo_image.jpg");
		mGroupImagesGv = (GridView) parent.findViewById(R.id.images_gv);
		loadImages();
		return parent;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setCustomActionBar("", R.drawable.back, ResUtil.getString(R.string.all_img));
	}

	/**
	 * Shows the loading view, hides the empty view and brings loading to the front so it covers
	 * the grid.
	 */
	private void showLoading() {
		L.i("show loading");
		if (loading == null) {
			loading = parent.findViewById(R.id.loading);
		}
		ViewUtil.showView(loading, false);
		View empty = parent.findViewById(R.id.empty);
		ViewUtil.goneView(empty, false);
		loading.bringToFront();
	}

	private void loadImages() {
		showLoading();
		// Without external storage no task runs and the empty view is shown straight away.
		if (!SystemUtil.hasExternalStorage()) {
			View empty = parent.findViewById(R.id.empty);
			ViewUtil.showView(empty, false);
			ViewUtil.goneView(loading, false);
		} else {
			// A new task starts only when none exists or the previous one is not RUNNING, so
			// repeated calls never run two loads at once.
			if (mLoadTask == null || mLoadTask.getStatus() != AsyncTask.Status.RUNNING) {
				mLoadTask = new ImageLoadTask(getActivity(),
						new OnTaskResultListener() {
							@SuppressWarnings("unchecked")
							@Override
							public void onResult(boolean result, String message,
									Object data) {
								// The loading view is hidden for every result, success or not.
								ViewUtil.goneView(parent.findViewById(R.id.loading), false);
								// Only a successful result carrying a Map fills the grid; anything
								// else, including null data, shows the empty view.
								if (result && (data != null) && (data instanceof Map)) {
									Map<ImageGroup, List<ImageGroup>> map = (Map<ImageGroup, List<ImageGroup>>) data;
									Set<Map.Entry<ImageGroup, List<ImageGroup>>> set = map.entrySet();
									Iterator<Map.Entry<ImageGroup, List<ImageGroup>>> it = set.iterator();
									// Each entry rebuilds totalImages, the group list and the grid
									// adapter, so with several entries the last one iterated is
									// what remains.
									while (it.hasNext()) {
										Map.Entry<ImageGroup, List<ImageGroup>> entry = it.next();
										totalImages = entry.getKey().getImages();
										imageGroupList = new ArrayList<ImageGroup>();
										// The synthetic first group holds all images under the
										// all_img label, ahead of the per-folder groups.
										imageGroupList.add(new ImageGroup(ResUtil.getString(R.string.all_img),totalImages));
										imageGroupList.addAll(entry.getValue());
										setImageAdapter(totalImages);
									}
								} else {
									View empty = parent.findViewById(R.id.empty);
									ViewUtil.showView(empty, false);
									ViewUtil.goneView(loading, false);
								}
							}
						});
				TaskUtil.execute(mLoadTask);
			}
		}
	}

	private void setImageAdapter(List<String> images) {
		// A fresh grid adapter is made on each call, with the camera cell turned off.
		mImageListAdapter = new ImageListAdapter(getActivity(), images, mGroupImagesGv);
		hasTakePhoto = false;
		mImageListAdapter.setHasTakePhoto(false);
		mGroupImagesGv.setAdapter(mImageListAdapter);
		mGroupImagesGv.setOnItemClickListener(this);
		// The popup is rebuilt after the adapter, so it reads the group list set just before.
		initImageGropPopView();
	}

	private void initImageGropPopView() {
		View mView = mLayoutInflater.inflate(R.layout.popupwindow_department,null);
		DisplayMetrics dm = App.get().getResources().getDisplayMetrics();
		int screenHeight = dm.heightPixels;
		// A full-screen popup; the transparent background drawable together with outside-touchable
		// lets taps outside it dismiss it.
		popupWindow = new PopupWindow(mView, ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
		popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		popupWindow.setFocusable(true);
		popupWindow.setTouchable(true);
		popupWindow.setOutsideTouchable(true);

		ListView imageGroupListView = (ListView) mView.findViewById(R.id.department_listview);
		View empty = mView.findViewById(R.id.empty_img);
		ViewGroup.LayoutParams params = imageGroupListView.getLayoutParams();
		// The list takes 85% of the screen height minus DisplayUtil.dip2px of 54; for example, on
		// a 1920 px screen 1920*85/100 = 1632, and that converted value is then subtracted.
		params.height = screenHeight * 85 / 100 - DisplayUtil.dip2px(App.get(),54);
		imageGroupListView.setLayoutParams(params);

		// The group adapter is made only once and keeps the list object it was first given, while
		// later rebuilds only re-attach it.
		if (mGroupAdapter == null) {
			mGroupAdapter = new ImageGroupAdapter(mLayoutInflater,imageGroupList);
		}
		imageGroupListView.setAdapter(mGroupAdapter);
		imageGroupListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The group adapter sees the click first, before the grid is switched.
				mGroupAdapter.onItemClick(parent, view, position, id);
				//log
				Analytics.onEvent(getActivity(), "pic_switch_gallery");
				if (imageGroupList != null && !imageGroupList.isEmpty()) {
					ImageGroup imageGroup = imageGroupList.get(position);
					if (imageGroup != null && imageGroup.getDirName() != null) {
						// Groups with zero images are ignored and the popup stays open.
						if (imageGroup.getImageCount() != 0) {
							//log
							Analytics.onEvent(getActivity(), "pic_choose_gallery", 
									new StrPair("gallery_name", imageGroup.getDirName()), new StrPair("gallery_scale", String.valueOf(imageGroup.getImageCount())));
							
							setCustomActionBar("",R.drawable.back,imageGroup.getDirName());
							// The existing grid adapter is reused with the chosen group's images,
							// and the camera cell is turned off.
							mImageListAdapter.updateImage(imageGroup.getImages());
							hasTakePhoto = false;
							mImageListAdapter.setHasTakePhoto(false);
							hiddenPopWindow();
						}
					}
				}
			}
		});
		// A tap on the empty_img area outside the list closes the popup.
		empty.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hiddenPopWindow();
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 106:
			if (resultCode == Activity.RESULT_OK) {
				// The crop screen opens only if the camera actually wrote the file; otherwise
				// nothing happens.
				if (takePhotoFile.exists()) {
					Analytics.onEvent(getActivity(), "pic_choose_pic", new StrPair("type", "take_photo"));
					
					String image = takePhotoFile.getAbsolutePath();
					Bundle bundle = new Bundle();
					bundle.putString("url", image);
					startActivityForResult(ReusingActivityHelper.builder(this).setFragment(ImageCrop.class, bundle).build(), 107);
				}
			}
			break;
		case 107:
			// A finished crop is passed to the caller; after a cancelled one the picker stays.
			if (resultCode == Activity.RESULT_OK) finish(Activity.RESULT_OK, data);
			break;
		default:
			// Any other request code is left to the base class.
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (hasTakePhoto) {
			// With the camera cell present, position 0 launches the camera, which writes its
			// output to takePhotoFile.
			if (position == 0) {
				// 从拍照获取
				Analytics.onEvent(getActivity(), "pic_click_camera");
				Intent intent = new Intent(
						MediaStore.ACTION_IMAGE_CAPTURE);
				intent.putExtra(MediaStore.EXTRA_OUTPUT,
						Uri.fromFile(takePhotoFile));
				startActivityForResult(intent,
						106);
			} else {
				// 点击选中图片，做下步操作
				Analytics.onEvent(getActivity(), "pic_choose_pic", new StrPair("type", "pick_image"));
				
				// Images are one position behind because of the camera cell, so position 3 reads
				// item 2.
				String image = (String) parent.getItemAtPosition(position - 1);
				Bundle bundle = new Bundle();
				bundle.putString("url", image);
				startActivityForResult(ReusingActivityHelper.builder(this).setFragment(ImageCrop.class, bundle).build(), 107);
			}
		} else {
			Analytics.onEvent(getActivity(), "pic_choose_pic", new StrPair("type", "pick_image"));
			// Without the camera cell, the grid position is the image index.
			String image = (String) parent.getItemAtPosition(position);
			Bundle bundle = new Bundle();
			bundle.putString("url", image);
			startActivityForResult(ReusingActivityHelper.builder(this).setFragment(ImageCrop.class, bundle).build(), 107);
		}
	}

	/**
	 * Builds the shared action bar with the left text and icon, then sets the right label, which
	 * also opens the group popup; an empty label clears that text.
	 */
	protected void setCustomActionBar(String left, int resId, String right) {
		buildActionBar(parent, left, resId);
		TextView rightTv = (TextView) parent.findViewById(R.id.right);
		if (!TextUtils.isEmpty(right)) {
			rightTv.setText(right);
		} else {
			rightTv.setText(null);
		}
	}

	private void hiddenPopWindow() {
		if (popupWindow.isShowing()) {
			popupWindow.dismiss();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.right:
			// The popup is dropped below the action bar only once both have been created.
			if (popupWindow != null && actionBar != null) {
				popupWindow.showAsDropDown(actionBar);
			}
			break;
		default:

		}
		// The base class handles the click after the popup check, as well as any other ids.
		super.onClick(v);
	}
}
