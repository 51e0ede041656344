package com.brineto.gossip.utils;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * List helpers.
 */
public class ListUtils {

    /** A new list without repeated elements (by equals), each kept at its first position. */
    public static <T> List<T> removeDuplicateWithOrder(List<T> list) {
        return new ArrayList<T>(new LinkedHashSet<T>(list));
    }
}
