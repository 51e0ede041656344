package com.brineto.gossip.model;

import se.emilsjolander.sprinkles.annotations.Column;
import se.emilsjolander.sprinkles.annotations.PrimaryKey;
import se.emilsjolander.sprinkles.annotations.Table;

/**
 * A hot college, cached locally for Discover. Not the same class as CollegeHelper.College, but
 * parsed from the same JSON keys.
 */
@Table("college")
public class College extends BaseData {

    private static final long serialVersionUID = -8853062744389130402L;

    private static long lastTimestamp;

    @PrimaryKey
    @Column("college_id")
    public long collegeId;

    @Column("college_name")
    public String collegeName;

    @Column("img")
    public String img;

    @Column("timestamp")
    public long timestamp;

    /**
     * Every save stamps the local time in ms, kept strictly increasing so that sorting by
     * timestamp gives back the order in which a list was saved (the server's order).
     */
    @Override
    protected void beforeSave() {
        super.beforeSave();
        synchronized (College.class) {
            lastTimestamp = Math.max(System.currentTimeMillis(), lastTimestamp + 1);
            timestamp = lastTimestamp;
        }
    }

    public long getTimestamp() {
        return timestamp;
    }

    public long getCollegeId() {
        return collegeId;
    }

    public String getCollegeName() {
        return collegeName;
    }

    public String getImg() {
        return img;
    }
}
