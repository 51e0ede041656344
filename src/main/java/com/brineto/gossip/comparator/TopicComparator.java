package com.brineto.gossip.comparator;

import com.brineto.gossip.model.Topic;

import java.util.Comparator;

/**
 * Orders hot topics by their index (which also picks the background of each Discover slot).
 */
public class TopicComparator implements Comparator<Topic> {

    @Override
    public int compare(Topic lhs, Topic rhs) {
        return Integer.compare(lhs.getIndex(), rhs.getIndex());
    }
}
