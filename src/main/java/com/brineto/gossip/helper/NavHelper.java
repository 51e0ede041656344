package com.brineto.gossip.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.brineto.gossip.fragment.BaseFragment;
import com.brineto.gossip.fragment.FeedDetail;
import com.brineto.gossip.fragment.WebFragment;
import com.brineto.gossip.reuse.ReusingActivityHelper;

/**
 * Opens the screens that several places link to: a web page and a post's detail.
 */
public class NavHelper {

    /**
     * Shows url in WebFragment under the given title.
     */
    public static void openWeb(Context context, String title, String url) {
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("url", url);
        Intent intent = ReusingActivityHelper.builder(context).setFragment(WebFragment.class, args).build();
        // Started from a non-activity context the page needs a task of its own.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Opens the post nid in FeedDetail; floor is the comment floor the link points at.
     */
    public static void openFeed(BaseFragment fragment, long nid, int floor, int from) {
        Bundle args = new Bundle();
        args.putLong("nid", nid);
        args.putInt("floor", floor);
        args.putInt("from", from);
        fragment.startActivity(ReusingActivityHelper.builder(fragment).setFragment(FeedDetail.class, args).build());
    }
}
