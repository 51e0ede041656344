/*
 * Stores one notification per row in the sys_message table for the current user, with its kind,
 * read flag, text and the item and floor it refers to. Instances sort newest first through
 * compareTo. Each save runs the beforeSave hook, which replaces phoneNumber with the logged-in
 * user's phone.
 */
package com.brineto.gossip.model;

import com.brineto.gossip.utils.UserUtil;

import se.emilsjolander.sprinkles.annotations.AutoIncrementPrimaryKey;
import se.emilsjolander.sprinkles.annotations.Column;
import se.emilsjolander.sprinkles.annotations.Table;

@Table("sys_message")
public class SysMessage extends BaseData implements Comparable<SysMessage> {

    /**
     * Named integer codes for the type column; nothing in this class reads type, so callers decide
     * which code a row carries.
     */
    public static interface MessageType {
        int system_broadcast = 0;
        int system_message = 1;
        int reply_comment = 2;
        int comment_feed = 3;
        int up_me = 4;
    }

    private static final long serialVersionUID = -1403391494754175390L;

    /**
     * The database assigns this key on insert through the Sprinkles auto-increment annotation, so
     * callers leave it unset.
     */
    @AutoIncrementPrimaryKey
    @Column("id")
    private long id;

    @Column("type")
    public int type;

    @Column("readed")
    public boolean readed;

    @Column("timestamp")
    public long timestamp;

    @Column("phone_number")
    public String phoneNumber;

    @Column("msg")
    public String msg;

    @Column("contnet")
    public String content;

    @Column("nid")
    public long nid;

    @Column("resoruce")
    public String resource;

    @Column("floor")
    public int floor;

    // Newest first
    @Override
    public int compareTo(SysMessage another) {
        // A later timestamp gives a positive difference and returns -1, so the newer item sorts
        // first: for timestamps 200 and 100, subTime is 100 and the 200 message goes ahead; equal
        // times return 0 and keep no set order.
        long subTime = timestamp - another.timestamp;
        if (subTime > 0)
            return -1;
        else if (subTime < 0)
            return 1;
        else
            return 0;
    }

    @Override
    protected void beforeSave() {
        super.beforeSave();
        // Runs after the parent hook, so any phoneNumber the caller set is overwritten and the row
        // is tied to the current user.
        phoneNumber = UserUtil.getUserPhone();
    }

}
