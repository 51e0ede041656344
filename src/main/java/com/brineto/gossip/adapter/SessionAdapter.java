/*
 * Feeds a list view whose row 0 is a fixed header with two badge counts and whose other rows each
 * show one Session. The session with nid -1 is pulled out of the list by getKZMsgSession and
 * cached, so it backs the header rather than a row; getCount triggers that pull before counting.
 * The badge counts live in fields so the header, inflated once on the first bind of row 0, can
 * reapply them whenever it is bound. Header clicks zero a badge and open MessageCenter or Chat,
 * while session rows show the latest message, its time, an avatar and an unread marker.
 */
package com.brineto.gossip.adapter;

import android.os.Bundle;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brineto.gossip.R;
import com.brineto.gossip.face.FaceConversionUtil;
import com.brineto.gossip.fragment.Chat;
import com.brineto.gossip.fragment.MessageCenter;
import com.brineto.gossip.helper.TimeHelper;
import com.brineto.gossip.model.Message;
import com.brineto.gossip.model.Session;
import com.brineto.gossip.reuse.ReusingActivityHelper;
import com.brineto.gossip.utils.Analytics;
import com.brineto.gossip.utils.App;
import com.brineto.gossip.utils.ResUtil;
import com.brineto.gossip.utils.ViewUtil;

import java.util.Iterator;
import java.util.List;

public class SessionAdapter extends BaseAdapter {

  /**
   * The list is kept by reference; getKZMsgSession later removes the nid -1 entry from this same
   * list, so the caller sees that removal too.
   */
  public SessionAdapter(List<Session> sessions, LayoutInflater inflater) {
    this.sessions = sessions;
    this.inflater = inflater;
  }

  /**
   * The count is stored even before the header exists, so the first header bind in getView shows
   * it; a count of 0 or less hides the badge through invisibleView, which keeps its space.
   */
  public void setSecretaryMsgCount(int count) {
    secretaryMsgCount = count;
    if (headView != null) {
      View v = ViewUtil.setTextView(headView, R.id.secretary_msg_count, String.valueOf(count));
      if (count > 0) {
        ViewUtil.showView(v, false);
      } else {
        ViewUtil.invisibleView(v, false);
      }
    }
  }

  /**
   * Same pattern for the message-center badge: size 3 shows "3", while size 0 still writes "0" but
   * hides it.
   */
  public void updateUrSize(int size) {
    urSize = size;
    if (headView != null) {
      if (size > 0) {
        ViewUtil.showView(ViewUtil.setTextView(headView, R.id.message_center_count,
            String.valueOf(size)), false);
      } else {
        ViewUtil.invisibleView(ViewUtil.setTextView(headView, R.id.message_center_count,
            String.valueOf(size)), false);
      }
    }
  }

  /**
   * Keeps the caller's list by reference. The cached nid -1 session is dropped, so the header takes
   * the one in the new data.
   */
  public void swapData(List<Session> newData) {
    sessions = newData;
    session = null;
    this.notifyDataSetChanged();
  }

  @Override public int getCount() {
    // With no list only the header row exists; otherwise the rows are the list entries plus one
    // header.
    return sessions == null ? 1 : getNotNullCount();
  }

  private int getNotNullCount() {
    // Any nid -1 session is pulled out of the list first, so it is not counted both as the header
    // and as a row.
    getKZMsgSession();
    return sessions.size() + 1;
  }

  @Override public Object getItem(int position) {
    // Position 0 is the header session, which may be null; position p above 0 reads list index p -
    // 1, so position 1 is index 0.
    return position == 0 ? getKZMsgSession()
        : sessions == null ? null : sessions.get(position - 1);
  }

  @Override public long getItemId(int position) {
    return 0;
  }

  @Override public int getItemViewType(int position) {
    return position == 0 ? 0 : 1;
  }

  @Override public int getViewTypeCount() {
    return 3;
  }

  @Override public View getView(final int position, View convertView, ViewGroup parent) {
    View view;
    if (getItemViewType(position) == 2) {
      view = convertView == null ? inflater.inflate(R.layout.list_padding, parent, false)
          : convertView;
    } else {
      if (position == 0) {
        // The header is inflated once and reused for every bind of row 0, and convertView is
        // ignored for it.
        if (headView == null) {
          headView = inflater.inflate(R.layout.system_message_item, parent, false);
        }

        // Reapplies the stored counts, which may have been set before headView existed.
        updateUrSize(this.urSize);
        setSecretaryMsgCount(this.secretaryMsgCount);

        ViewUtil.setChildOnClickListener(headView,
            new int[] { R.id.message_center, R.id.kezhuo_secretary_message },
            new View.OnClickListener() {

              @Override public void onClick(View v) {
                switch (v.getId()) {
                  case R.id.message_center: {
                    // Zeroing the badge before navigating clears it both in the field and on
                    // screen.
                    updateUrSize(0);
                    Analytics.onEvent(inflater.getContext(), "mes_click_message_center");
                    inflater.getContext().startActivity(
                        ReusingActivityHelper.builder(inflater.getContext())
                            .setFragment(MessageCenter.class, null)
                            .build());
                  }
                  break;
                  case R.id.kezhuo_secretary_message: {
                    setSecretaryMsgCount(0);
                    Analytics.onEvent(inflater.getContext(), "mes_click_secretary");
                    Bundle args = new Bundle();
                    // 下面sessionId是根据是否有对话来判断的，设定nid=-1来判断没有
                    if (getItem(0) != null) {
                      Session secretarySession = (Session)getItem(0);
                      args.putSerializable("session_id", secretarySession);
                    } else {
                      Session session = new Session();
                      session.nid = -1;
                      session.pmList = null;
                      session.cid = null;
                      args.putSerializable("session_id", session);
                    }
                    inflater.getContext().startActivity(
                        ReusingActivityHelper.builder(inflater.getContext())
                            .setFragment(Chat.class, args)
                            .build());
                    SessionAdapter.this.notifyDataSetChanged();
                  }
                  break;
                  default:
                    break;
                }
              }
            });

        view = headView;
      } else {
        if (convertView == null) {
          convertView = inflater.inflate(R.layout.session_item, parent, false);
        }
        // Position is at least 1 here, so getItem reads from the list and the cast expects a
        // Session.
        Session item = (Session)getItem(position);
        // A session without messages gets a blank row: no text or time, the default avatar and a
        // hidden new-message marker.
        if (item.pmList == null || item.pmList.isEmpty()) {
          ViewUtil.setTextView(convertView, R.id.text, null);
          ViewUtil.setTextView(convertView, R.id.time, null);
          ((ImageView)convertView.findViewById(R.id.avatar)).setImageResource(R.drawable.default_news_avatar);
          convertView.findViewById(R.id.new_message_notify).setVisibility(View.INVISIBLE);
        } else {
          Message message = item.getLatestMessage();
          if (message != null) {
            SpannableString expString =
                FaceConversionUtil.getInstace().getExpressionString(App.get(), message.content, 18
                );
            ViewUtil.setTextView(convertView, R.id.text, expString);
            TextView timeTextView =
                ViewUtil.setTextView(convertView, R.id.time,
                    TimeHelper.getReadableTime(message.time));
            // Today's messages get a green time, older ones gray.
            timeTextView.setTextColor(ResUtil.getColor(TimeHelper.isToday(message.time) ? R.color.green : R.color.text_gray));
            ImageView avatarImageView = (ImageView)convertView.findViewById(R.id.avatar);
            // Expiry is now plus 30 days: 1000L·60·60·24·30 = 2,592,000,000 ms, which is beyond
            // int range, so the long literal keeps the product from overflowing.
            ViewUtil.requestCacheImageWithExpiration(avatarImageView, item.getAvatar(message.alias),
                R.drawable.default_news_avatar, null, System.currentTimeMillis() + 1000L * 60 * 60 * 24 * 30);
          }
          View newMsgNotify = convertView.findViewById(R.id.new_message_notify);
          // The new-message marker is visible only while the latest message is unread.
          newMsgNotify.setVisibility(item.isLastMessageReaded() ? View.INVISIBLE : View.VISIBLE);
        }

        view = convertView;
      }
    }

    return view;
  }

  public int getUrSize() {
    return urSize;
  }

  public int getSecretaryMsgCount() {
    return secretaryMsgCount;
  }

  public void removeItem(int position) {
    // Takes adapter positions: 0 is the header and is ignored, positions 1 to size map to list
    // index position - 1, and anything else does nothing.
    if (sessions != null && position > 0 && position <= sessions.size()) {
      sessions.remove(position - 1);
      notifyDataSetChanged();
    }
  }

  public boolean isSessionEmpty() {
    // A null list counts as empty; once getKZMsgSession has cached the nid -1 session, that
    // session is no longer in the list and is not counted.
    return sessions == null ? true : sessions.isEmpty();
  }

  private List<Session> sessions;
  /**
   * Cached nid -1 session shown by the header; swapData resets it to null so the next lookup
   * rescans.
   */
  private Session session;
  private LayoutInflater inflater;
  /**
   * Created lazily in getView; both badge setters touch it only when it is non-null.
   */
  private View headView;
  private int urSize;
  private int secretaryMsgCount;

  /**
   * Returns the cached session when there is one; otherwise it scans for the first nid -1 entry,
   * caches it and removes it from the list, returning right after the removal so the iterator is
   * not advanced again. With no match it returns null, and the scan repeats on the next call.
   */
  public Session getKZMsgSession() {
    Session s;
    if (sessions != null && session == null) {
      Iterator<Session> it = sessions.iterator();
      while (it.hasNext()) {
        s = it.next();
        if (s.nid == -1) {
          session = s;
          sessions.remove(s);
          return s;
        }
      }
      return null;
    } else if (session != null) {
      return session;
    } else {
      return null;
    }
  }
}
