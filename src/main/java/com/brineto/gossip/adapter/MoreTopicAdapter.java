/*
 * List adapter for hot topics that owns its own ArrayList: a refresh copies the caller's list and
 * paging appends to it. getView reuses rows through a ViewHolder tag and binds the topic text, a
 * formatted follower count and a cached avatar whose expiry is set 30 days after the request, or a
 * default avatar when the topic has none.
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
import com.brineto.gossip.model.Topic;
import com.brineto.gossip.utils.ResUtil;
import com.brineto.gossip.utils.ViewUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Hot topic rows (avatar, name, follower count). getItem is the Topic.
 */
public class MoreTopicAdapter extends BaseAdapter {

    /**
     * Starts empty and is never null, so getCount needs no null check; updateTopics and addTopics
     * both need a non-null argument.
     */
    private List<Topic> topics = new ArrayList<Topic>();
    private LayoutInflater inflater;

    public MoreTopicAdapter(LayoutInflater inflater) {
        this.inflater = inflater;
    }

    /**
     * Replaces the rows (refresh).
     */
    public void updateTopics(List<Topic> topics) {
        // Copying keeps later addTopics calls from writing into the caller's list.
        this.topics = new ArrayList<Topic>(topics);
        notifyDataSetChanged();
    }

    /**
     * Appends rows (next page).
     */
    public void addTopics(List<Topic> topics) {
        // Duplicates are not filtered; a page that repeats a topic shows it twice.
        this.topics.addAll(topics);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return topics.size();
    }

    @Override
    public Object getItem(int position) {
        return topics.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    static class ViewHolder {
        public ImageView avatar;
        public TextView name;
        public TextView count;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.item_topic_more, parent, false);
            holder.avatar = (ImageView) convertView.findViewById(R.id.topic_iv);
            holder.name = (TextView) convertView.findViewById(R.id.topic_tv);
            holder.count = (TextView) convertView.findViewById(R.id.count);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        Topic topic = topics.get(position);
        holder.name.setText(topic.getContent());
        // The count is passed to the tag_follow_count format as text; for example 12 followers
        // pass "12".
        holder.count.setText(ResUtil.getString(R.string.tag_follow_count, String.valueOf(topic.getFollowCount())));
        if (!TextUtils.isEmpty(topic.getNewsAvatar())) {
            ViewUtil.requestCacheImageWithExpiration(holder.avatar, topic.getNewsAvatar(), R.drawable.default_topic_avatar, null,
                    System.currentTimeMillis() + 30L * 24 * 60 * 60 * 1000);
        } else {
            // The explicit default keeps a recycled row from showing another topic's avatar.
            ViewUtil.setImageResource(holder.avatar, R.drawable.default_topic_avatar);
        }
        return convertView;
    }
}
