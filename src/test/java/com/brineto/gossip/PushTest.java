/*
 * Robolectric tests cover push handling: notification text and grouping, what tapping each push
 * type opens, when pushes are ignored, and pushes that go into an open chat instead of a
 * notification. push(json) delivers a message built by json(type, data), and notifications are
 * read from the shadow NotificationManager by an id equal to the push type. tap() fires one
 * notification and forwards any intent aimed at the main activity through onNewIntent. Other tests
 * check that the stored location travels with college matching and new posts, and that the app's
 * guides, full-screen or overlay, appear only once.
 */
package com.brineto.gossip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.location.LocationClient;
import com.brineto.gossip.model.Message;
import com.brineto.gossip.ui.Guide;
import com.brineto.gossip.utils.EncryptUtil;
import com.brineto.gossip.utils.UserUtil;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowInstrumentation;

/** Push binding, notifications and their taps; location as request context; one-time guides. */
public class PushTest extends AppHarness {

    private static final String PHONE = "13800000002";

    private NotificationManager nm() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** The text of the notification shown for a push type, or null. */
    private String notified(int type) {
        // Notifications are posted with the push type as their id, so each type holds at most one.
        Notification n = shadowOf(nm()).getNotification(type);
        return n == null ? null : shadowOf(n).getContentText().toString();
    }

    /** Taps the notification of the type; the host hands MainActivity (single top) what the tap starts. */
    private void tap(Activity main, int type) throws Exception {
        shadowOf(main).clearNextStartedActivities();
        // Fires the notification's PendingIntent as a user tap would.
        shadowOf(nm()).getNotification(type).contentIntent.send();
        waitFor(() -> true);
        Intent toMain = shadowOf(main).getNextStartedActivity();
        if (toMain != null) {
            assertEquals(main.getClass().getName(), toMain.getComponent().getClassName());
            // The main activity is already running, so its new intent is delivered through
            // onNewIntent rather than a fresh launch, matching single-top delivery.
            ShadowInstrumentation.getInstrumentation().callActivityOnNewIntent(main, toMain);
            waitFor(() -> true);
        }
    }

    private static String json(int type, String data) {
        // json(1, "\"nid\":5") gives {"type":1,"title":"校园八卦","msg":"push 1","data":{"nid":5}},
        // with the type always first, which typeOf depends on.
        return "{\"type\":" + type + ",\"title\":\"校园八卦\",\"msg\":\"push " + type + "\",\"data\":{" + data + "}}";
    }

    @Test
    public void pushBindsNotifiesOncePerTypeAndOpensWhatItNames() throws Exception {
        Activity main = loginAs(PHONE, "secret1", UserUtil.NORMAL_USER);
        String pid = app.getSharedPreferences("baidu_push_stub", Context.MODE_PRIVATE).getString("user_id", null);
        String channel = app.getSharedPreferences("baidu_push_stub", Context.MODE_PRIVATE).getString("channel_id", null);
        // Binding is done once the server holds the push stub's user_id and channel_id, joined by
        // a comma.
        waitFor(() -> (pid + "," + channel).equals(server.pushBind(PHONE)));
        push(json(1, "\"nid\":5"));
        push(json(1, "\"nid\":5"));
        push(json(1, "\"nid\":9"));
        push(json(2, "\"nid\":9"));
        // Four pushes give two notifications, one per type. The repeated nid 5 and the new nid 9
        // merge into one type-1 summary of 2 boards and 3 comments.
        assertEquals(2, shadowOf(nm()).size());
        assertEquals("你在2块涂鸦版上收到了3条评论", notified(1));
        assertEquals("你在涂鸦版上收到了1条回复", notified(2));
        tap(main, 1);
        // Tapping the type-1 notification makes the main activity open MessageCenter.
        assertEquals("MessageCenter", pageName(shadowOf(main).getNextStartedActivity()));
    }

    @Test
    public void eachPushTypeOpensItsPage() throws Exception {
        Activity main = loginAs(PHONE, "secret1", UserUtil.NORMAL_USER);
        String[] pushes = {json(0, "\"nid\":7,\"floor\":2"), json(2, "\"nid\":7"), json(6, ""),
                json(7, "\"tid\":3,\"tType\":2"), json(8, "\"lp\":\"http://www.appsite.example/a.html\",\"at\":\"act\""),
                json(11, "\"verified\":2"), json(11, "\"verified\":3")};
        // pages[i] names the page pushes[i] must open; the two type 11 pushes differ only in
        // verified.
        String[] pages = {"FeedDetail", "MessageCenter", "FeedDetail", "TagDetail", "WebFragment", "Profile", "CheckIdentity"};
        for (int i = 0; i < pushes.length; i++) {
            push(pushes[i]);
            tap(main, typeOf(pushes[i]));
            // Peeked rather than taken, so next(main) can still start the web page when i is 4.
            Intent opened = shadowOf(main).peekNextStartedActivity();
            assertEquals(pushes[i], pages[i], pageName(opened));
            if (i == 0) {
                // The feed detail page gets the post id in its reusing_arguments bundle.
                assertEquals(7, opened.getBundleExtra("reusing_arguments").getLong("nid"));
            }
            if (i == 4) {
                Activity web = next(main);
                assertEquals("act", ((TextView) root(web).findViewById(R.id.title)).getText().toString());
                assertEquals("http://www.appsite.example/a.html", shadowOf((android.webkit.WebView) root(web)
                        .findViewById(R.id.web)).getLastLoadedUrl());
            }
        }
        // Tabs: 3 conversation and 10 ban open the message tab, 4 the home tab, 5 its hot page.
        int[][] tabs = {{3, R.id.message}, {4, R.id.main}, {10, R.id.message}, {5, R.id.main}};
        for (int[] t : tabs) {
            // Switching to the mine tab first means the tab selected after the tap comes from the
            // push.
            click(root(main), R.id.my);
            push(json(t[0], "\"cid\":\"pm-x\",\"content\":\"hi\""));
            tap(main, t[0]);
            assertTrue("type " + t[0], root(main).findViewById(t[1]).isSelected());
        }
        // After the last tap, type 5, the pager must move to item 1.
        waitFor(() -> ((ViewPager) root(main).findViewById(R.id.viewpager)).getCurrentItem() == 1);
        // 9: update check.
        server.setLatestVersion(241, "2.4.1", new byte[10]);
        push(json(9, ""));
        tap(main, 9);
        waitFor(() -> dialog() != null && dialog().isShowing()
                && str(R.string.find_new_version).contentEquals(shadowOf(dialog()).getTitle()));
    }

    private static int typeOf(String json) {
        // The type starts at index 8, right after {"type": in json's output, and runs to the first
        // comma, giving 11 for a type 11 push.
        return Integer.parseInt(json.substring(8, json.indexOf(',')));
    }

    @Test
    public void pushRules() throws Exception {
        // Before anyone logs in, pushes show nothing.
        launch(com.brineto.gossip.ui.Launcher.class);
        // Pushed while only the launcher runs, before any login, so no notification appears.
        push(json(0, "\"nid\":7"));
        assertEquals(0, shadowOf(nm()).size());

        Activity main = loginAs(PHONE, "secret1", UserUtil.NORMAL_USER);
        // No post to open: nid 0 opens nothing.
        push(json(0, "\"nid\":0"));
        tap(main, 0);
        assertNull(shadowOf(main).getNextStartedActivity());
        // An activity with no page address closes.
        push(json(8, "\"at\":\"act\""));
        tap(main, 8);
        Activity web = next(main);
        assertTrue(web.isFinishing());
        // After logout a tap leads nowhere.
        push(json(2, "\"nid\":7"));
        click(root(main), R.id.my);
        click(root(main), R.id.logout);
        confirm();
        waitFor(() -> !com.brineto.gossip.utils.UserUtil.isLogin());
        // This push arrived before logout, and its tap after logout starts nothing.
        tap(main, 2);
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void privateMessageForTheOpenChatGoesStraightIntoIt() throws Exception {
        String other = "13800000003";
        server.createUser(other, EncryptUtil.md5("secret2"), UserUtil.NORMAL_USER, 1001);
        Activity main = loginAs(PHONE, "secret1", UserUtil.NORMAL_USER);
        String nid = server.callAs(PHONE, "/news/add/v2", "content", "my post", "ctype", "0", "bg", "0")
                .replaceAll(".*\"nid\":(\\d+).*", "$1");
        String cid = server.callAs(other, "/pm/init", "nid", nid, "toFloor", "0")
                .replaceAll(".*\"cid\":\"([^\"]+)\".*", "$1");
        server.callAs(other, "/pm/send", "cid", cid, "content", "hello");
        click(root(main), R.id.message);
        ListView sessions = root(main).findViewById(R.id.refreshable_view);
        // The session list must have loaded before position 2 is clicked.
        waitFor(() -> sessions.getAdapter() != null && sessions.getAdapter().getCount() > 3);
        sessions.performItemClick(null, 2, 0);
        Activity chat = next(main);
        ListView list = root(chat).findViewById(R.id.list_view);
        // The chat opens holding the one message sent above.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);

        // A push for the open chat's cid is appended to its list at once: two messages and no
        // notification.
        push(json(3, "\"cid\":\"" + cid + "\",\"alias\":1,\"content\":\"are you there\",\"time\":" + System.currentTimeMillis()));
        ListAdapter messages = list.getAdapter();
        assertEquals(2, messages.getCount());
        assertEquals("are you there", ((Message) messages.getItem(1)).content);
        assertEquals(0, shadowOf(nm()).size());

        // A push for another conversation leaves the open list unchanged and is notified instead.
        push(json(3, "\"cid\":\"pm-other\",\"alias\":1,\"content\":\"psst\""));
        assertEquals(2, messages.getCount());
        assertEquals("你收到了1个小纸条", notified(3));
    }
    private void locatedAt(String lat, String lon, String city) {
        app.getSharedPreferences(LocationClient.PREFS, Context.MODE_PRIVATE).edit().putString("latitude", lat)
                .putString("longitude", lon).putString("city", city).commit();
    }

    @Test
    public void locationGoesWithTheCollegeMatch() throws Exception {
        locatedAt("31.297", "121.5034", "上海");
        Activity verify = loginAs(PHONE, "secret1", UserUtil.NOT_DATA);
        click(root(verify), R.id.input_college_info);
        Activity suggest = next(verify);
        ListView list = root(suggest).findViewById(R.id.search_list);
        waitFor(() -> list.getCount() > 1);
        type(root(suggest), R.id.suggest_college, "复旦");
        // Typing narrows the list to one entry once the adapter has left suggest mode.
        waitFor(() -> list.getCount() == 1 && !((com.brineto.gossip.adapter.LocalCollegeAdapter) list.getAdapter()).isSuggest());
        list.performItemClick(null, 0, 0);
        // Picking the college completes registration: the 注册成功 dialog shows and the server reports
        // status 2.
        waitFor(() -> dialog() != null && dialog().isShowing() && "注册成功".contentEquals(shadowOf(dialog()).getTitle()));
        assertTrue(server.callAs(PHONE, "/user/verify/status").contains("\"status\":2"));
    }

    @Test
    public void newPostCarriesTheCity() throws Exception {
        locatedAt("30.3036", "120.0857", "杭州");
        Activity main = loginAs(PHONE, "secret1", UserUtil.NORMAL_USER);
        click(root(main), R.id.issue);
        click(popup(), R.id.cn_text);
        Activity create = next(main);
        type(root(create), R.id.text, "hello from campus");
        click(root(create), R.id.right);
        waitFor(create::isFinishing);
        // lastPostCity is the city the server received with the newest post.
        assertEquals("杭州", server.lastPostCity());
    }

    /** Starts the Guide the app asked for, checks its layout, closes it with its button. */
    private void closeGuide(Activity main, String guide) {
        Activity g = next(main);
        // The guide screen learns which guide to show from its guide extra, and its get button
        // closes it.
        assertEquals(guide, g.getIntent().getStringExtra("guide"));
        assertTrue(g.findViewById(R.id.get) != null);
        click(root(g), R.id.get);
        assertTrue(g.isFinishing());
        destroy(g);
    }

    /** Scrolls the latest feed down to its entrance card, near its end. */
    private void entrance(Activity main) {
        // A counter boxed in an array so the lambda can change it between polls.
        int[] back = {1};
        waitFor(() -> {
            ListView feed = (ListView) shown(root(main), R.id.list_view);
            // Each poll selects a position near the end, cycling count−1, count−2, count−3, count,
            // until the entrance card is laid out; Math.max keeps short feeds at 0.
            if (feed != null) feed.setSelection(Math.max(0, feed.getCount() - back[0]++ % 4));
            return root(main).findViewById(R.id.entrance_1) != null;
        });
    }

    @Test
    public void queryGuideShowsOnce() throws Exception {
        // The feed of the user's college ends with the entrance card to the wider feeds.
        server.createUser(PHONE, "x", UserUtil.NORMAL_USER, 1001);
        server.callAs(PHONE, "/news/add/v2", "content", "hello", "ctype", "0", "bg", "0");
        Activity main = loginAs(PHONE, "secret1", UserUtil.NORMAL_USER);
        entrance(main);
        // Cleared so the guide screen is the only start next() can take.
        shadowOf(main).clearNextStartedActivities();
        click(root(main), R.id.entrance_1);
        closeGuide(main, Guide.GuideHelper.GUIDE_QUERY);
        entrance(main);
        click(root(main), R.id.entrance_1);
        // Once closed, the query guide does not start again on a second tap.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    /**
     * The h1200dp qualifier gives a tall screen, with room for both post rows at once.
     */
    @Test
    @Config(qualifiers = "h1200dp")
    public void collegeAndFriendGuidesTakeTwoRows() throws Exception {
        // Two short text posts of my college by a friend: each qualifies for both overlays.
        String friend = "13800000003";
        server.createUser(friend, "x", UserUtil.NORMAL_USER, 1001);
        // The friend is placed in college 1001 with department 1001001, so both posts belong to
        // the feed of the user's college.
        server.callAs(friend, "/user/profile", "collegeId", "1001", "did", "1001001", "role", "0");
        server.callAs(friend, "/news/add/v2", "content", "one", "ctype", "0", "bg", "0");
        server.callAs(friend, "/news/add/v2", "content", "two", "ctype", "0", "bg", "0");
        Activity main = loginAs(PHONE, "secret1", UserUtil.NORMAL_USER);
        server.addContacts(PHONE, friend);
        ListView feed = root(main).findViewById(R.id.list_view);
        waitFor(() -> {
            click(root(main), R.id.main);
            // Clicks the home tab on each poll until the newest post's row carries the 好友 label.
            return row(feed, "two") != null && text(row(feed, "two"), R.id.tag_friend).equals("好友");
        });
        // The newest post takes the college overlay, the next one the friend overlay.
        View two = row(feed, "two"), one = row(feed, "one");
        assertNull(shown(two, R.id.show_guide_friend));
        click(shown(two, R.id.show_guide_college), R.id.get_guide_college);
        click(shown(one, R.id.show_guide_friend), R.id.get_guide_friend);
        click(root(main), R.id.main);
        runFor(500);
        // After both buttons and another tap on the home tab, neither overlay remains anywhere in
        // the feed.
        assertNull(shown(feed, R.id.show_guide_college));
        assertNull(shown(feed, R.id.show_guide_friend));
    }

    @Test
    public void feedGuidesShowOnce() throws Exception {
        String other = "13800000003";
        server.createUser(other, EncryptUtil.md5("secret2"), UserUtil.NORMAL_USER, 1001);
        // Sixty-one posts let the feed grow past 20, 40 and then 60 items through three load-more
        // clicks.
        for (int i = 0; i < 61; i++) {
            server.callAs(other, "/news/add/v2", "content", "post " + i, "ctype", "0", "bg", "0");
        }
        Activity main = loginAs(PHONE, "secret1", UserUtil.NORMAL_USER);
        ListView feed = root(main).findViewById(R.id.list_view);
        // The clickable footer is the load_more view's parent, and the publish overlay sits beside
        // the list in its parent.
        View more = (View) feed.findViewById(R.id.load_more).getParent();
        View publish = ((View) feed.getParent()).findViewById(R.id.guide_publish);
        waitFor(() -> feed.getAdapter() != null && feed.getAdapter().getCount() > 20);
        shadowOf(main).clearNextStartedActivities();
        more.performClick();
        // The first load-more starts the reply guide screen while the publish overlay stays
        // hidden.
        closeGuide(main, Guide.GuideHelper.GUIDE_REPLY);
        assertEquals(View.GONE, publish.getVisibility());
        waitFor(() -> feed.getAdapter().getCount() > 40);
        more.performClick();
        assertNull(shadowOf(main).getNextStartedActivity());
        // The second load-more starts no guide but shows the publish overlay until its get button
        // is tapped.
        assertEquals(View.VISIBLE, publish.getVisibility());
        click(publish, R.id.get);
        assertEquals(View.GONE, publish.getVisibility());
        waitFor(() -> feed.getAdapter().getCount() > 60);
        more.performClick();
        assertEquals(View.GONE, publish.getVisibility());
        // The third load-more shows neither.
        assertNull(shadowOf(main).getNextStartedActivity());
        // The send-barrage overlay of a post's comments, until its button is tapped.
        for (int visibility : new int[]{View.VISIBLE, View.GONE}) {
            feed.performItemClick(null, 1, 0);
            Activity comments = next(main);
            View barrage = root(comments).findViewById(R.id.guide_send_barrages);
            // The first visit to the comments shows the send-barrage overlay; once its button is
            // tapped, the second visit does not.
            assertEquals(visibility, barrage.getVisibility());
            if (visibility == View.VISIBLE) {
                click(barrage, R.id.get);
                assertEquals(View.GONE, barrage.getVisibility());
            }
            destroy(comments);
        }
    }
}
