package com.brineto.gossip.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.brineto.gossip.R;
import com.brineto.gossip.utils.BitmapUtils;
import com.brineto.gossip.utils.ViewUtil;

/**
 * Full-screen picture: arg "path" is a local file (sampled to the screen), arg "url" a remote
 * image. A tap anywhere closes it.
 */
public class ImageDetailFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View parent = inflater.inflate(R.layout.image_detail_fragment, container, false);
        ImageView picview = (ImageView) parent.findViewById(R.id.picview);
        Bundle args = getArguments();
        String path = args == null ? null : args.getString("path");
        String url = args == null ? null : args.getString("url");
        if (!TextUtils.isEmpty(path)) {
            DisplayMetrics dm = getResources().getDisplayMetrics();
            Bitmap bitmap = BitmapUtils.getSampledBitmap(path, dm.widthPixels, dm.heightPixels);
            if (bitmap != null) {
                picview.setImageBitmap(bitmap);
            }
        } else if (!TextUtils.isEmpty(url)) {
            // Shown screen-wide; picview sits in a LinearLayout as the image loader requires.
            ViewUtil.requestCacheImage(picview, url, R.drawable.default_news_image, null, 0);
        }
        ViewUtil.setChildOnClickListener(parent, new int[]{R.id.image_detail_layout, R.id.picview}, this);
        return parent;
    }

    @Override
    public void onClick(View v) {
        finish();
    }
}
