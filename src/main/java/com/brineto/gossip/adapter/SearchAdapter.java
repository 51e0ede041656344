/*
 * Shows the search keyword history followed by one trailing row that offers to clear it, and
 * filters that history by typed text. getCount adds one row for the clear entry. getItemViewType
 * gives that last row type 0 and keyword rows type 1, and getView inflates a separate layout for
 * each type. Clearing goes through a confirm dialog, then overwrites the stored "history"
 * preference and empties the in-memory list. When KeywordFilter publishes results it replaces
 * mList with the filtered list, so later updateList and clearHistory calls act on that list.
 */
package com.brineto.gossip.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.brineto.gossip.R;
import com.brineto.gossip.utils.Analytics;
import com.brineto.gossip.utils.App;
import com.brineto.gossip.utils.DialogUtils;
import com.brineto.gossip.utils.ResUtil;
import com.brineto.gossip.utils.ViewUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

//搜索结果adapter
public class SearchAdapter extends BaseAdapter implements Filterable {

    private Context mContext;
    private List<String> mList;
    private LayoutInflater inflater;
    private KeywordFilter mFilter;

    public SearchAdapter(Context context, List<String> list) {
        mContext = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mList = list;

    }

    /**
     * Entries are copied into the existing list instead of replacing the reference. A null
     * argument or a null mList leaves the adapter unchanged.
     */
    public void updateList(List<String> list) {
        if (list != null && mList != null) {
            mList.clear();
            mList.addAll(list);
            notifyDataSetChanged();
        }
    }
    @Override
    public int getCount() {
        // The clear row is always counted: a null list gives 1, and three keywords give 4.
        if (mList == null) {
            return 1;
        }
        return mList.size() + 1;
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public boolean hasHistory() {
        // History counts as present with two or more entries, or with one entry that is not blank
        // after trimming. For example, [" "] gives false and ["a"] gives true. mList must not be
        // null here.
        if (mList.size() > 1 || (mList.size() > 0 && !"".equals(mList.get(0).trim()))) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The last position is the clear row (type 0) and all earlier positions are keywords (type
        // 1). Because getViewTypeCount reports 2, the convertView passed in for a position has
        // that position's type, so the holder casts below match.
        return position == getCount() - 1 ? 0 : 1;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    static class ClearViewHolder {
        private TextView textView;
    }

    static class KeywordViewHolder {
        private TextView textView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        switch (getItemViewType(position)) {
            case 0:
                final ClearViewHolder clearViewHolder;
                if (convertView == null) {
                    clearViewHolder = new ClearViewHolder();
                    convertView = inflater.inflate(R.layout.item_search_clear, null);
                    clearViewHolder.textView = (TextView) convertView.findViewById(R.id.clear_history);
                    convertView.setTag(clearViewHolder);
                } else {
                    clearViewHolder = (ClearViewHolder) convertView.getTag();
                }
                // A count of 1 means no keywords, so the clear row is hidden.
                if (getCount() == 1) {
                    ViewUtil.goneView(convertView, false);
                } else {
                    ViewUtil.showView(convertView, false);
                    ViewUtil.showView(clearViewHolder.textView, false);
                }
                // The listener is set again on every bind so that it captures this row's holder.
                clearViewHolder.textView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        final DialogUtils.ConfirmCallback callback = new DialogUtils.BaseConfirmCallback() {
                            @Override
                            public void onPositive(DialogInterface dialog) {
                                // This runs only after the user confirms. The stored and in-memory
                                // history are emptied, the clear link is hidden directly, and the
                                // list redraws to a single hidden row.
                                super.onPositive(dialog);
                                clearHistory();
                                ViewUtil.goneView(clearViewHolder.textView, false);
                                notifyDataSetChanged();
                            }
                        };
                        DialogUtils.showConfirm(mContext, ResUtil.getString(R.string.history_delete_title), ResUtil.getString(R.string.history_delete_text), callback);
                    }

                });

                break;
            default:
                final KeywordViewHolder keywordViewHolder;
                if (convertView == null) {
                    keywordViewHolder = new KeywordViewHolder();
                    convertView = inflater.inflate(R.layout.item_search, null);
                    keywordViewHolder.textView = (TextView) convertView.findViewById(R.id.tv_keyword);
                    convertView.setTag(keywordViewHolder);
                } else {
                    keywordViewHolder = (KeywordViewHolder) convertView.getTag();
                }
                keywordViewHolder.textView.setText(mList.get(position));
        }
        return convertView;
    }

    @Override
    public Filter getFilter() {
        if (mFilter == null) {
            mFilter = new KeywordFilter();
        }
        return mFilter;
    }

    private void clearHistory() {
        // The stored history lives under "history" in the "network_url" preferences and is
        // overwritten here. With mList emptied, getCount drops to 1 and the clear row hides itself
        // on the next bind.
        SharedPreferences sp = App.get().getSharedPreferences("network_url", Context.MODE_PRIVATE);
        sp.edit().putString("history", "").apply();
        mList.clear();

        Analytics.onEvent(mContext, "srh_click_clear_history");
        notifyDataSetChanged();
    }

    private class KeywordFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence prefix) {
            // 执行过滤操作
            FilterResults results = new FilterResults();

            // Filtering runs on a Filter worker thread, so it iterates a snapshot instead of the
            // list the UI reads.
            final ArrayList<String> unfilteredData = new ArrayList<String>(mList);

            // A null or empty prefix returns the whole snapshot, which restores every entry.
            if (prefix == null || prefix.length() == 0) {//传入前缀不符合要求
                final String lock = "prefix is null";
                synchronized (lock) {
                    ArrayList<String> list = new ArrayList<String>(unfilteredData);
                    results.values = list;
                    results.count = list.size();
                }
            } else {
                // Both sides are lowercased with the English locale, so matching ignores case.
                String prefixString = prefix.toString().toLowerCase(Locale.ENGLISH);

                ArrayList<String> newValues = new ArrayList<String>();
                // Each value is kept at most once when its lowercased text matches. For example,
                // prefix "Ja" against "Java tips" looks for "ja" in "java tips" and keeps it.
                for (String value : unfilteredData) {
                    String valueText = value.toLowerCase(Locale.ENGLISH);

                    //包含或以前缀开头
                    if (valueText.contains(prefixString)) {
                        newValues.add(value);
                    } else {
                        final String[] words = valueText.split(" ");
                        for (String word : words) {
                            if (word.startsWith(prefixString)) {
                                newValues.add(value);
                                break;
                            }
                        }
                    }
                }

                results.values = newValues;
                results.count = newValues.size();
            }

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // The result list becomes mList itself. Zero matches invalidate the data set, but
            // getCount still returns 1 for the clear row.
            mList = (List<String>) results.values;
            if (results.count > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }

    }

}
