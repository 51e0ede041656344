package com.brineto.gossip.model;

/**
 * A province, for browsing its colleges.
 */
public class Province {

    private long pid;
    private String pname;

    public long getPid() {
        return pid;
    }

    public String getPname() {
        return pname;
    }
}
