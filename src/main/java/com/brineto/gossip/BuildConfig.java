package com.brineto.gossip;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
