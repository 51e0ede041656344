package com.brineto.gossip.model;

/**
 * A comment ("floor") of a post. Two comments are equal when they have the same floor.
 */
public class Comment extends BaseData {

    private static final long serialVersionUID = 1894003520914512946L;

    private int floor;
    /** Floor this comment replies to; 0 for none. */
    private int rFloor;
    private String content;
    private String avatar;
    /** The commenter is the author of the post. */
    private boolean author;
    private int it;
    /** Above 0 when the current user may delete the comment. */
    private int jt;
    /** Where the comment was placed on the post's image, "x,y" as fractions. */
    private String position;

    public int getFloor() {
        return floor;
    }

    public int getrFloor() {
        return rFloor;
    }

    public String getContent() {
        return content;
    }

    public String getAvatar() {
        return avatar;
    }

    public boolean isAuthor() {
        return author;
    }

    public int getIt() {
        return it;
    }

    public int getJt() {
        return jt;
    }

    public String getPosition() {
        return position;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Comment && ((Comment) o).floor == floor;
    }

    @Override
    public int hashCode() {
        return floor;
    }
}
