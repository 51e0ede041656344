/*
 * Feeds a list view with one row per College, reusing inflated rows through a ViewHolder kept in
 * each row's tag. updateCollege swaps the backing list and notifies the view. getView binds the
 * name, then starts a cached logo load, or falls back to a default drawable when the college has
 * no image URL.
 */
package com.brineto.gossip.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brineto.gossip.R;
import com.brineto.gossip.model.College;
import com.brineto.gossip.utils.ViewUtil;

import java.util.List;

/**
 * College rows (logo and name) for search results and the college list. getItem is the College.
 */
public class CollegeAdapter extends BaseAdapter {

    /**
     * Held by reference, not copied; a null list makes getCount report 0 rows.
     */
    private List<College> colleges;
    private LayoutInflater inflater;

    public CollegeAdapter(List<College> colleges, LayoutInflater inflater) {
        this.colleges = colleges;
        this.inflater = inflater;
    }

    /**
     * Replaces the list reference (null allowed, giving zero rows) and asks the attached view to
     * redraw.
     */
    public void updateCollege(List<College> colleges) {
        this.colleges = colleges;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return colleges == null ? 0 : colleges.size();
    }

    @Override
    public Object getItem(int position) {
        return colleges.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so after updateCollege the same id may refer to a
        // different college.
        return position;
    }

    /**
     * Caches the two child views so a recycled row skips the findViewById lookups.
     */
    static class ViewHolder {
        public ImageView logo;
        public TextView collegeName;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A fresh row is inflated without attaching it to parent (the list attaches it) and gets
        // its holder as tag; a recycled row takes its holder back from that tag.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.item_college, parent, false);
            holder.logo = (ImageView) convertView.findViewById(R.id.logo);
            holder.collegeName = (TextView) convertView.findViewById(R.id.college_name);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        College college = colleges.get(position);
        holder.collegeName.setText(college.getCollegeName());
        // Same 30-day image cache as the hot colleges of Discover.
        if (!TextUtils.isEmpty(college.getImg())) {
            // The last argument is an absolute time, the current time plus the period, rather than
            // a duration.
            ViewUtil.requestCacheImageWithExpiration(holder.logo, college.getImg(), R.drawable.default_college, null,
                    System.currentTimeMillis() + 30L * 24 * 60 * 60 * 1000);
        } else {
            // Setting the default explicitly matters for recycled rows, which would otherwise keep
            // the previous college's logo.
            ViewUtil.setImageResource(holder.logo, R.drawable.default_college);
        }
        return convertView;
    }
}
