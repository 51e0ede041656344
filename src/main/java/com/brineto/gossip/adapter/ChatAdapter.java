/*
 * Shows the private messages of one Session. Each message goes into a right-hand layout when its
 * alias matches session.currentUser and into a left-hand layout otherwise. swapData replaces the
 * whole session and clear empties the list by setting it to null. getView adds emoticon spans to
 * the text and loads the sender's avatar through the session.
 */
package com.brineto.gossip.adapter;

import android.content.Context;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.brineto.gossip.R;
import com.brineto.gossip.face.FaceConversionUtil;
import com.brineto.gossip.model.Message;
import com.brineto.gossip.model.Session;
import com.brineto.gossip.utils.ViewUtil;

public class ChatAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private Session session;
    private Context context;

    public ChatAdapter(Session session, LayoutInflater inflater, Context context) {
        this.inflater = inflater;
        this.session = session;
        this.context = context;
    }

    public void swapData(Session session) {
        this.session = session;
        notifyDataSetChanged();
    }

    public void clear() {
        swapData(null);
    }

    @Override
    public int getCount() {
        // Returns 0 for a null session or message list, so after clear() the list shows no rows.
        return session == null || session.pmList == null ? 0 : session.pmList.size();
    }

    @Override
    public Object getItem(int position) {
        return session.pmList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        Message m = (Message)getItem(position);
        // Must use the same test as getView's layout choice. The ListView only passes back
        // convertViews of the same type, which is what lets getView skip re-inflating without
        // mixing left and right layouts.
        return session.currentUser == m.alias ? 0 : 1;
    }

    @Override
    public int getViewTypeCount() {
        // Matches the two values getItemViewType returns.
        return 2;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Message m = session.pmList.get(position);

        if (convertView == null) {
            convertView = inflater.inflate(session.currentUser == m.alias ?
                    R.layout.chat_item_right : R.layout.chat_item_left, parent, false);
        }

        SpannableString spannableString = FaceConversionUtil.getInstace().
                getExpressionString(context, m.content, 18);
        ViewUtil.setTextView(convertView, R.id.text, spannableString);

        ImageView iv = (ImageView) convertView.findViewById(R.id.avatar);
        // The avatar URL is looked up per sender alias from the session; the expiry is 30 ×
        // 86,400,000 ms after binding.
        String imgUrl = session.getAvatar(m.alias);
        // avatar cache expires after 30 days
        ViewUtil.requestCacheImageWithExpiration(iv, imgUrl, R.drawable.default_news_avatar,
                null, System.currentTimeMillis() + 2592000000L);

        return convertView;
    }
}
