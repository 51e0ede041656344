package com.brineto.gossip.model;

/**
 * How NewsHelper.fillNewItem renders a post: as a feed row or as the header of its detail page.
 */
public enum NewsDisplayType {
    DETAIL, LIST
}
