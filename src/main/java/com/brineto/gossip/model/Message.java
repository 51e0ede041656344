package com.brineto.gossip.model;

import se.emilsjolander.sprinkles.annotations.AutoIncrementPrimaryKey;
import se.emilsjolander.sprinkles.annotations.Column;
import se.emilsjolander.sprinkles.annotations.Table;

/**
 * One private message of a Session (linked by cid). PushDataParser.Data extends it, so no field
 * here may share a name with the fields declared there.
 */
@Table("message")
public class Message extends BaseData {

    private static final long serialVersionUID = -4307460766915307128L;

    /**
     * Local key; 0 until the message is first saved.
     */
    @AutoIncrementPrimaryKey
    @Column("id")
    long id;

    @Column("cid")
    public String cid;

    /**
     * The sender's alias within the session, compared with Session.currentUser.
     */
    @Column("alias")
    public int alias;

    @Column("content")
    public String content;

    @Column("time")
    public long time;
}
