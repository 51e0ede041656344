/*
 * Verifies a student by an ID-card photo in two chained requests. A picked and cropped image path
 * comes back in onActivityResult, postPhoto uploads that file through UpYunHelper, and its success
 * handler passes the returned URL to verify, which submits it through InfoApi.verifyUser. The
 * progress dialog opened in postPhoto stays up from the upload into the verify request. Once
 * verify succeeds, the fragment finishes with RESULT_OK.
 */
package com.brineto.gossip.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.Request;
import com.brineto.gossip.R;
import com.brineto.gossip.exception.DescribableException;
import com.brineto.gossip.helper.UpYunHelper;
import com.brineto.gossip.netapi.InfoApi;
import com.brineto.gossip.netapi.request.BaseBrinetoListener;
import com.brineto.gossip.netapi.request.BrinetoResponse;
import com.brineto.gossip.reuse.ReusingActivityHelper;
import com.brineto.gossip.utils.ResUtil;
import com.brineto.gossip.utils.ToastUtil;
import com.brineto.gossip.utils.ViewUtil;

/**
 * Verifies the user's college by a photo of the student ID card: pick and crop an image
 * (ImageList, request 105), upload it to UpYun, submit its URL for review, then finish with
 * RESULT_OK. Same steps as the photo replacement of CheckIdentity.
 */
public class UploadStudentIDCard extends BaseFragment {

    private View parent;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        parent = inflater.inflate(R.layout.upload_student_id_card, container, false);
        // Both buttons are routed to this fragment's onClick, where they lead to the same screen.
        ViewUtil.setChildOnClickListener(parent, new int[]{R.id.get_image, R.id.take_photo}, this);
        return parent;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setCustomActionBarText(parent, ResUtil.getString(R.string.verify_by_photo), R.drawable.back, 0);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.get_image:
            case R.id.take_photo:
                // The cropped image path comes back under request 105.
                startActivityForResult(ReusingActivityHelper.builder(this).setFragment(ImageList.class, null).build(), 105);
                break;
            default:
                super.onClick(v);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other request code is left to the base class.
        if (requestCode == 105) {
            // A cancelled pick, missing data or missing extra is ignored without a message, and
            // nothing is uploaded.
            if (resultCode == Activity.RESULT_OK && data != null && data.hasExtra("cropImagePath")) {
                postPhoto(data.getStringExtra("cropImagePath"));
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void postPhoto(String path) {
        // The empty path is caught before the progress dialog opens, so no dialog is left showing.
        if (TextUtils.isEmpty(path)) {
            ToastUtil.toastError(this, R.string.empty_photo);
            return;
        }
        showProgress(null, R.string.upload_image_verify_loading);
        // On success the dialog is not closed here; verify runs while it is still shown.
        UpYunHelper.uploadImageFile(path, 1, new BaseBrinetoListener(this) {
            @Override
            public void onRequestSucceed(Request<BrinetoResponse> request, BrinetoResponse data) {
                // The upload response's data must be a JSON object holding a string "url"; that
                // URL is what goes for review.
                String imageUrl = data.data.getAsJsonObject().get("url").getAsString();
                UploadStudentIDCard.this.L.i("upyun image file : ", imageUrl);
                verify(imageUrl);
            }

            @Override
            public void onRequestFailed(Request<BrinetoResponse> request, BrinetoResponse data) {
                // Reports the failure the way the fragment's other requests do, then closes the
                // dialog that postPhoto opened.
                UploadStudentIDCard.this.onRequestFailed(request, data);
                dismissProgressDialog();
            }

            @Override
            public void onError(Request<BrinetoResponse> request, DescribableException error) {
                UploadStudentIDCard.this.onError(request, error);
                dismissProgressDialog();
            }
        });
    }

    private void verify(String url) {
        // The uploaded URL is the only value taken from this screen; the other arguments are
        // fixed.
        new InfoApi().verifyUser(url, 0L, "", "", new BaseBrinetoListener(this) {
            @Override
            public void onRequestSucceed(Request<BrinetoResponse> request, BrinetoResponse data) {
                // The base handling runs before the toast and finish.
                super.onRequestSucceed(request, data);
                ToastUtil.toast(getActivity(), R.string.upload_photo_success);
                // RESULT_OK tells the caller that the photo was submitted.
                finish(Activity.RESULT_OK);
            }

            @Override
            public void onRequestFailed(Request<BrinetoResponse> request, BrinetoResponse data) {
                super.onRequestFailed(request, data);
                // On failure the screen stays open, so the user can pick another image.
                ToastUtil.toastError(getActivity(), R.string.upload_photo_failed);
            }

            @Override
            public void onError(Request<BrinetoResponse> request, DescribableException error) {
                super.onError(request, error);
                ToastUtil.toastError(getActivity(), R.string.upload_photo_failed);
            }
        });
    }
}
