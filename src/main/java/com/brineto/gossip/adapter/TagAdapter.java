/*
 * Backs a list of tags, each row showing a tag name and an avatar that is either loaded through a
 * cache with a 30-day expiry or set to a default topic picture. Rows reuse their child views
 * through a ViewHolder stored in the view's tag. The data can be replaced with updateTags or
 * extended with addTags, and each call refreshes the list.
 */
package com.brineto.gossip.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brineto.gossip.R;
import com.brineto.gossip.model.TagInfo;
import com.brineto.gossip.utils.ViewUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 标签列表适配器
 */
public class TagAdapter extends BaseAdapter {

    /**
     * Starts empty so getCount is 0 before any data; updateTags may later set it to the caller's
     * list or to null.
     */
    private List<TagInfo> tags = new ArrayList<TagInfo>();
    private LayoutInflater inflater;

    public TagAdapter(LayoutInflater inflater) {
        this.inflater = inflater;
    }

    public TagAdapter(List<TagInfo> tags, LayoutInflater inflater) {
        // Copies the items into the adapter's own list, whereas updateTags keeps the caller's list
        // by reference.
        this.tags.addAll(tags);
        this.inflater = inflater;
    }

    public void updateTags(List<TagInfo> tags) {
        this.tags = tags;
        this.notifyDataSetChanged();
    }

    public void addTags(List<TagInfo> tags) {
        // Rebuilds the list when updateTags left it null, so addTags after updateTags(null) still
        // works.
        if (this.tags == null) {
            this.tags = new ArrayList<TagInfo>();
        }
        this.tags.addAll(tags);
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null list yields no rows.
        return tags == null ? 0 : tags.size();
    }

    @Override
    public Object getItem(int position) {
        return tags.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Holds the row's child views so recycled rows skip the findViewById lookups.
     */
    static class ViewHolder {
        public ImageView imageView;
        public TextView textView;
        public LinearLayout item;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = inflater.inflate(R.layout.item_tag, null);
            viewHolder.imageView = (ImageView) convertView.findViewById(R.id.topic_iv);
            viewHolder.textView = (TextView) convertView.findViewById(R.id.topic_tv);
            viewHolder.item = (LinearLayout) convertView.findViewById(R.id.topic_item);
            convertView.setTag(viewHolder);
        } else {
            // A recycled view carries the holder attached when it was first inflated.
            viewHolder = (ViewHolder) convertView.getTag();
        }

        TagInfo tagItem = tags.get(position);
        if (tagItem.getTn() != null) {
            viewHolder.textView.setText(tagItem.getTn());
        }
        // A null or empty avatar falls back to the default topic image; otherwise the image is
        // loaded with an expiry of now plus 2,592,000,000 ms, which is 30 days.
        if (!TextUtils.isEmpty(tagItem.getAvatar())) {
            ViewUtil.requestCacheImageWithExpiration(viewHolder.imageView, tagItem.getAvatar(), R.drawable.default_topic_avatar, null, 
                  System.currentTimeMillis() + 1000L * 60 * 60 * 24 * 30);
        } else {
            ViewUtil.setImageResource(viewHolder.imageView, R.drawable.default_topic_avatar);
        }
      return convertView;
    }
}
