package com.brineto.gossip.model;

import android.text.TextUtils;

import com.brineto.gossip.helper.GsonHelper;
import com.brineto.gossip.utils.UserUtil;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import se.emilsjolander.sprinkles.Query;
import se.emilsjolander.sprinkles.Sprinkles;
import se.emilsjolander.sprinkles.annotations.Column;
import se.emilsjolander.sprinkles.annotations.PrimaryKey;
import se.emilsjolander.sprinkles.annotations.Table;

/**
 * A private-message conversation (nid is the post it started from; -1 is the secretary). Stored
 * per user; its messages are stored as Message rows with the same cid. Passed whole in Bundles
 * under "session_id".
 */
@Table("session")
public class Session extends BaseData {

    private static final long serialVersionUID = -1722689059689264310L;

    @PrimaryKey
    @Column("cid")
    public String cid;

    @Column("nid")
    public long nid;

    @Column("to_floor")
    public int toFloor;

    /**
     * The alias of the current user in this session; messages with another alias are received.
     */
    @Column("current_user")
    public int currentUser;

    /**
     * Avatar of the current user in this session.
     */
    @Column("from_avatar")
    public String fromAvatar;

    /**
     * Avatar of the other participant.
     */
    @Column("to_avatar")
    public String toAvatar;

    @Column("phone_number")
    public String phoneNumber;

    /**
     * Time of the newest message the user has seen (local only).
     */
    @Column("read_time")
    long readTime;

    public List<Message> pmList;

    /**
     * Sessions of the current user, most recent conversation first, each with its messages.
     */
    public static List<Session> loadFromDatabase() {
        List<Session> sessions = Query.many(Session.class, "SELECT * FROM " + Sprinkles.table(Session.class)
                + " s WHERE phone_number IS ? ORDER BY (SELECT MAX(time) FROM " + Sprinkles.table(Message.class)
                + " m WHERE m.cid = s.cid) DESC", UserUtil.getUserPhone());
        for (Session s : sessions) {
            s.loadMessages();
        }
        return sessions;
    }

    /**
     * The stored session with this cid and its messages, or null.
     */
    public static Session loadFromDatabase(String cid) {
        Session s = Query.one(Session.class, "SELECT * FROM " + Sprinkles.table(Session.class) + " WHERE cid = ?", cid);
        if (s != null) {
            s.loadMessages();
        }
        return s;
    }

    /**
     * Sessions of the server's list (never null). What the user has read is kept from the stored
     * copies.
     */
    public static List<Session> parseList(JsonElement data) {
        List<Session> sessions = GsonHelper.fromJson(data, new TypeToken<List<Session>>() {
        }.getType());
        if (sessions == null) {
            return new ArrayList<Session>();
        }
        for (Session s : sessions) {
            Session stored = Query.one(Session.class, "SELECT * FROM " + Sprinkles.table(Session.class)
                    + " WHERE cid = ?", s.cid);
            if (stored != null) {
                s.readTime = stored.readTime;
            }
        }
        return sessions;
    }

    private void loadMessages() {
        pmList = Query.many(Message.class, "SELECT * FROM " + Sprinkles.table(Message.class)
                + " WHERE cid = ? ORDER BY time, id", cid);
    }

    public void appendMessage(Message m) {
        if (pmList == null) {
            pmList = new ArrayList<Message>();
        }
        pmList.add(m);
    }

    /**
     * The newest message, or null when there is none.
     */
    public Message getLatestMessage() {
        Message latest = null;
        if (pmList != null) {
            for (Message m : pmList) {
                if (latest == null || m.time >= latest.time) {
                    latest = m;
                }
            }
        }
        return latest;
    }

    /**
     * True when there is no message, the newest one was sent by the user, or it has been seen.
     */
    public boolean isLastMessageReaded() {
        Message latest = getLatestMessage();
        return latest == null || latest.alias == currentUser || latest.time <= readTime;
    }

    /**
     * Marks the session as read up to its newest message, updating only the stored row.
     */
    public void justUpdateSession() {
        Message latest = getLatestMessage();
        if (latest != null) {
            readTime = latest.time;
        }
        Sprinkles.exec("UPDATE " + Sprinkles.table(Session.class) + " SET read_time = ? WHERE cid = ?", readTime, cid);
    }

    /**
     * Avatar of the participant with this alias.
     */
    public String getAvatar(int alias) {
        return alias == currentUser ? fromAvatar : toAvatar;
    }

    /**
     * Only a session the server has created (it has a cid) is stored.
     */
    @Override
    public boolean isValid() {
        return !TextUtils.isEmpty(cid);
    }

    @Override
    protected void beforeSave() {
        super.beforeSave();
        phoneNumber = UserUtil.getUserPhone();
    }

    /**
     * Stores the messages of pmList that are not stored yet.
     */
    @Override
    protected void afterSave() {
        super.afterSave();
        if (pmList == null) {
            return;
        }
        for (Message m : pmList) {
            m.cid = cid;
            if (m.id == 0) {
                Message stored = Query.one(Message.class, "SELECT * FROM " + Sprinkles.table(Message.class)
                        + " WHERE cid = ? AND alias = ? AND time = ? AND content IS ?", cid, m.alias, m.time, m.content);
                if (stored == null) {
                    m.save();
                } else {
                    m.id = stored.id;
                }
            }
        }
    }

    @Override
    protected void afterDelete() {
        super.afterDelete();
        Sprinkles.exec("DELETE FROM " + Sprinkles.table(Message.class) + " WHERE cid = ?", cid);
    }
}
