/*
 * Lets the user crop one image whose file path comes in the "url" argument. The image is loaded
 * into a CropImageView sized to the screen, and a hint text hides itself after three seconds. The
 * back, adapt and save buttons all go to onClick. Save crops and writes the file on a pooled
 * background thread, then either finishes with RESULT_OK and the saved path under "cropImagePath",
 * or sends message 0 to a handler made in onCreate that shows a failure toast. Back, whether the
 * button or the system key, finishes with RESULT_CANCELED.
 */
package com.brineto.gossip.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gestures.CropImageView;
import com.brineto.gossip.R;
import com.brineto.gossip.model.StrPair;
import com.brineto.gossip.reuse.ReusingActivity;
import com.brineto.gossip.utils.Analytics;
import com.brineto.gossip.utils.BitmapUtils;
import com.brineto.gossip.utils.FileUtil;
import com.brineto.gossip.utils.ThreadPoolUtil;
import com.brineto.gossip.utils.ToastUtil;
import com.brineto.gossip.utils.ViewUtil;

public class ImageCrop extends BaseFragment implements ReusingActivity.onBackPressedCallback{
	private CropImageView mCropImage;
	/**
	 * Flips on each tap of the adapt button and chooses which icon that button shows.
	 */
	private boolean isAdapt = false;
	private TextView tv;
	private String cropPath;
	/**
	 * Created in onCreate, which runs on the main thread, so failure messages sent from the save
	 * thread are handled on the UI thread.
	 */
	private Handler handler;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Asks the host activity for a window without a title bar.
		getActivity().requestWindowFeature(Window.FEATURE_NO_TITLE);
		handler = new Handler(){
			public void handleMessage(Message msg) {
				switch(msg.what){
				// Message 0 is the only case handled: the crop produced no bitmap.
				case 0:
					ToastUtil.toast(getActivity(), "剪切失败");
					break;
				default:
						
				}
				super.handleMessage(msg);
			}
		};
	}
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.back_button:
			onBackPressed();
			break;
		case R.id.adapt_button:
			// The crop view is given the value from before the flip, and the flag is inverted only
			// afterwards.
			mCropImage.adaptCropImage(isAdapt);
			isAdapt = !isAdapt;
			if(isAdapt){
				Analytics.onEvent(getActivity(), "cut_zoom_out");
				ViewUtil.setBackground(v.findViewById(R.id.adapt_button_image), R.drawable.image_crop_adapt_back);
			}else{
				Analytics.onEvent(getActivity(), "cut_zoom_in");
				ViewUtil.setBackground(v.findViewById(R.id.adapt_button_image), R.drawable.image_crop_adapt);
			}
			break;
		case R.id.save_button:
			// Cropping and saving run on a cached thread pool so the UI thread is not blocked by
			// file I/O.
			ThreadPoolUtil.getInstance().Cached().execute(new Runnable() {
				public void run() {
					Bitmap bitmap = mCropImage.getCropImage();
					cropPath = FileUtil.saveImage(bitmap, false);
					// A null crop result goes to the handler for the failure toast, and this
					// fragment stays open.
					if (bitmap == null) {
						handler.sendMessage(handler.obtainMessage(0));
					} else{
						Analytics.onEvent(getActivity(), "cut_pic_submit", new StrPair("pic_height&pic_width", bitmap.getHeight()+"&"+bitmap.getWidth()));
						Intent mIntent=new Intent();
						mIntent.putExtra("cropImagePath", cropPath);
						// The caller receives the saved file path under "cropImagePath".
						finish(Activity.RESULT_OK, mIntent);
					}
				}
			});
			break;
		default:
		}
		super.onClick(v);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		RelativeLayout cropImage = (RelativeLayout) inflater.inflate(R.layout.fragment_cropimage, container, false);
		// Without arguments imagePath stays null and is passed to loadBitmap as it is.
		String imagePath = null;
		if (getArguments() != null)
			imagePath = getArguments().getString("url");
		DisplayMetrics dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenWidth = dm.widthPixels;
		int screenHeight = dm.heightPixels;
		Drawable drawable=new BitmapDrawable(getResources(),BitmapUtils.loadBitmap(imagePath, true));
		mCropImage = (CropImageView) cropImage.findViewById(R.id.cropImg);
		// The drawable is handed over together with the screen width, given twice, and the screen
		// height, read from the display metrics above.
		mCropImage.setDrawable(drawable, screenWidth, screenWidth, screenHeight);
		tv = (TextView) cropImage.findViewById(R.id.image_crop_notify_text);
				// The crop hint disappears 3000 ms after the view is created.
				tv.postDelayed(new Runnable() {
					@Override
					public void run() {
						tv.setVisibility(View.GONE);
					}
				}, 3000);
		ViewUtil.setChildOnClickListener(cropImage, new int[] {R.id.back_button,R.id.adapt_button,R.id.save_button}, this);
		return cropImage;
	}
	@Override
	public boolean onBackPressed() {
		Analytics.onEvent(getActivity(), "return_pic_choose");
		finish(Activity.RESULT_CANCELED, null);
		return true;
	}
}
