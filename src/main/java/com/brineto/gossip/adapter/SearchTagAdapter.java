/*
 * Builds one list for the tag search page from history tags and hot tags, adding two synthetic
 * rows: a clear-history row after the history and a hot-tags title before the hot tags. getAllList
 * assembles allList in that order. getCount and getItemViewType derive the same layout by
 * arithmetic on the two list sizes, and getView inflates a new view for each position according to
 * its type. Deleting a history row removes the tag from the "hisTags" preference string and from
 * both lists. setHisListEmpty rebuilds allList without the history section.
 */
package com.brineto.gossip.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brineto.gossip.R;
import com.brineto.gossip.model.TagInfo;
import com.brineto.gossip.utils.Analytics;
import com.brineto.gossip.utils.ResUtil;

import java.util.ArrayList;
import java.util.List;

//搜索tag填写页面的adapter
public class SearchTagAdapter extends BaseAdapter {
    private List<TagInfo> allList;
    private List<TagInfo> hisList = new ArrayList<>();
    private List<TagInfo> hotList = new ArrayList<>();
    private LayoutInflater inflater;
    private Context context;

    public class ViewHolder {
        public TextView text;
        public LinearLayout layout;
        public ImageView del;
        public ImageView icon;
    }

    public SearchTagAdapter(LayoutInflater inflater, List<TagInfo> hisList, List<TagInfo> hotList) {
        // allList starts empty because getAllList appends to it. The two incoming lists are
        // copied, so later changes to the caller's lists are not seen here.
        allList = new ArrayList<>();
        this.inflater = inflater;
        this.context = inflater.getContext();
        this.hisList.addAll(hisList);
        this.hotList.addAll(hotList);
        allList = getAllList();
    }

    @Override
    public int getCount() {
        // This mirrors getAllList. Only hot tags gives hot + 1 for the title, only history gives
        // his + 1 for the clear row, and both gives the sum + 2. For example, 2 history and 3 hot
        // tags give 7.
        return (hisList.isEmpty() && hotList.isEmpty()) ? 0 : (hisList.isEmpty() ? hotList.size() + 1 : (hotList.isEmpty() ? hisList.size() + 1 : hisList.size() + hotList.size() + 2));
    }

    @Override
    public Object getItem(int position) {
        return allList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        //        返回0表示一个都没有，1代表热门标签标题,2代表热门标签text,3代表清除历史标签,4表示列表式历史标签
        if (hisList.isEmpty() && hotList.isEmpty()) {
            return 0;
        } else if (hisList.isEmpty()) {
            return position == 0 ? 1 : 2;
        } else if (hotList.isEmpty()) {
            return position == hisList.size() ? 3 : 4;
        } else {
            // With 2 history and 3 hot tags, positions 0–1 are type 4, position 2 is type 3,
            // position 3 is type 1 and positions 4–6 are type 2.
            return position < hisList.size() ? 4 : (position == hisList.size() ? 3 : (position == hisList.size() + 1 ? 1 : 2));
        }
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // convertView is ignored, so each call inflates a fresh row for its type.
        View view = null;
        ViewHolder holder = new ViewHolder();

        if (getItemViewType(position) == 3) {
            view = inflater.inflate(R.layout.item_search_clear, null);
            holder.text = (TextView) view.findViewById(R.id.clear_history);
            view.setBackgroundColor(ResUtil.getColor(R.color.search_list_bg));
        } else if (getItemViewType(position) == 1) {
            view = inflater.inflate(R.layout.search_tag_text_item, null);
            holder.text = (TextView) view.findViewById(R.id.search_tag_text_tv);
            holder.text.setTextColor(ResUtil.getColor(R.color.text_grey));
            holder.text.setTextSize(17);
            holder.text.setText("热门标签");
            // The title row is not clickable, so it only labels the hot section.
            view.setClickable(false);
            view.setBackgroundColor(ResUtil.getColor(R.color.white));
        } else if (getItemViewType(position) == 2) {
            view = inflater.inflate(R.layout.search_tag_text_item, null);
            holder.text = (TextView) view.findViewById(R.id.search_tag_text_tv);
            view.setTag(holder);
            holder.text.setTextSize(16);
            // Hot rows read from allList. History rows read from hisList, which works because
            // history comes first and its positions match those in allList.
            holder.text.setText(allList.get(position).getTn());
            holder.text.setTextColor(ResUtil.getColor(R.color.text_black));
            view.setBackgroundColor(ResUtil.getColor(R.color.white));
        } else if (getItemViewType(position) == 4) {
            view = inflater.inflate(R.layout.search_tag_item, null);
            holder.layout = (LinearLayout) view.findViewById(R.id.search_tag_layout);
            holder.del = (ImageView) view.findViewById(R.id.search_tag_delete);
            holder.text = (TextView) view.findViewById(R.id.search_tag_tv);
            holder.icon = (ImageView) view.findViewById(R.id.search_tag_icon);
            view.setBackgroundColor(ResUtil.getColor(R.color.search_list_bg));
            // The delete handler captures this row's position and removes that index from both
            // lists.
            holder.text.setText(hisList.get(position).getTn());
            holder.text.setTextColor(ResUtil.getColor(R.color.text_black));

            holder.del.setOnClickListener(new View.OnClickListener() {

                //                是否限制点击只能删除一次item？
                @Override
                public void onClick(View view) {
                    //                    删除sp中的标签
                    delHistory(hisList.get(position));
                    hisList.remove(position);
                    allList.remove(position);
                    // Once history is empty, the clear row has shifted down into the same index
                    // and is removed too. For example, [h, clear, title, hot1] becomes [title,
                    // hot1], which matches getCount's hot + 1.
                    if (hisList.size() == 0) {
                        allList.remove(position);
                        hisList = new ArrayList<>();
                    }

                    Analytics.onEvent(context, "lab_sel_del_history");
                    notifyDataSetChanged();
                }
            });
        }

        return view;
    }

    //    删除sp中存储的历史标签
    private void delHistory(TagInfo tag) {
        SharedPreferences sp = context.getSharedPreferences("network_url", Context.MODE_PRIVATE);
        String longhistory = sp.getString("hisTags", "");
        // An entry is stored as "name,id;" and that exact text is searched for. Only the first
        // occurrence is cut, and a missing entry leaves the preference unchanged.
        String tagStr = tag.getTn() + "," + tag.getTid() + ";";
        if (longhistory.contains(tagStr)) {
            StringBuilder sb = new StringBuilder(longhistory);
            // The entry ends with its own ";", so only its characters are removed.
            sb.delete(sb.indexOf(tagStr), sb.indexOf(tagStr) + tagStr.length());
            sp.edit().putString("hisTags", sb.toString()).apply();
        }
    }

    public List<TagInfo> getAllList() {
        // The method appends to allList and never clears it, so it must run on an empty allList or
        // rows are duplicated. When both lists are empty it returns null.
        if (hisList.isEmpty() && hotList.isEmpty()) {
            return null;
        } else if (hisList.isEmpty()) {
            TagInfo noti = new TagInfo();
            noti.setTn("热门标签");
            allList.add(noti);
            allList.addAll(hotList);
        } else if (hotList.isEmpty()) {
            allList.addAll(hisList);

            TagInfo noti = new TagInfo();
            noti.setTn("清除历史记录");
            allList.add(noti);
        } else {
            allList.addAll(hisList);

            TagInfo noti = new TagInfo();
            noti.setTn("清除历史记录");
            allList.add(noti);

            noti = new TagInfo();
            noti.setTn("热门标签");
            allList.add(noti);

            allList.addAll(hotList);
        }
        return allList;
    }

    /**
     * Empties hisList and rebuilds allList without the history and clear rows.
     */
    public void setHisListEmpty() {
        hisList = new ArrayList<>();
        allList = new ArrayList<>();
        // The return value is discarded. allList stays the new list, which is empty when there are
        // no hot tags or otherwise holds the title and the hot tags.
        getAllList();
    }

}
