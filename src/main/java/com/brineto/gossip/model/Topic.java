/*
 * Holds a topic row in the topic table: its id, text, avatar, follow count, selection flag,
 * display index and background value. Callers set fields through plain getters and setters. Saving
 * runs beforeSave, which resets timestamp to the current time, so timestamp records the last local
 * save while time holds whatever the caller assigns.
 */
package com.brineto.gossip.model;

import se.emilsjolander.sprinkles.annotations.Column;
import se.emilsjolander.sprinkles.annotations.PrimaryKey;
import se.emilsjolander.sprinkles.annotations.Table;

@Table("topic")
public class Topic extends BaseData {

    private static final long serialVersionUID = 3668812019733505060L;

    /**
     * The key comes from the caller, not the database; two Topic objects with the same topicId
     * refer to one row.
     */
    @PrimaryKey
    @Column("topic_id")
    public long topicId;

    @Column("content")
    public String content;

    @Column("news_avatar")
    public String newsAvatar;

    @Column("time")
    public long time;

    @Column("is_selected")
    public boolean isSelected;

    @Column("follow_count")
    public int followCount;

    /**
     * The column is named "_index" while the field and its accessors use index.
     */
    @Column("_index")
    public int index;

    @Column("bg")
    public int bg;

    /**
     * Written only by beforeSave; there is no setter, so the value is the wall-clock milliseconds
     * of the most recent save.
     */
    @Column("timestamp")
    public long timestamp;

    @Override
    protected void beforeSave() {
        super.beforeSave();
        // Set after the parent hook so each save refreshes the stored time.
        timestamp = System.currentTimeMillis();
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getBg() {
        return bg;
    }

    public void setBg(int bg) {
        this.bg = bg;
    }

    public int getFollowCount() {
        return followCount;
    }

    public void setFollowCount(int followCount) {
        this.followCount = followCount;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }

    public long getTopicId() {
        return topicId;
    }

    public void setTopicId(long topicId) {
        this.topicId = topicId;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getNewsAvatar() {
        return newsAvatar;
    }

    public void setNewsAvatar(String newsAvatar) {
        this.newsAvatar = newsAvatar;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
