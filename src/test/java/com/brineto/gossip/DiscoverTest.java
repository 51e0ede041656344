/*
 * Tests the Discover tab, search, the college and topic tag pages, reporting a topic and the
 * friend-circle page, through the UI against the test server. Data is seeded with server calls
 * through member and post; then the test logs in as ME and moves through screens with discover,
 * openSearch and openCard. List contents are read with items, which collects adapter items of one
 * type and skips rows that have none; contents and names build on it, while history reads raw
 * adapter items. Search history is checked both in the list and in the "network_url" preferences
 * under "history", where the newest keyword comes first followed by a comma.
 */
package com.brineto.gossip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.brineto.gossip.adapter.CollegeAdapter;
import com.brineto.gossip.adapter.TagAdapter;
import com.brineto.gossip.model.College;
import com.brineto.gossip.model.News;
import com.brineto.gossip.model.Topic;
import com.brineto.gossip.utils.EncryptUtil;
import com.brineto.gossip.utils.UserUtil;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Discover, search, college and topic pages, reporting a topic. */
public class DiscoverTest extends AppHarness {

    static final String ME = "13800000001", PWD = "secret1";

    @Test
    public void discoverShowsHotCollegesAndTopicsAndTheirFullLists() throws Exception {
        // Seeds one post from a member of college 1003; after it, 中国人民大学 is expected to lead the
        // hot colleges.
        member("13800000002", 1003, 0);
        post("13800000002", "人大食堂真好吃", null);
        Activity main = loginAs(ME, PWD, UserUtil.NORMAL_USER);
        View d = discover(main);
        // Hot colleges of my province, the one with most posts first; hot topics in their slots.
        assertEquals(Arrays.asList("中国人民大学", "北京大学", "清华大学", ""),
                Arrays.asList(text(d, R.id.tv_un1), text(d, R.id.tv_un2), text(d, R.id.tv_un3), text(d, R.id.tv_un4)));
        assertEquals("食堂", text(d, R.id.topic_tv_2));
        // Only four topics exist, as the full list below shows, so the fifth topic slot stays
        // invisible.
        assertEquals(View.INVISIBLE, d.findViewById(R.id.topic_layout5).getVisibility());
        // The fourth college slot is empty, and tapping it starts nothing.
        click(d, R.id.iv_un4);
        assertNull(shadowOf(main).peekNextStartedActivity());
        click(d, R.id.tv_un1);
        assertEquals("中国人民大学", text(root(next(main)), R.id.title));
        d.findViewById(R.id.topic_layout2).performClick();
        assertEquals("食堂", text(root(next(main)), R.id.title));

        click(d, R.id.hot_topic_more);
        Activity topics = next(main);
        ListView tl = root(topics).findViewById(R.id.list_view);
        waitFor(() -> items(tl, Topic.class).size() == 4);
        // The click passes a null view and position 3, the last of the four topics.
        tl.performItemClick(null, 3, 3);
        assertEquals(((Topic) tl.getItemAtPosition(3)).getContent(), text(root(next(topics)), R.id.title));

        click(d, R.id.hot_school_more);
        Activity colleges = next(main);
        View c = root(colleges);
        ListView cl = c.findViewById(R.id.list_view);
        waitFor(() -> items(cl, College.class).size() == 3);
        assertEquals("北京", text(c, R.id.title));
        click(c, R.id.title);
        // Item 1 of the province dialog switches the list to 上海, which has two colleges.
        shadowOf(dialog()).clickOnItem(1);
        waitFor(() -> names(cl).equals(Arrays.asList("复旦大学", "上海交通大学")));
        assertEquals("上海", text(c, R.id.title));
        // Position 2 opens 上海交通大学, the second of the two colleges, so one row comes before them in
        // the list.
        cl.performItemClick(null, 2, 2);
        assertEquals("上海交通大学", text(root(next(colleges)), R.id.title));
    }

    @Test
    public void searchListsCollegesAndTopicsInTheirTabs() throws Exception {
        Activity main = loginAs(ME, PWD, UserUtil.NORMAL_USER);
        Activity search = openSearch(main);
        View s = root(search);
        ListView list = s.findViewById(R.id.search_list);
        search(s, "大学");
        waitFor(() -> list.getAdapter() instanceof CollegeAdapter);
        // Searching for "大学" matches seven colleges.
        assertEquals(7, list.getAdapter().getCount());
        list.performItemClick(null, 4, 4);
        assertEquals(((College) list.getItemAtPosition(4)).getCollegeName(), text(root(next(search)), R.id.title));
        click(s, R.id.istopic);
        // Switching to the topic tab empties the list until a new search runs.
        assertEquals(0, list.getAdapter().getCount());
        search(s, "食堂");
        waitFor(() -> list.getAdapter() instanceof TagAdapter);
        assertEquals(View.VISIBLE, s.findViewById(R.id.table).getVisibility());
        list.performItemClick(null, 0, 0);
        Activity topic = next(search);
        assertEquals("食堂", text(root(topic), R.id.title));
        // The topic page really is topic 2: its card shows the topic's intro.
        assertEquals("今天吃什么", text(openCard(topic), R.id.tag_intro));
    }

    @Test
    public void searchHistoryKeepsTheEightNewestAndCanBeCleared_emptyKeywordIsRefused() throws Exception {
        Activity main = loginAs(ME, PWD, UserUtil.NORMAL_USER);
        View s = root(openSearch(main));
        ListView list = s.findViewById(R.id.search_list);
        // A blank keyword is refused and the tabs stay hidden.
        search(s, "   ");
        assertEquals(str(R.string.empty_keyword), toast());
        assertEquals(View.GONE, s.findViewById(R.id.table).getVisibility());
        for (int i = 1; i <= 9; i++) {
            int n = i;
            search(s, "k" + i);
            // Each wait lasts until the stored history begins with that keyword, which fixes the
            // order of all nine.
            waitFor(() -> list.getAdapter() instanceof CollegeAdapter && app.getSharedPreferences("network_url", Context.MODE_PRIVATE)
                    .getString("history", "").startsWith("k" + n + ","));
        }
        type(s, R.id.auto_serach, "");
        // With the box empty the list shows history: eight keywords plus a clear row. k1 has
        // dropped out as the oldest.
        waitFor(() -> list.getAdapter().getCount() == 9);
        assertEquals(Arrays.asList("k9", "k8", "k7", "k6", "k5", "k4", "k3", "k2"), history(list));
        // A history row searches again and comes first.
        list.performItemClick(null, 3, 3);
        waitFor(() -> list.getAdapter() instanceof CollegeAdapter);
        type(s, R.id.auto_serach, "");
        waitFor(() -> history(list).get(0).equals("k6"));
        // k6 moves to the front rather than being added twice, and there are still eight entries.
        assertEquals(Arrays.asList("k6", "k9", "k8", "k7", "k5", "k4", "k3", "k2"), history(list));
        ListAdapter a = list.getAdapter();
        // The clear button sits in the last row; after confirming, the preference is "" and only
        // that row remains.
        a.getView(a.getCount() - 1, null, list).findViewById(R.id.clear_history).performClick();
        confirm();
        assertEquals("", app.getSharedPreferences("network_url", Context.MODE_PRIVATE).getString("history", null));
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void collegePageFiltersByDepartmentAndTopicPageTakesANewPost() throws Exception {
        // Two members of college 1003 in different departments; the third post is tagged with
        // topic 2.
        member("13800000002", 1003, 1003001);
        member("13800000003", 1003, 1003002);
        post("13800000002", "新闻学院的帖子", null);
        post("13800000003", "法学院的帖子", null);
        post("13800000003", "法学院说食堂", "2");
        Activity main = loginAs(ME, PWD, UserUtil.NORMAL_USER);
        View d = discover(main);
        click(d, R.id.tv_un1);
        Activity college = next(main);
        View collegePage = root(college);
        ListView feed = collegePage.findViewById(R.id.list_view);
        // The college header is filled from the tag info, which is asked for once the feed came.
        waitFor(() -> items(feed, News.class).size() == 3 && text(collegePage, R.id.header_topic).length() > 0);
        assertEquals("中国人民大学", text(collegePage, R.id.header_topic));
        ListView depts = openCard(college).findViewById(R.id.department_listview);
        // Four department rows. Position 2 filters the feed to the two law posts, newest first,
        // and position 0 restores all three posts and the plain title.
        assertEquals(4, depts.getAdapter().getCount());
        depts.performItemClick(null, 2, 2);
        waitFor(() -> contents(feed).equals(Arrays.asList("法学院说食堂", "法学院的帖子")));
        assertEquals("中国人民大学•法学院", text(collegePage, R.id.title));
        // Tapping the title reopens the department list.
        click(collegePage, R.id.title);
        depts.performItemClick(null, 0, 0);
        waitFor(() -> items(feed, News.class).size() == 3);
        assertEquals("中国人民大学", text(collegePage, R.id.title));

        d.findViewById(R.id.topic_layout2).performClick();
        Activity topic = next(main);
        View topicPage = root(topic);
        ListView tfeed = topicPage.findViewById(R.id.list_view);
        View card = openCard(topic);
        // The topic feed shows only the tagged post.
        assertEquals(Arrays.asList("法学院说食堂"), contents(tfeed));
        assertEquals("食堂", text(card, R.id.tag_name));
        click(card, R.id.null_blank);
        click(topicPage, R.id.right);
        click(popup(), R.id.cn_text);
        Activity create = next(topic);
        type(root(create), R.id.text, "新来的食堂贴");
        click(root(create), R.id.right);
        waitFor(create::isFinishing);
        // Asks the server for topic 2's feed to confirm that the new post was filed under it.
        assertTrue(server.callAs(ME, "/tag/topic/feed/list", "tagId", "2", "nid", "9999", "len", "20", "page", "0")
                .contains("新来的食堂贴"));
    }

    @Test
    public void reportingATopicFromItsCard() throws Exception {
        Activity main = loginAs(ME, PWD, UserUtil.NORMAL_USER);
        View d = discover(main);
        d.findViewById(R.id.topic_layout3).performClick();
        Activity topic = next(main);
        View card = openCard(topic);
        // The report button shows on a topic card; the friend-circle card below hides it.
        assertEquals(View.VISIBLE, card.findViewById(R.id.report).getVisibility());
        click(card, R.id.report);
        assertEquals(str(R.string.sure_report), shadowOf(dialog()).getMessage().toString());
        confirm();
        waitFor(() -> str(R.string.reportSucceed).equals(toast()));
        // The server took the report: a second one from the same user is refused as already made.
        assertTrue(server.callAs(ME, "/tag/report", "tagId", "3").contains("\"code\":203"));
    }

    @Test
    public void friendCirclePageListsMyContactsPosts() throws Exception {
        member("13800000002", 1001, 0);
        post("13800000002", "好友的帖子", null);
        Activity main = loginAs(ME, PWD, UserUtil.NORMAL_USER);
        // My address book reached the server; tapping the home tab again reloads the feed.
        server.addContacts(ME, "13800000002");
        ListView home = root(main).findViewById(R.id.list_view);
        waitFor(() -> {
            // The click is made on every poll, because one reload may run before the server knows
            // the contact; the row must also show the 好友 tag.
            click(root(main), R.id.main);
            return rowOf(home, "好友的帖子") != null && text(rowOf(home, "好友的帖子"), R.id.tag_friend).equals("好友");
        });
        rowOf(home, "好友的帖子").findViewById(R.id.tag_friend).performClick();
        Activity friends = next(main);
        ListView feed = root(friends).findViewById(R.id.list_view);
        waitFor(() -> contents(feed).equals(Arrays.asList("好友的帖子")));
        View card = openCard(friends);
        // The card counts the single contact post.
        assertEquals(str(R.string.friend_circle_count, 1), text(card, R.id.count));
        assertEquals(View.GONE, card.findViewById(R.id.report).getVisibility());
    }

    // ---- helpers ----

    private void member(String phone, int college, int did) {
        // The password is the MD5 of "pw" plus the phone. A non-zero did also sets the member's
        // department with role 1.
        server.createUser(phone, EncryptUtil.md5("pw" + phone), UserUtil.NORMAL_USER, college);
        if (did != 0) server.callAs(phone, "/user/profile", "collegeId", "" + college, "did", "" + did, "role", "1");
    }

    private void post(String phone, String content, String tagId) {
        // Without a tagId the post belongs to no topic.
        if (tagId == null) server.callAs(phone, "/news/add/v2", "content", content, "ctype", "0", "bg", "0");
        else server.callAs(phone, "/news/add/v2", "content", content, "ctype", "0", "bg", "0", "tagId", tagId);
    }

    private View discover(Activity main) {
        View d = tab(main, 1);
        // Waits until both the first college slot and the first topic slot have text.
        waitFor(() -> text(d, R.id.tv_un1).length() > 0 && text(d, R.id.topic_tv_1).length() > 0);
        return d;
    }

    private Activity openSearch(Activity main) {
        click(discover(main), R.id.search);
        return next(main);
    }

    private void search(View s, String keyword) {
        type(s, R.id.auto_serach, keyword);
        // btn_cancel is the button that runs the search here.
        click(s, R.id.btn_cancel);
    }

    /** Taps the tag page's title until its card (or department list) drops down; returns the card. */
    View openCard(Activity tag) {
        // The previous popup is recorded so a stale one isn't taken for the card; the title is
        // tapped until a new popup is showing.
        PopupWindow before = shadowOf((Application) app).getLatestPopupWindow();
        waitFor(() -> {
            click(root(tag), R.id.title);
            PopupWindow pw = shadowOf((Application) app).getLatestPopupWindow();
            return pw != before && pw.isShowing();
        });
        return popup();
    }

    static <T> List<T> items(ListView list, Class<T> type) {
        List<T> l = new ArrayList<>();
        ListAdapter a = list.getAdapter();
        for (int i = 0; a != null && i < a.getCount(); i++) {
            // The feed's header and trailing rows have no item (nor has any row before the first page came).
            Object o;
            // Rows that have no item throw here instead of returning null, so they are skipped.
            try { o = a.getItem(i); } catch (IndexOutOfBoundsException | NullPointerException e) { continue; }
            if (type.isInstance(o)) l.add(type.cast(o));
        }
        return l;
    }

    /** The row on screen that shows the post with this text, or null. */
    static View rowOf(ListView list, String content) {
        for (int i = 0; i < list.getChildCount(); i++) {
            Object o;
            // Child i on screen maps to adapter position getFirstVisiblePosition() + i.
            try { o = list.getItemAtPosition(list.getFirstVisiblePosition() + i); } catch (IndexOutOfBoundsException e) { continue; }
            if (o instanceof News && content.equals(((News) o).getContent())) return list.getChildAt(i);
        }
        return null;
    }

    static List<String> contents(ListView list) {
        List<String> l = new ArrayList<>();
        // Keeps only the News items whose getNs() is 2.
        for (News n : items(list, News.class)) if (n.getNs() == 2) l.add(n.getContent());
        return l;
    }

    private static List<String> names(ListView list) {
        List<String> l = new ArrayList<>();
        for (College c : items(list, College.class)) l.add(c.getCollegeName());
        return l;
    }

    private static List<String> history(ListView list) {
        List<String> l = new ArrayList<>();
        // Leaves out the last row, the clear-history row.
        for (int i = 0; i < list.getAdapter().getCount() - 1; i++) l.add((String) list.getAdapter().getItem(i));
        return l;
    }
}
