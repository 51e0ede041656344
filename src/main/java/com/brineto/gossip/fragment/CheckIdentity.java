/*
 * Shows the user's school verification state and lets them submit it or submit it again.
 * onCreateView inflates the layout and starts initVerifyStatus, which fetches the status from
 * UserApi, maps it to a local currentStatus, fills the text fields and calls changeLayout. If the
 * server returned an image URL, the image is downloaded on a pool thread and handed back through
 * the handler. Clicks open an image picker (request 105), VerificationCollege or
 * UploadStudentIDCard (request 122). A picked image goes through postPhoto and then uploadPhoto,
 * and a 122 result fetches the status again.
 */
package com.brineto.gossip.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;
import com.brineto.gossip.R;
import com.brineto.gossip.exception.DescribableException;
import com.brineto.gossip.helper.GsonHelper;
import com.brineto.gossip.helper.UpYunHelper;
import com.brineto.gossip.model.StrPair;
import com.brineto.gossip.netapi.InfoApi;
import com.brineto.gossip.netapi.UserApi;
import com.brineto.gossip.netapi.request.BaseBrinetoListener;
import com.brineto.gossip.netapi.request.BrinetoResponse;
import com.brineto.gossip.reuse.ReusingActivityHelper;
import com.brineto.gossip.ui.VerificationCollege;
import com.brineto.gossip.utils.Analytics;
import com.brineto.gossip.utils.App;
import com.brineto.gossip.utils.BitmapUtils;
import com.brineto.gossip.utils.DialogUtils;
import com.brineto.gossip.utils.FileUtil;
import com.brineto.gossip.utils.ResUtil;
import com.brineto.gossip.utils.ThreadPoolUtil;
import com.brineto.gossip.utils.ToastUtil;
import com.brineto.gossip.utils.UserUtil;
import com.brineto.gossip.utils.ViewUtil;

public class CheckIdentity extends BaseFragment {
    private View parent;
    private ImageView checkImage;
    /**
     * Local state set in initVerifyStatus: server status 4 gives 5 or 6, and status 3 gives 7 or
     * 8, the lower number when the server detail carries an image. It stays 0 until the first
     * response, so clicks before then take the branches that are not for 5 or 6.
     */
    private int currentStatus;
    /**
     * Local path of the last cropped image. uploadPhoto decodes this file again after the server
     * accepts the URL, so it must stay set until that request returns.
     */
    private String path;
    private UserApi userapi;
    /**
     * Last bitmap shown in checkImage, from either the server download or the local file.
     */
    private Bitmap bitmap;
    private TextView reloadPhoto;

    /**
     * Last parsed server response. The download runnable reads it on a pool thread.
     */
    private Profile.VerifyStatus verifyStatus;

    /**
     * Message 0 carries the downloaded Bitmap in obj and shows it with the reload label. Message 1
     * means the download returned null and only clears the progress dialog.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    bitmap = (Bitmap) msg.obj;
                    showImage(bitmap,checkImage,reloadPhoto);
                    reloadPhoto.setVisibility(View.VISIBLE);
                    dismissProgressDialog();
                    break;
                case 1:
                    dismissProgressDialog();
                    break;
            }
        }
    };


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        parent = inflater.inflate(R.layout.check_identity_image, container, false);
        reloadPhoto = (TextView) parent.findViewById(R.id.edit_school_image);
        checkImage = (ImageView) parent.findViewById(R.id.check_imageview);
        initImageView(checkImage);
        // Every listed id goes to this fragment's onClick, and ids it does not handle fall through
        // to the base class.
        ViewUtil.setChildOnClickListener(parent, new int[]{R.id.left, R.id.speed_check,R.id.re_verify,R.id.edit_school_image,R.id.img_validate_again,R.id.validate_again,R.id.check_imageview}, this);
        // Must exist before initVerifyStatus, which uses it at once.
        userapi = new UserApi();
        initVerifyStatus();
        return parent;
    }

    private void initVerifyStatus() {
        showProgress(null,null);
        userapi.getVerifyStatus(new BaseBrinetoListener() {
            @Override
            public void onRequestSucceed(Request<BrinetoResponse> request, BrinetoResponse data) {
                super.onRequestSucceed(request, data);
                // data.data is parsed as VerifyStatus. The status is saved, and App's handler at
                // index 0, if present, gets message 7 before the layout is updated.
                verifyStatus = GsonHelper.fromJson(data.data, Profile.VerifyStatus.class);
                UserUtil.saveUserStatus(verifyStatus.status);
                if (App.get() != null && App.get().getmHandler(0) != null) {
                    App.get().getmHandler(0).sendEmptyMessage(7);
                }
                dismissProgressDialog();
                // Local layout state depends on the server status and on whether a photo was submitted
                switch (verifyStatus.status) {
                    // Example: status 3 with detail.image set gives 7 (image layout), and without
                    // it gives 8 (form layout). Status 4 gives 5 or 6 in the same way. Any other
                    // status leaves currentStatus unchanged.
                    case 3:
                        if(verifyStatus.detail != null && !TextUtils.isEmpty((verifyStatus.detail.image))){
                            currentStatus = 7;
                        }else{
                            currentStatus = 8;
                        }
                        break;
                    case 4:
                        if(verifyStatus.detail != null && !TextUtils.isEmpty((verifyStatus.detail.image))){
                            currentStatus = 5;
                        }else{
                            currentStatus = 6;
                        }
                        break;
                }
                // With no detail object nothing below runs, so changeLayout is not called and the
                // layout keeps its inflated state.
                if (verifyStatus.detail != null) {
                    if (verifyStatus.detail.image != null) {
                        Analytics.onEvent(getActivity(),"pro_check_method",new StrPair("type","照片验证"));
                        // Hidden while the download runs; handler message 0 shows it again.
                        reloadPhoto.setVisibility(View.GONE);
                        showProgress(null,null);
                        // The network download runs off the calling thread. The result comes back
                        // through the handler as message 0 with the bitmap, or as message 1 without.
                        ThreadPoolUtil.getInstance().Cached().execute(new Runnable() {
                            @Override
                            public void run() {
                                Bitmap bp = FileUtil.getBitmapFromUrl(verifyStatus.detail.image);
                                if (bp != null) {
                                    Message msg = handler.obtainMessage(0, bp);
                                    handler.sendMessage(msg);
                                } else {
                                    handler.sendEmptyMessage(1);
                                }
                            }
                        });

                    } else {
                        Analytics.onEvent(getActivity(),"pro_check_method",new StrPair("type","手动填写学校"));
                    }

                    // Server text fills the notify line here, but changeLayout below sets
                    // check_page_notify again for states 5 to 8 and replaces it.
                    if (verifyStatus.detail.message != null) {
                        ViewUtil.setTextView(parent, R.id.check_page_notify, verifyStatus.detail.message);
                    }
                    if (verifyStatus.detail.cName != null) {
                        ViewUtil.setTextView(parent, R.id.college_edit, verifyStatus.detail.cName);
                    }
                    if (verifyStatus.detail.campus != null) {
                        ViewUtil.setTextView(parent, R.id.department, verifyStatus.detail.campus);
                    }
                    changeLayout();
                }
            }
        });
    }

    /**
     * Routes clicks by view id. Before opening the next screen, analytics tags currentStatus 7 and
     * 8 as refused and 6 as inreview.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.left:
                finish();
                break;
            case R.id.check_imageview:
            case R.id.edit_school_image:
                reloadPhoto.setVisibility(View.GONE);
                if(currentStatus==8||currentStatus==7){
                    Analytics.onEvent(getActivity(),"pro_check_upload_pic",new StrPair("state","refused"));
                }
                if(currentStatus==6){
                    Analytics.onEvent(getActivity(),"pro_check_upload_pic",new StrPair("state","inreview"));
                }
                // The picker result comes back in onActivityResult under 105 with a cropImagePath
                // extra.
                startActivityForResult(ReusingActivityHelper.builder(this).setFragment(ImageList.class, null).build(), 105);
                break;
            case R.id.speed_check:
            case R.id.re_verify:
                // In states 5 and 6 the button only acknowledges a speed-up: both buttons are
                // relabelled and disabled, and no request is sent from here. In any other state it
                // opens the school form for a new submission.
                if(currentStatus==5||currentStatus==6){
                    ViewUtil.setTextView(parent,R.id.speed_check,R.string.speedup_done);
                    ViewUtil.setTextView(parent,R.id.re_verify,R.string.speedup_done);
                    ViewUtil.setViewEnabled(parent,R.id.speed_check,false);
                    ViewUtil.setViewEnabled(parent,R.id.re_verify,false);
                    Analytics.onEvent(getActivity(),"pro_check_click_accelerate");
                    ToastUtil.toast(getActivity(), ResUtil.getString(R.string.speedup_check_notify));
                }else{
                    if(currentStatus ==8||currentStatus ==7){
                        Analytics.onEvent(getActivity(),"pro_check_click_resubmit",new StrPair("state","refused"));
                    }
                    if(currentStatus ==6){
                        Analytics.onEvent(getActivity(),"pro_check_click_resubmit",new StrPair("state","inreview"));
                    }
                    // Result code 122 makes onActivityResult fetch the status again.
                    startActivityForResult(new Intent(getActivity(), VerificationCollege.class), 122);
                }
                break;
            case R.id.img_validate_again:
            case R.id.validate_again:
                if(currentStatus ==8||currentStatus ==7){
                    Analytics.onEvent(getActivity(),"pro_check_click_resubmit",new StrPair("state","refused"));
                }
                if(currentStatus ==6){
                    Analytics.onEvent(getActivity(),"pro_check_click_resubmit",new StrPair("state","inreview"));
                }
                // The dialog index follows this array: 0 opens the school form and 1 the student
                // ID upload, and both return under 122.
                String[] items = {ResUtil.getString(R.string.verify_by_location), ResUtil.getString(R.string.verify_by_photo)};
                DialogUtils.showItemsDialog(getActivity(), null, items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                Analytics.onEvent(getActivity(),"pro_check_choose_method",new StrPair("method","input"));
                                startActivityForResult(new Intent(getActivity(), VerificationCollege.class), 122);
                                break;
                            case 1:
                                Analytics.onEvent(getActivity(),"pro_check_choose_method",new StrPair("method","camera"));
                                startActivityForResult(ReusingActivityHelper.builder(CheckIdentity.this).setFragment(UploadStudentIDCard.class, null).build(), 122);
                                break;
                            default:
                                break;
                        }
                    }
                });
                break;
            default:
                super.onClick(v);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 105:
                // Needs RESULT_OK and a cropImagePath extra. The image view is cleared while the
                // upload runs, and uploadPhoto fills it again.
                if (resultCode == Activity.RESULT_OK && data != null && data.hasExtra("cropImagePath")) {
                    path = data.getStringExtra("cropImagePath");
                    showProgress(null, "正在上传");
                    checkImage.setImageBitmap(null);
                    postPhoto(path);
                }
                // Runs whether or not an image was picked, undoing the hide done on click.
                reloadPhoto.setVisibility(View.VISIBLE);
                break;
            case 122:
                // Only a successful form or ID submission fetches the status again, which
                // recalculates currentStatus and the layout.
                if(resultCode == Activity.RESULT_OK){
                    showProgress(null,null);
                    initVerifyStatus();
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Default title. changeLayout may replace it with the failed title once the status is
        // known.
        setCustomActionBarText(parent, ResUtil.getString(R.string.school_checking), R.drawable.back, 0);
    }


    /**
     * Switches between the two layouts: 5 and 7 show image_check_layout, and 6 and 8 show
     * college_check_layout. 5 and 6 keep the checking title and offer speed-up, while 7 and 8
     * switch to the failed title and offer verification again. Any other value changes nothing.
     */
    private void changeLayout(){
        switch (currentStatus){
            case 5:
                ViewUtil.goneView(parent.findViewById(R.id.college_check_layout),false);
                ViewUtil.showView(parent.findViewById(R.id.image_check_layout), false);
                ViewUtil.showView(parent.findViewById(R.id.img_validate_again), false);
                ViewUtil.setTextView(parent,R.id.check_page_notify,ResUtil.getString(R.string.check_wait_img));
                setCustomActionBarText(parent, ResUtil.getString(R.string.school_checking), R.drawable.back, 0);
                ViewUtil.setTextView(parent, R.id.speed_check, ResUtil.getString(R.string.speedup_check));
                break;
            case 6:
                ViewUtil.showView(parent.findViewById(R.id.college_check_layout), false);
                ViewUtil.goneView(parent.findViewById(R.id.image_check_layout),false);
                ViewUtil.showView(parent.findViewById(R.id.validate_again), false);
                Analytics.onEvent(getActivity(),"pro_check_state",new StrPair("status","审核中"));
                setCustomActionBarText(parent, ResUtil.getString(R.string.school_checking), R.drawable.back, 0);
                ViewUtil.setTextView(parent, R.id.check_page_notify, ResUtil.getString(R.string.check_wait_text));
                ViewUtil.setTextView(parent, R.id.re_verify, ResUtil.getString(R.string.speedup_check));
                break;
            case 7:
                ViewUtil.goneView(parent.findViewById(R.id.college_check_layout), false);
                ViewUtil.showView(parent.findViewById(R.id.image_check_layout), false);
                ViewUtil.goneView(parent.findViewById(R.id.img_validate_again), false);
                ViewUtil.setTextView(parent, R.id.check_page_notify, ResUtil.getString(R.string.check_wait_img));
                setCustomActionBarText(parent, ResUtil.getString(R.string.school_check_failed), R.drawable.back, 0);
                Analytics.onEvent(getActivity(),"pro_check_state",new StrPair("status","审核被拒绝"));
                ViewUtil.setTextView(parent, R.id.speed_check, ResUtil.getString(R.string.validate_school_again));
                break;
            case 8:
                ViewUtil.showView(parent.findViewById(R.id.college_check_layout), false);
                ViewUtil.goneView(parent.findViewById(R.id.image_check_layout),false);
                ViewUtil.goneView(parent.findViewById(R.id.validate_again), false);
                setCustomActionBarText(parent, ResUtil.getString(R.string.school_check_failed), R.drawable.back, 0);
                ViewUtil.setTextView(parent, R.id.check_page_notify, ResUtil.getString(R.string.check_wait_text));
                Analytics.onEvent(getActivity(),"pro_check_state",new StrPair("status","审核被拒绝"));
                ViewUtil.setTextView(parent, R.id.re_verify, ResUtil.getString(R.string.validate_school_again));
                break;
        }
    }

    /**
     * First step of a photo submission: uploads the local file through UpYunHelper, then passes
     * the returned url to uploadPhoto. The progress dialog shown by onActivityResult stays up
     * across both requests, and the step that ends the chain dismisses it. An empty path stops
     * here with a toast.
     */
    private void postPhoto(String path) {
        if (TextUtils.isEmpty(path)) {
            dismissProgressDialog();
            ToastUtil.toastError(this, R.string.empty_photo);
        } else
            UpYunHelper.uploadImageFile(path, 1, new BaseBrinetoListener(this) {
                @Override
                public void onRequestSucceed(Request<BrinetoResponse> request, BrinetoResponse data) {
                    // Expects the response data to be an object with a string url field.
                    String imageUrl = data.data.getAsJsonObject().get("url").getAsString();
                    CheckIdentity.this.L.i("upyun image file : ", imageUrl);
                    uploadPhoto(imageUrl);
                }

                @Override
                public void onRequestFailed(Request<BrinetoResponse> request, BrinetoResponse data) {
                    // Failures are reported through the fragment's own handlers, then the dialog
                    // is closed, since uploadPhoto will not run.
                    CheckIdentity.this.onRequestFailed(request, data);
                    dismissProgressDialog();
                }

                @Override
                public void onError(Request<BrinetoResponse> request, DescribableException error) {
                    CheckIdentity.this.onError(request, error);
                    dismissProgressDialog();
                }
            });
    }

    /**
     * Sizes the view to a square of 70 percent of screen width before any image exists. The layout
     * params must be FrameLayout params or the cast throws. Example: a screen 1080 px wide gives
     * 756 by 756.
     */
    private void initImageView(ImageView imageView) {
        if (imageView != null) {
            FrameLayout.LayoutParams lp;
            DisplayMetrics dm = App.get().getResources().getDisplayMetrics();
            int imageSize = dm.widthPixels * 7 / 10;
            lp = (FrameLayout.LayoutParams) imageView.getLayoutParams();
            if (lp != null) {
                lp.width = imageSize;
                lp.height = imageSize;
                lp.gravity = Gravity.CENTER;
                imageView.setLayoutParams(lp);
            }
        }
    }


    /**
     * Fits the bitmap inside a square of 70 percent of screen width, keeping its aspect ratio. It
     * sets the label to the image width and places it at the bottom centre. Does nothing if any
     * argument is null.
     */
    private void showImage(Bitmap bitmap, ImageView imageView, TextView textView) {
        if (bitmap != null && imageView != null && textView != null) {
            int imageSize;
            DisplayMetrics dm = App.get().getResources().getDisplayMetrics();
            imageSize = dm.widthPixels * 7 / 10;
            FrameLayout.LayoutParams imageViewLayoutParams = (FrameLayout.LayoutParams) imageView.getLayoutParams();
            FrameLayout.LayoutParams textViewLayoutParams = (FrameLayout.LayoutParams) textView.getLayoutParams();
            // Wider than tall: the width fills the square, so at 756 a 400 by 300 bitmap becomes
            // 756 wide and 567 high. Otherwise the height fills it: 300 by 600 becomes 378 wide
            // and 756 high, and a square bitmap takes this branch and stays 756 by 756.
            if ((bitmap.getHeight() * 1.0f) / bitmap.getWidth() < 1.0f) {
                imageViewLayoutParams.height = (bitmap.getHeight() * imageSize) / bitmap.getWidth();
                imageViewLayoutParams.width = imageSize;
                textViewLayoutParams.width = imageSize;
            } else {
                imageViewLayoutParams.height = imageSize;
                imageViewLayoutParams.width = (bitmap.getWidth() * imageSize) / bitmap.getHeight();
                textViewLayoutParams.width = (bitmap.getWidth() * imageSize) / bitmap.getHeight();
            }
            imageViewLayoutParams.gravity = Gravity.CENTER;
            textViewLayoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
            imageView.setLayoutParams(imageViewLayoutParams);
            textView.setLayoutParams(textViewLayoutParams);
            imageView.setImageBitmap(bitmap);
        }
    }

    /**
     * Second step: registers the uploaded URL with InfoApi.verifyUser, with the other arguments
     * left as zero and empty strings. On success the local file at path is shown. On failure or
     * error a toast appears and the dialog closes.
     */
    private void uploadPhoto(String url) {
        new InfoApi().verifyUser(url, 0L, "", "", new BaseBrinetoListener() {
            @Override
            public void onRequestSucceed(Request<BrinetoResponse> request, BrinetoResponse data) {
                super.onRequestSucceed(request, data);
                // Success also goes through toastError, with the success string.
                ToastUtil.toastError(getActivity(), R.string.upload_photo_success);
                DisplayMetrics dm = getResources().getDisplayMetrics();
                // Decoded from the local file, not downloaded, and sampled to fit the screen width
                // and height.
                bitmap = BitmapUtils.getSampledBitmap(path, dm.widthPixels, dm.heightPixels);
                showImage(bitmap, checkImage,reloadPhoto);
                reloadPhoto.setVisibility(View.VISIBLE);
                dismissProgressDialog();
            }

            @Override
            public void onRequestFailed(Request<BrinetoResponse> request, BrinetoResponse data) {
                super.onRequestFailed(request, data);
                ToastUtil.toastError(getActivity(), R.string.upload_photo_failed);
                dismissProgressDialog();
            }

            @Override
            public void onError(Request<BrinetoResponse> request, DescribableException error) {
                super.onError(request, error);
                ToastUtil.toastError(getActivity(), R.string.upload_photo_failed);
                dismissProgressDialog();
            }
        });
    }
}
