/*
 * Collects every image path from the external media store, newest modification first, into one
 * list of all images and into per-folder lists, and delivers them to a listener on the UI thread.
 * doInBackground builds the groups, and onPostExecute turns a null map into a failed result with a
 * message. Folders keep the order of their first, and so newest, image.
 */
package com.brineto.gossip.image;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.MediaStore;

import com.brineto.gossip.R;
import com.brineto.gossip.model.ImageGroup;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Scans the device's images (newest first) in the background. The result data is a map with one
 * entry: a group of all images mapped to the list of per-folder groups; result is false when
 * nothing was found or the scan failed.
 */
public class ImageLoadTask extends AsyncTask<Void, Void, Map<ImageGroup, List<ImageGroup>>> {
    private final Context context;
    private final OnTaskResultListener listener;

    public ImageLoadTask(Context context, OnTaskResultListener listener) {
        // Only the application context is kept, so a running scan holds no activity.
        this.context = context.getApplicationContext();
        this.listener = listener;
    }

    @Override
    protected Map<ImageGroup, List<ImageGroup>> doInBackground(Void... params) {
        List<String> all = new ArrayList<String>();
        // A LinkedHashMap keeps folders in the order first seen: newest images /a/x/1.jpg,
        // /a/y/2.jpg, /a/x/3.jpg give x:[1, 3] and then y:[2].
        Map<String, List<String>> folders = new LinkedHashMap<String, List<String>>();
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Images.Media.DATA}, null, null,
                    MediaStore.Images.Media.DATE_MODIFIED + " DESC");
            while (cursor != null && cursor.moveToNext()) {
                String path = cursor.getString(0);
                // Rows without a path are skipped and appear in no list.
                if (path == null) {
                    continue;
                }
                all.add(path);
                String dir = new File(path).getParent();
                List<String> images = folders.get(dir);
                if (images == null) {
                    images = new ArrayList<String>();
                    folders.put(dir, images);
                }
                images.add(path);
            }
        } catch (Exception e) {
            // Any query failure ends the scan with null; the finally block still closes the
            // cursor.
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // An empty scan is reported as null, the same as a failure.
        if (all.isEmpty()) {
            return null;
        }
        List<ImageGroup> groups = new ArrayList<ImageGroup>();
        for (Map.Entry<String, List<String>> entry : folders.entrySet()) {
            // A group is named by the folder's last path segment, e.g. "x" for /a/x.
            groups.add(new ImageGroup(new File(entry.getKey()).getName(), entry.getValue()));
        }
        Map<ImageGroup, List<ImageGroup>> result = new HashMap<ImageGroup, List<ImageGroup>>();
        // The only key is the all-images group, labelled with the all_img string.
        result.put(new ImageGroup(context.getString(R.string.all_img), all), groups);
        return result;
    }

    @Override
    protected void onPostExecute(Map<ImageGroup, List<ImageGroup>> result) {
        if (listener != null) {
            // Success means result != null; on failure the message is "no images" and data is
            // null.
            listener.onResult(result != null, result != null ? null : "no images", result);
        }
    }
}
