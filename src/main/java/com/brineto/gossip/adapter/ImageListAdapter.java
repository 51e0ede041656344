/*
 * Grid adapter over local image paths that sizes each cell to a square share of the screen width
 * and loads bitmaps through LocalImageLoader. A bitmap returned at once is set directly; otherwise
 * a placeholder shows, and the loader's callback later finds the cell by its path tag inside the
 * grid and swaps the bitmap in. setHasTakePhoto and updateImage both change what positions map to
 * and refresh the grid.
 */
package com.brineto.gossip.adapter;

import android.graphics.Bitmap;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.brineto.gossip.R;
import com.brineto.gossip.image.LocalImageLoader;
import com.brineto.gossip.image.MeasureImageView;

import java.util.List;

/**
 * Square grid cells of local image paths. With setHasTakePhoto(true) cell 0 is a camera cell and
 * cell n shows image n - 1; getItem(i) is always the path of image i.
 */
public class ImageListAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private List<String> images;
    /**
     * Needed both for its column count when sizing cells and as the root the load callback
     * searches by tag.
     */
    private GridView gridView;
    private boolean hasTakePhoto;

    public ImageListAdapter(FragmentActivity activity, List<String> images, GridView gridView) {
        this.inflater = LayoutInflater.from(activity);
        this.images = images;
        this.gridView = gridView;
    }

    public void setHasTakePhoto(boolean hasTakePhoto) {
        this.hasTakePhoto = hasTakePhoto;
        notifyDataSetChanged();
    }

    /**
     * Shows another folder's images.
     */
    public void updateImage(List<String> images) {
        this.images = images;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // With the camera cell on, a null list still gives one cell; 5 images plus the camera cell
        // give 6.
        return (images == null ? 0 : images.size()) + (hasTakePhoto ? 1 : 0);
    }

    @Override
    public Object getItem(int position) {
        return images.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.image_list_item, parent, false);
            // A non-positive column count falls back to 3; a 1080 px wide screen with 3 columns
            // then gives 360 px cells.
            int columns = gridView.getNumColumns() > 0 ? gridView.getNumColumns() : 3;
            int size = parent.getResources().getDisplayMetrics().widthPixels / columns;
            // Setting the height to width / columns makes each cell square.
            convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, size));
        }
        MeasureImageView image = (MeasureImageView) convertView.findViewById(R.id.list_item_iv);
        if (hasTakePhoto && position == 0) {
            // Clearing the tag keeps a late callback for the path this recycled cell showed before
            // from drawing over the camera icon.
            image.setTag(null);
            image.setScaleType(ImageView.ScaleType.CENTER);
            image.setImageResource(android.R.drawable.ic_menu_camera);
            return convertView;
        }
        // Skips the camera cell: with it on, position 1 shows images[0].
        final String path = images.get(hasTakePhoto ? position - 1 : position);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // The tag lets the late callback find the cell still showing this path (cells are reused).
        image.setTag(path);
        Bitmap bitmap = LocalImageLoader.getInstance().loadImage(path, image.getPoint(),
                new LocalImageLoader.ImageCallBack() {
                    @Override
                    public void onImageLoader(Bitmap bitmap, String path) {
                        // The cell is found by path rather than captured: if it was recycled for
                        // another path, no view matches and the bitmap is not shown.
                        ImageView cell = (ImageView) gridView.findViewWithTag(path);
                        if (cell != null && bitmap != null) {
                            cell.setImageBitmap(bitmap);
                        }
                    }
                });
        if (bitmap != null) {
            image.setImageBitmap(bitmap);
        } else {
            // The placeholder also replaces the bitmap a recycled cell still showed.
            image.setImageResource(R.drawable.default_news_image);
        }
        return convertView;
    }
}
