package com.brineto.gossip.consts;

/**
 * App-wide constants.
 */
public class Consts {

    /** Server base URL without a trailing slash; set by App.onCreate and by ServerUtil.showServerDialog. */
    public static String host;
}
