package com.brineto.gossip.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A post of a feed, as the server sends it (times in ms). Besides normal posts (ns 2) the feeds
 * carry cards: ns 3 topic (title, tid, tagName), 4 unlock, 5 activity (title, lp, buttons) and
 * 6 feed entrance (scope, times).
 */
public class News extends BaseData {

    private static final long serialVersionUID = -2471504930263655126L;

    private long nid;
    private long time;
    /** Time of the last reply. */
    private long rt;
    private int ns;
    private String from;
    private String content;
    /** Null for a text-only post. */
    private String img;
    private String thumbnail;
    private String newsAvatar;
    /** Avatar of the author as the receiver of a private message. */
    private String avatar;
    /** ARGB background; 0 or 0xfffefefe means none. */
    private int bg;
    private boolean top;
    private int it;
    /** Above 0 when the current user may delete the post. */
    private int jt;
    private int commentCount;
    private int likeCount;
    private boolean like;
    private long topicId;
    private List<Tag> tags;
    private ArrayList<Comment> comments;
    /** Comment index the danmu resumes from (client only). */
    private int startDanmuIndex;

    public String title;
    /** Landing URL of an activity card. */
    public String lp;
    public String tagName;
    /** Tag id of a topic card. */
    public long tid;
    /** Scope of the feed an entrance card belongs to (0 own college, 1 city, 2 all). */
    public Integer scope;
    public List<Integer> times;
    public List<Btn> buttons;
    /** hashCode of the fragment that last bound the post (client only). */
    public int fragmentId;

    /**
     * A button of an activity card.
     */
    public static class Btn implements Serializable {
        private static final long serialVersionUID = 3385071187553364120L;
        public String text;
    }

    /**
     * The tags of one group (type 0 school, 1 friend, 2 topic, 3 place).
     */
    public static class Tag implements Serializable {
        private static final long serialVersionUID = -5092402236330758113L;
        private int type;
        private List<TagData> data;

        public int getType() {
            return type;
        }

        public List<TagData> getData() {
            return data;
        }
    }

    /**
     * One tag: a negative id means no college, ids above 1000000 are college*1000+department.
     */
    public static class TagData implements Serializable {
        private static final long serialVersionUID = 6530712864519020870L;
        private String name;
        private long tagid;
        private String other;

        public String getName() {
            return name;
        }

        public long getTagid() {
            return tagid;
        }

        public String getOther() {
            return other;
        }
    }

    public boolean haveImage() {
        return img != null && img.length() > 0;
    }

    public long getNid() {
        return nid;
    }

    public long getTime() {
        return time;
    }

    public long getRt() {
        return rt;
    }

    public int getNs() {
        return ns;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getContent() {
        return content;
    }

    public String getImg() {
        return img;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public String getNewsAvatar() {
        return newsAvatar;
    }

    public String getAvatar() {
        return avatar;
    }

    public int getBg() {
        return bg;
    }

    public boolean isTop() {
        return top;
    }

    public int getIt() {
        return it;
    }

    public int getJt() {
        return jt;
    }

    public int getCommentCount() {
        return commentCount;
    }

    public void setCommentCount(int commentCount) {
        this.commentCount = commentCount;
    }

    public int getLikeCount() {
        return likeCount;
    }

    public void setLikeCount(int likeCount) {
        this.likeCount = likeCount;
    }

    public boolean isLike() {
        return like;
    }

    public void setLike(boolean like) {
        this.like = like;
    }

    public long getTopicId() {
        return topicId;
    }

    public List<Tag> getTags() {
        return tags;
    }

    public ArrayList<Comment> getComments() {
        return comments;
    }

    public void setComments(ArrayList<Comment> comments) {
        this.comments = comments;
    }

    public int getStartDanmuIndex() {
        return startDanmuIndex;
    }

    public void setStartDanmuIndex(int startDanmuIndex) {
        this.startDanmuIndex = startDanmuIndex;
    }
}
