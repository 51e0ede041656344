package com.brineto.gossip.model;

import com.brineto.gossip.helper.CollegeHelper;

import java.util.List;

/**
 * Colleges suggested for a typed keyword; keyword echoes the query the result belongs to.
 */
public class SuggestResult {

    public String keyword;
    public List<CollegeHelper.College> result;
}
