/*
 * Caches one row per item in system_message_info, keyed by nid, with its counts, content, owner
 * flag and delete marker. The beforeSave hook stamps the current user's phone and the save time
 * onto each record.
 */
package com.brineto.gossip.model;

import com.brineto.gossip.utils.UserUtil;

import se.emilsjolander.sprinkles.annotations.Column;
import se.emilsjolander.sprinkles.annotations.PrimaryKey;
import se.emilsjolander.sprinkles.annotations.Table;

@Table("system_message_info")
public class SystemMessageInfo extends BaseData {

    private static final long serialVersionUID = 4659323379017357289L;
    /**
     * Plain primary key, not auto-increment: the caller must set nid, and saving the same nid
     * again targets the same row.
     */
    @PrimaryKey
    @Column("nid")
    public long nid;

    /**
     * Column name "_delete" is the same string as ApiKeys.delete.
     */
    @Column("_delete")
    public int delete;

    @Column("owner")
    public boolean owner;

    @Column("reply_count")
    public int replyCount;

    @Column("like_count")
    public int likeCount;

    @Column("comment_count")
    public int commentCount;

    @Column("content")
    public String content;

    @Column("phone_number")
    public String phoneNumber;

    @Column("timestamp")
    public long timestamp;

    @Override
    protected void beforeSave() {
        super.beforeSave();
        // Both fields are set here on every save, so values a caller assigns to phoneNumber or
        // timestamp do not survive the save.
        phoneNumber = UserUtil.getUserPhone();
        timestamp = System.currentTimeMillis();
    }

}
