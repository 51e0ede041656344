/*
 * Backs the department picker with one extra first row plus one row per Department, so each row
 * index is shifted by one against the list. getView inflates a row once and rebinds its single
 * text view on every call, using the localized "all" string for row 0.
 */
package com.brineto.gossip.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brineto.gossip.R;
import com.brineto.gossip.model.Department;
import com.brineto.gossip.utils.ResUtil;

import java.util.List;

/**
 * Department picker of a college page. Row 0 is "all" (the whole college, getItem null); row n
 * is department n - 1, so getItem(position) is the Department of that row.
 */
public class DepartmentAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private List<Department> departments;

    public DepartmentAdapter(LayoutInflater inflater, List<Department> departments) {
        this.inflater = inflater;
        this.departments = departments;
    }

    @Override
    public int getCount() {
        // A null list still yields the single "all" row; for example 3 departments give 4 rows.
        return departments == null ? 1 : departments.size() + 1;
    }

    @Override
    public Object getItem(int position) {
        return position == 0 ? null : departments.get(position - 1);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_department, parent, false);
        }
        // Looked up on every call because no holder is kept; the row has only this one view.
        TextView name = (TextView) convertView.findViewById(R.id.tv_department);
        if (position == 0) {
            name.setText(ResUtil.getString(R.string.all));
        } else {
            name.setText(departments.get(position - 1).getDepartmentName());
        }
        return convertView;
    }
}
