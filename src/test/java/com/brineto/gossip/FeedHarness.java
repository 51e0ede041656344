package com.brineto.gossip;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.brineto.gossip.adapter.DetailAdapter;
import com.brineto.gossip.fragment.BaseFeedsFragment;
import com.brineto.gossip.model.Comment;
import com.brineto.gossip.model.News;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

/** Steps shared by the feed, post and comment tests. */
public abstract class FeedHarness extends AppHarness {

    static final String ME = "13800000001", OTHER = "13800000002", THIRD = "13800000003";

    /** The Latest (0) or Hot (1) list of the home tab's FeedPage. */
    ListView feed(Activity main, int page) {
        return ((BaseFeedsFragment) ((FragmentActivity) main).getSupportFragmentManager().findFragmentByTag("main_page_0")
                .getChildFragmentManager().getFragments().get(page)).getListView();
    }

    /**
     * Waits for the Latest list's first load, then taps the home tab again, which reloads it, and
     * waits for the reloaded posts (new objects) to be in the list.
     */
    ListView reloadLatest(Activity main) {
        ListView lv = feed(main, 0);
        View loading = ((View) lv.getParent()).findViewById(R.id.loading);
        waitFor(() -> loading.getVisibility() != View.VISIBLE && lv.getAdapter() != null);
        ListAdapter a = ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter();
        Object first = a.getCount() > 1 ? a.getItem(0) : null;
        click(main.getWindow().getDecorView(), R.id.main);
        waitFor(() -> a.getCount() > 1 && a.getItem(0) != first);
        return lv;
    }

    /** The post texts a feed list holds, in order (null for a row that is not a post). */
    List<String> contents(ListView lv) {
        List<String> l = new ArrayList<>();
        ListAdapter a = ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter();
        for (int i = 0; i < a.getCount() - 1; i++) {
            News n = (News) a.getItem(i);
            l.add(n.getNs() == 2 ? n.getContent() : null);
        }
        return l;
    }

    /** The comments a FeedDetail or AllComment list holds, as "floor:text". */
    List<String> comments(ListView lv) {
        List<String> l = new ArrayList<>();
        ListAdapter a = ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter();
        for (int i = 1; i <= a.getCount() - (a instanceof DetailAdapter ? 1 : 0); i++) {
            Comment c = (Comment) a.getItem(i);
            l.add(c.getFloor() + ":" + c.getContent());
        }
        return l;
    }

    /** Scrolls the list to list position p (its header is 0) and returns that row. */
    View row(ListView lv, int p) {
        lv.setSelection(p);
        waitFor(() -> true);
        return lv.getChildAt(p - lv.getFirstVisiblePosition());
    }

    void tap(ListView lv, int p) {
        lv.performItemClick(row(lv, p), p, p);
        waitFor(() -> true);
    }

    void longPress(ListView lv, int p) {
        lv.getOnItemLongClickListener().onItemLongClick(lv, row(lv, p), p, p);
        waitFor(() -> true);
    }

    /** Messages tab, message centre, the first notice: returns the FeedDetail screen it opens. */
    Activity openNotice(Activity main) {
        click(main.getWindow().getDecorView(), R.id.message);
        waitFor(() -> main.findViewById(R.id.message_center) != null);
        click(main.getWindow().getDecorView(), R.id.message_center);
        Activity mc = next(main);
        ListView list = mc.findViewById(R.id.list);
        waitFor(() -> list.getAdapter() != null && list.getCount() > 2);
        list.performItemClick(list.getChildAt(2), 2, 2);
        return next(mc);
    }

    /** Another user's (or my own) call to the server, as "code" and "data". */
    JsonObject call(String phone, String path, Object... kv) {
        String[] s = new String[kv.length];
        for (int i = 0; i < kv.length; i++) s[i] = String.valueOf(kv[i]);
        return JsonParser.parseString(server.callAs(phone, path, s)).getAsJsonObject();
    }

    int code(String phone, String path, Object... kv) {
        return call(phone, path, kv).get("code").getAsInt();
    }

    long post(String phone, String content) {
        return call(phone, "/news/add/v2", "content", content, "ctype", 0, "bg", 0).getAsJsonObject("data").get("nid").getAsLong();
    }

    int comment(String phone, long nid, int reply, String text) {
        return call(phone, "/comment/add", "nid", nid, "content", text, "reply", reply, "position", "0.50,0.50", "type", 1)
                .getAsJsonObject("data").get("floor").getAsInt();
    }

    /** The post as the server shows it to that user. */
    JsonObject serverPost(String phone, long nid) {
        return call(phone, "/news/view/v2", "nid", nid, "from", 0).getAsJsonObject("data");
    }

    /** The post's comments as the server keeps them: "floor:rFloor:content". */
    List<String> serverComments(long nid) {
        List<String> l = new ArrayList<>();
        for (JsonElement e : call(OTHER, "/comment/list/v2", "nid", nid, "start", 0, "len", 1000).getAsJsonObject("data").getAsJsonArray("comments")) {
            JsonObject c = e.getAsJsonObject();
            l.add(c.get("floor").getAsInt() + ":" + c.get("rFloor").getAsInt() + ":" + c.get("content").getAsString());
        }
        return l;
    }
}
