/*
 * Holds a tag's name (tn), id (tid) and the header data of its page. Only tn has a setter, so the
 * other fields keep their defaults unless something outside this class fills them.
 */
package com.brineto.gossip.model;

/**
 * A tag (college, department, topic, place...) with the header data of its page.
 */
public class TagInfo extends BaseData {

    /**
     * A fixed serialVersionUID keeps serialized copies readable after compatible field changes.
     */
    private static final long serialVersionUID = -7300745474519207658L;

    private String tn;
    private long tid;
    private int type;
    private String avatar;
    private String img;
    private String intro;
    /** Follower count. */
    private int fc;
    private String subTn;
    private String subIntro;
    private String subImg;
    private String other;

    public TagInfo() {
    }

    /**
     * Builds a minimal tag from only its name and id. type and fc stay 0, and the image, intro,
     * sub and other fields stay null.
     */
    public TagInfo(String tn, long tid) {
        this.tn = tn;
        this.tid = tid;
    }

    public String getTn() {
        return tn;
    }

    public void setTn(String tn) {
        this.tn = tn;
    }

    public long getTid() {
        return tid;
    }

    public int getType() {
        return type;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getImg() {
        return img;
    }

    public String getIntro() {
        return intro;
    }

    public int getFc() {
        return fc;
    }

    public String getSubTn() {
        return subTn;
    }

    public String getSubIntro() {
        return subIntro;
    }

    public String getSubImg() {
        return subImg;
    }

    public String getOther() {
        return other;
    }
}
