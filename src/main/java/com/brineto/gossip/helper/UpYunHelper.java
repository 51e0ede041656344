/*
 * Uploads an image file to UpYun in two steps. A CDNApi request fetches the bucket, policy and
 * signature, then an AsyncTask passes them with the file path to Uploader.upload off the main
 * thread. The upload result is wrapped in a BrinetoResponse shaped like an API reply. The caller's
 * listener therefore gets the same callbacks as for a server request, with a null Request.
 */
package com.brineto.gossip.helper;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.android.volley.Request;
import com.brineto.gossip.exception.DescribableException;
import com.brineto.gossip.netapi.ApiCode;
import com.brineto.gossip.netapi.CDNApi;
import com.brineto.gossip.netapi.request.BaseBrinetoListener;
import com.brineto.gossip.netapi.request.BrinetoResponse;
import com.brineto.gossip.utils.LogCat;
import com.upyun.api.Uploader;
import com.upyun.api.utils.UpYunException;

import java.util.Locale;

public class UpYunHelper {

    /**
     * Filled by GsonHelper from the data of the upt reply; all three values go unchanged to
     * Uploader.upload.
     */
    private static class CDNData {
        public String bucket;
        public String policy;
        public String signature;
    }

    public static void uploadBitmap(Bitmap bitmap, final BaseBrinetoListener l) {

    }

    public static void uploadImageFile(final String file, int from, final BaseBrinetoListener l) {

        CDNApi api = new CDNApi();

        // Failures and errors of this request go straight to the caller's listener; only success
        // moves on to the upload.
        api.upt(null, from, new BaseBrinetoListener() {

            @Override
            public void onRequestSucceed(Request<BrinetoResponse> request, BrinetoResponse data) {

                CDNData cd = GsonHelper.fromJson(data.data, CDNData.class);

                doUpload(file, cd, l);

            }

            @Override
            public void onRequestFailed(Request<BrinetoResponse> request, BrinetoResponse data) {

                l.onRequestFailed(request, data);

            }

            @Override
            public void onError(Request<BrinetoResponse> request, DescribableException e) {

                l.onError(request, e);

            }

        });

    }

    private static void doUpload(final String file, final CDNData cd, final BaseBrinetoListener l) {

        AsyncTask<String, Integer, String> task = new AsyncTask<String, Integer, String>() {

            // Carries an upload exception from doInBackground to onPostExecute, where it marks the
            // upload as failed.
            UpYunException ex;

            @Override
            protected String doInBackground(String... params) {

                String result = null;

                try {

                    result = Uploader.upload(cd.policy, cd.signature, cd.bucket, file);

                } catch (UpYunException e) {

                    LogCat.L.e(e);
                    ex = e;

                }

                return result;

            }

            @Override
            protected void onPostExecute(String s) {

                super.onPostExecute(s);

                // Success needs both a non-empty result and no exception. For a result s the
                // caller sees code 0 and data {"url": s}; a result that no longer parses as JSON
                // once inserted goes to onFailed.
                if (!TextUtils.isEmpty(s) && ex == null) {

                    String r = String.format("{\"code\":0,\"msg\":\"\",\"data\":{\"url\":\"%s\"}}", s);

                    BrinetoResponse data;
                    try {

                        data = BrinetoResponse.parse(r);

                    } catch (Exception e) {

                        onFailed();
                        LogCat.L.e(e);
                        return;

                    }
                    // Outside the try, so a throwing success handler is not reported as a failure.
                    l.onRequestSucceed(null,  data);

                } else {

                    onFailed();

                }

            }

            private void onFailed() {

                // The failure reply has code ApiCode.upyun_upload_failed and an empty url; if it
                // cannot be parsed, the exception is only logged and the listener is not called.
                String r = String.format(Locale.CHINA, "{\"code\":%d,\"msg\":\"\",\"data\":{\"url\":\"\"}}", ApiCode.upyun_upload_failed);

                try {

                    BrinetoResponse data = BrinetoResponse.parse(r);
                    l.onRequestFailed(null,  data);

                } catch (Exception e) {

                    LogCat.L.e(e);

                }

            }

        };

        task.execute();

    }

}
