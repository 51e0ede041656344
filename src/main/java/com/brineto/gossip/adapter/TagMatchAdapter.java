package com.brineto.gossip.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brineto.gossip.R;
import com.brineto.gossip.model.TagInfo;
import com.brineto.gossip.utils.ViewUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Tag search results. Unless match mode is on, an extra first row offers to create the typed tag.
 */
public class TagMatchAdapter extends BaseAdapter {
  private LayoutInflater inflater;

  private List<TagInfo> tags;
  private String tag;
  private boolean isMatch = false;

  public TagMatchAdapter(LayoutInflater inflater, List<TagInfo> tags, String tag) {
    this.inflater = inflater;
    this.tags = tags;
    this.tag = tag;
  }

  @Override public int getCount() {

    // Outside match mode with a typed tag, the count is one more than the tag count for the create
    // row, or 1 when tags is null. Otherwise it is just the tag count, or 0 when null.
    return hasCreateRow() ? tags == null ? 1 : tags.size() + 1 : tags == null ? 0 : tags.size();
  }

  /** Outside match mode a typed tag gets the create row at 0. */
  private boolean hasCreateRow() {
    return !isMatch && !"".equals(tag);
  }

  // The create row and the tag rows use different layouts, so each keeps its own recycled views.
  @Override public int getItemViewType(int i) {
    return hasCreateRow() && i == 0 ? 0 : 1;
  }

  @Override public int getViewTypeCount() {
    return 2;
  }

  @Override public Object getItem(int i) {

    return tags.get(i);
  }

  @Override public long getItemId(int i) {
    return i;
  }

  /**
   * Empties the list in place, which is the caller's list if one was passed in. Observers are not
   * notified.
   */
  public void clear() {
    if (tags == null) tags = new ArrayList<TagInfo>();
    tags.clear();
  }

  @Override public View getView(int i, View view, ViewGroup viewGroup) {
    View ret = null;
    ViewHolder vh = new ViewHolder();
    // The create row sits at 0 and tags are shifted by one below it, so row 2 shows tags.get(1).
    if (hasCreateRow()) {
      switch (i) {
        case 0:
          if (view == null) {
            view = inflater.inflate(R.layout.search_tag_item, null);
            vh.text = (TextView)view.findViewById(R.id.search_tag_tv);
            vh.icon = (ImageView)view.findViewById(R.id.search_tag_icon);
            vh.dele = (ImageView)view.findViewById(R.id.search_tag_delete);
            view.setTag(vh);
          }
          ViewUtil.goneView(vh.dele, false);
          vh = (ViewHolder)view.getTag();
          vh.text.setText("创建标签："+tag);
          ViewUtil.showView(vh.icon, false);
          vh.icon.setBackgroundResource(R.drawable.icon_label_selector);
          break;
        default:
          if (view == null) {
            view = inflater.inflate(R.layout.search_tag_text_item, null);
            vh.text = (TextView)view.findViewById(R.id.search_tag_text_tv);
            view.setTag(vh);
          }
          vh = (ViewHolder)view.getTag();
          vh.text.setText(tags.get(i - 1).getTn());
          break;
      }
      ret = view;
    } else if (tag != null) {
      if (view == null) {
        view = inflater.inflate(R.layout.search_tag_text_item, null);
        vh.text = (TextView)view.findViewById(R.id.search_tag_text_tv);
        view.setTag(vh);
      }
      vh = (ViewHolder)view.getTag();
      vh.text.setText(tags.get(i).getTn());
      ret = view;
    } else
      ret = null;
    return ret;
  }

  /**
   * Changes what getCount returns. No notification is sent here.
   */
  public void setMatch(boolean isMatch) {
    this.isMatch = isMatch;
  }

  public class ViewHolder {
    public ImageView dele;
    public ImageView icon;
    public TextView text;
  }
}
