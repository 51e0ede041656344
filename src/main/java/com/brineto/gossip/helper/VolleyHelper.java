/*
 * Builds Volley request queues and loads images into ImageViews through one shared image queue.
 * newRequestQueue starts a queue with a disk cache and a network layer over one static HttpStack
 * shared by every queue it creates. requestImage tags the view with its URL so a reply is shown
 * only while the view still wants that URL, caches the bitmap and sizes the view as a square.
 * cancelRequestImage drops pending requests by their tag.
 */
package com.brineto.gossip.helper;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.http.AndroidHttpClient;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.android.volley.Network;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HttpClientStack;
import com.android.volley.toolbox.HttpStack;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageRequest;
import com.talbetix.captechbuzz.model.images.ImageCacheManager;
import com.brineto.gossip.utils.App;

import java.io.File;

public class VolleyHelper {

    /**
     * Created on the first newRequestQueue call and reused afterwards, so later queues share it.
     */
    private static HttpStack stack = null;

    public static RequestQueue newRequestQueue() {

        Context context = App.get();

        // Each queue gets a disk cache in the "brineto" subdirectory of the app cache directory.
        File cacheDir = new File(context.getCacheDir(), "brineto");
        String userAgent = "brineto/android";
        try {
            String packageName = context.getPackageName();
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
            // The user agent is packageName/versionCode, falling back to "brineto/android" when
            // the lookup fails. Only the HttpClientStack uses it.
            userAgent = packageName + "/" + info.versionCode;
        } catch (PackageManager.NameNotFoundException e) { }

        // Because the stack is built once, the user agent computed on later calls has no effect.
        if (stack == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                stack = new HurlStack();
            } else {
                // Below API 9 the Apache HTTP client is used.
                stack = new HttpClientStack(AndroidHttpClient.newInstance(userAgent));
            }
        }

        Network network = new BasicNetwork(stack);

        RequestQueue queue = new RequestQueue(new DiskBasedCache(cacheDir), network);
        // The queue is started before it is returned, so callers can add requests at once.
        queue.start();

        return queue;

    }

    public static void requestImage(final ImageView imageView, final String imgUrl, final int defaultImage,
                                        final String tag, final int margin) {

        // The tag is set even for an empty URL, so a pending reply for the view's earlier URL no
        // longer matches and is dropped.
        imageView.setTag(imgUrl);
        // With an empty URL no request is made and the view keeps its current image.
        if (!TextUtils.isEmpty(imgUrl)) {

            Response.Listener<Bitmap> listener = new Response.Listener<Bitmap>() {
                @Override
                public void onResponse(Bitmap bm) {

                    // Stores the bitmap under its URL only if the cache has none yet; this method
                    // sends the request without reading the cache first.
                    if (ImageCacheManager.getInstance().getBitmap(imgUrl) == null) {
                        ImageCacheManager.getInstance().putBitmap(imgUrl, bm);
                    }

                    // A view can be reused for another URL before the reply arrives; the tag check
                    // keeps a late bitmap out of the wrong view.
                    if (imgUrl.equals(imageView.getTag()) && bm != null) {

                        DisplayMetrics displayMetrics = App.get().getResources().getDisplayMetrics();
                        // The image is shown square at screen width minus the margin on both
                        // sides: 1080 px with margin 30 gives 1020 by 1020. The cast below needs
                        // the view's layout params to be LinearLayout.LayoutParams, that is, the
                        // view sits in a LinearLayout.
                        int w = displayMetrics.widthPixels - margin * 2;

                        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) imageView.getLayoutParams();

                        if (lp != null) {

                            lp.height = w;
                            lp.gravity = Gravity.CENTER;
                            lp.width = w;

                            imageView.setLayoutParams(lp);
                        }

                        imageView.setImageBitmap(bm);

                    }

                }
            };

            Response.ErrorListener errorListener = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                    // A failure gets the same square size, with defaultImage shown instead.
                    if (imgUrl.equals(imageView.getTag())) {

                        DisplayMetrics displayMetrics = App.get().getResources().getDisplayMetrics();
                        int w = displayMetrics.widthPixels - margin * 2;

                        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) imageView.getLayoutParams();

                        if (lp != null) {

                            lp.height = w;
                            lp.gravity = Gravity.CENTER;
                            lp.width = w;

                            imageView.setLayoutParams(lp);
                        }

                        imageView.setImageResource(defaultImage);

                    }

                }
            };

            requestImage(imgUrl, tag, listener, errorListener);

        }
    }

    public static void requestImage(final String imgUrl, final String tag, Response.Listener<Bitmap> listener,
                                    Response.ErrorListener errorListener) {

        // Width and height limits of 0 tell Volley not to scale the decoded bitmap down; ARGB_8888
        // uses four bytes per pixel.
        ImageRequest request = new ImageRequest(imgUrl, listener,
                                                0, 0, Bitmap.Config.ARGB_8888, errorListener);

        // The tag lets cancelRequestImage cancel every image request sent with it.
        request.setTag(tag);

        getImageRequestQueue().add(request);

    }

    public static void cancelRequestImage(String tag) {

        getImageRequestQueue().cancelAll(tag);

    }

    /**
     * One queue for all image requests, created on first use by requestImage or
     * cancelRequestImage.
     */
    private static RequestQueue image_request_queue;

    private static RequestQueue getImageRequestQueue() {

        if (image_request_queue == null) {
            image_request_queue = VolleyHelper.newRequestQueue();
        }

        return image_request_queue;

    }

}
