/*
 * Binds a list of ImageGroup entries to rows that show the directory name, the image count and a
 * thumbnail of the group's first image, with one row marked as selected. getView reuses rows
 * through a ViewHolder kept in the view tag. It asks LocalImageLoader for the thumbnail and shows
 * a default drawable until the asynchronous callback delivers a bitmap. The adapter is also the
 * list's item click listener: onItemClick stores the clicked position in currentGroup and
 * refreshes, so the check mark moves to that row.
 */
package com.brineto.gossip.adapter;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brineto.gossip.R;
import com.brineto.gossip.image.LocalImageLoader;
import com.brineto.gossip.image.MeasureImageView;
import com.brineto.gossip.model.ImageGroup;
import com.brineto.gossip.utils.ResUtil;
import com.brineto.gossip.utils.ViewUtil;

import java.util.List;

public class ImageGroupAdapter extends BaseAdapter implements android.widget.AdapterView.OnItemClickListener {

    private List<ImageGroup> imageGroups;
    private LayoutInflater inflater;

    public ImageGroupAdapter(LayoutInflater inflater, List<ImageGroup> imageGroups) {
        this.imageGroups = imageGroups;
        this.inflater = inflater;
    }

    @Override
    public int getCount() {
        // A null list gives zero rows, so the list shows empty instead of throwing.
        return imageGroups == null ? 0 : imageGroups.size();
    }

    @Override
    public Object getItem(int position) {
        return imageGroups.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    static class ViewHolder {
        public TextView groupName;
        public TextView imgCount;
        public MeasureImageView img;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.item_imagegrop, null);
            holder.groupName = (TextView) convertView.findViewById(R.id.group_name);
            holder.imgCount = (TextView) convertView.findViewById(R.id.img_count);
            holder.img = (MeasureImageView) convertView.findViewById(R.id.list_item_iv);
            // The holder rides in the view tag, so a recycled row skips the findViewById lookups
            // on later binds.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        ImageGroup imageGroup = imageGroups.get(position);
        holder.groupName.setText(imageGroup.getDirName());
        holder.imgCount.setText(ResUtil.getString(R.string.grop_img_count, imageGroup.getImageCount()));

        if (!TextUtils.isEmpty(imageGroup.getFirstImgPath())) {
            String path = imageGroup.getFirstImgPath();
            // The path goes into the image view's tag before loading. If a recycled row has been
            // rebound to another group by the time the callback fires, its tag no longer equals
            // this path and the late bitmap is dropped.
            holder.img.setTag(path);
            Bitmap bitmap = LocalImageLoader.getInstance().loadImage(path, holder.img.getPoint(), new LocalImageLoader.ImageCallBack() {
                @Override
                public void onImageLoader(Bitmap bitmap, String path) {
                    if (bitmap != null && path.equals(holder.img.getTag())) {
                        holder.img.setImageBitmap(bitmap);
                    }
                }
            });
            // A bitmap returned at once is shown directly. On null the default drawable stands in
            // until the callback supplies the image.
            if (bitmap != null) {
                holder.img.setImageBitmap(bitmap);
            } else {
                holder.img.setImageResource(R.drawable.default_news_image);

            }
        }

        // Every notifyDataSetChanged rebinds all visible rows, so only the row at currentGroup
        // keeps its check view shown.
        if (position == currentGroup) {
            ViewUtil.showView(convertView.findViewById(R.id.check), false);
        } else {
            ViewUtil.goneView(convertView.findViewById(R.id.check), false);
        }
        return convertView;
    }

    /**
     * Index of the selected group. It defaults to 0, so the first row is checked before any click.
     */
    private int currentGroup;

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        currentGroup = position;
        notifyDataSetChanged();
    }
}
