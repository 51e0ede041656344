package com.brineto.gossip.helper;

/**
 * Remembers which main page is showing: 1 SchoolFeedFragment, 2 NewsFeeds, 3 HotFeeds, 4 Discover,
 * 5 MessageList, 6 Settings, 7 FeedPage, 100 when a fragment is paused.
 */
public class CurrentPageHelper {

    private static CurrentPageHelper instance;

    private volatile int currentPage = 100;

    public static synchronized CurrentPageHelper getInstance() {
        if (instance == null) {
            instance = new CurrentPageHelper();
        }
        return instance;
    }

    public void setCurrentPage(int page) {
        currentPage = page;
    }

    public int getCurrentPage() {
        return currentPage;
    }
}
