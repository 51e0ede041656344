package com.brineto.gossip.comparator;

import com.brineto.gossip.model.College;

import java.util.Comparator;

/**
 * Orders hot colleges as they were saved, i.e. in the server's order, whether they were just
 * fetched or read back from the cache.
 */
public class CollegeComparator implements Comparator<College> {

    @Override
    public int compare(College lhs, College rhs) {
        return Long.compare(lhs.getTimestamp(), rhs.getTimestamp());
    }
}
