/*
 * Lists colleges by name and has a "suggest" mode in which each row shows a fixed label instead of
 * a college. updateList turns that mode on when the supplied list is empty and off otherwise, then
 * refreshes. getCount and getView both branch on the flag. The two constructors differ only in the
 * starting mode, and colleges stays null until updateList is called.
 */
package com.brineto.gossip.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brineto.gossip.R;
import com.brineto.gossip.helper.CollegeHelper;

import java.util.List;

public class LocalCollegeAdapter extends BaseAdapter {

    private boolean isSuggest = false;
    private List<CollegeHelper.College> colleges;
    private LayoutInflater inflater;

    public LocalCollegeAdapter(Context context, boolean isSuggest) {
        this.isSuggest = isSuggest;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public LocalCollegeAdapter(Context context) {
        isSuggest = false;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public boolean isSuggest() {
        return isSuggest;
    }

    public void updateList(List<CollegeHelper.College> colleges) {
        // The argument must not be null, because isEmpty is called on it. An empty list switches
        // to suggest mode.
        this.isSuggest = colleges.isEmpty();
        this.colleges = colleges;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Suggest mode adds one row for the label. A null list before any update gives 1, and an
        // empty list from updateList gives 0 + 1 = 1. Otherwise the count is the list size, or 0
        // when the list is null.
        return isSuggest ? (colleges == null ? 1 : colleges.size() + 1) : (colleges == null ? 0 : colleges.size());
    }

    @Override
    public Object getItem(int position) {
        return colleges.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    static class ViewHolder {
        public TextView collegeName;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.item_local_college, null);
            holder.collegeName = (TextView) convertView.findViewById(R.id.college_name);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Suggest mode is only entered with an empty or null list, so the label is the single row
        // shown.
        if (isSuggest) {
            holder.collegeName.setText("其他学校");
        } else {
            CollegeHelper.College college = colleges.get(position);
            // A null name leaves the text view untouched, so a recycled row keeps whatever it
            // showed before.
            if (college.collegeName != null) {
                holder.collegeName.setText(college.collegeName);
            }
        }
        return convertView;
    }
}
