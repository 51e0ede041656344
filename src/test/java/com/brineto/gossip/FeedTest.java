/*
 * Drives the home tab's Latest and Hot lists against the test server. Each test seeds users and
 * posts as other phones, logs in, then reads the lists through contents() and their row views. The
 * tests cover paging, pull-to-refresh with its new-post banner, Hot ordering by likes, and the
 * filter popup. filter() opens the popup from the title's right button and taps one option.
 * sexIcon() reports which drawable resource a row's sex tag was built from.
 */
package com.brineto.gossip;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.brineto.gossip.utils.UserUtil;

import org.junit.Test;

/** The main feed, Latest and Hot, with its filter. */
public class FeedTest extends FeedHarness {

    @Test
    public void latestPagesRefreshesAndCountsNewPostsHotOrdersByLikes() throws Exception {
        server.createUser(OTHER, "x", UserUtil.NORMAL_USER, 1001);
        // Posts are made oldest first, so post 25 is the newest. Only post 3 gets a like, which is
        // what later puts it first in Hot.
        for (int i = 1; i <= 25; i++) {
            long nid = post(OTHER, "post " + i);
            if (i == 3) call(OTHER, "/news/like", "nid", nid);
        }
        Activity main = loginAs(ME, "secret1", UserUtil.NORMAL_USER);
        ListView latest = feed(main, 0);
        // contents() skips the adapter's last row, so a size of 20 means the first page holds
        // posts 25 down to 6.
        waitFor(() -> contents(latest).size() == 20);
        assertEquals("post 25", contents(latest).get(0));
        assertEquals("post 6", contents(latest).get(19));
        // Row 1 is used because list position 0 is the header.
        assertEquals("post 25", text(row(latest, 1), R.id.content_large));

        // scrolling to the end loads the next page
        for (int i = 0; i < 60 && contents(latest).size() == 20; i++) drag(latest, 0, -latest.getHeight() + 20);
        // The drag loop stops after 60 tries or once the list grows past 20. The second page then
        // holds the five oldest posts.
        waitFor(() -> contents(latest).size() > 20);
        assertEquals(asList("post 5", "post 4", "post 3", "post 2", "post 1"), contents(latest).subList(20, 25));

        // two new posts: pulling down reloads the list and tells how many are new
        post(OTHER, "post 26");
        post(OTHER, "post 27");
        // Scrolling back to the header first lets the downward drag start a refresh.
        row(latest, 0);
        drag(latest, 0, 400);
        waitFor(() -> "post 27".equals(contents(latest).get(0)));
        View banner = main.findViewById(R.id.new_feed_notify_layout);
        // The banner counts the two posts added since the last load.
        waitFor(() -> banner.getVisibility() == View.VISIBLE && str(R.string.new_feed_notify, 2).equals(text(banner, R.id.new_feed_notify)));

        // Hot: the liked post first
        click(main.getWindow().getDecorView(), R.id.hot_layout);
        ListView hot = feed(main, 1);
        waitFor(() -> contents(hot).size() > 0);
        // Post 3 leads Hot because it is the only post with a like.
        assertEquals("post 3", contents(hot).get(0));
    }

    void filter(Activity main, int option) {
        click(main.getWindow().getDecorView(), R.id.right);
        click(shadowOf((Application) app).getLatestPopupWindow().getContentView(), option);
    }

    static int sexIcon(View row) {
        return shadowOf(((ImageView) row.findViewById(R.id.tag_sex)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void filterReloadsBothPagesWithTheServersSelection() throws Exception {
        // Posters sit on colleges 1001, 1002 and 1004. By default Latest shows only the two
        // college 1001 posts, and the same-city choice adds the 1002 post but never the 1004 one.
        String girl = "13800000003", city = "13800000004", far = "13800000005";
        server.createUser(OTHER, "x", UserUtil.NORMAL_USER, 1001);
        server.createUser(girl, "x", UserUtil.NORMAL_USER, 1001);
        call(girl, "/user/profile", "collegeId", 1001, "did", 0, "role", 0);
        server.createUser(city, "x", UserUtil.NORMAL_USER, 1002);
        server.createUser(far, "x", UserUtil.NORMAL_USER, 1004);
        post(OTHER, "boy here");
        post(girl, "girl here");
        post(city, "same city");
        post(far, "far away");
        Activity main = loginAs(ME, "secret1", UserUtil.NORMAL_USER);
        ListView latest = feed(main, 0), hot = feed(main, 1);
        waitFor(() -> contents(latest).contains("girl here"));
        assertEquals(asList("girl here", "boy here", null), contents(latest));
        // The sex icons follow each poster's profile: the girl's row comes first, then OTHER's.
        assertEquals(R.drawable.bg_icon_girl_normal, sexIcon(row(latest, 1)));
        assertEquals(R.drawable.bg_icon_boy_normal, sexIcon(row(latest, 2)));

        filter(main, R.id.woman);
        // One choice reloads both pages, so Latest and Hot must both settle on the single post.
        waitFor(() -> contents(latest).equals(asList("girl here", null)) && contents(hot).equals(asList("girl here", null)));

        // Gender goes back to all before a region is chosen; otherwise the city list would stay
        // narrowed to women and drop the boy's post.
        filter(main, R.id.all_of_gender);
        filter(main, R.id.same_city);
        waitFor(() -> contents(latest).equals(asList("same city", "girl here", "boy here", null)));
        assertEquals(str(R.string.same_city), text(main.getWindow().getDecorView(), R.id.title));

        filter(main, R.id.entire_country);
        waitFor(() -> contents(latest).contains("far away") && contents(hot).contains("far away"));
        // At whole-country scope the list ends without the trailing non-post row that the narrower
        // selections show.
        assertEquals(asList("far away", "same city", "girl here", "boy here"), contents(latest));
    }

    @Test
    public void userWithoutVerifiedCollegeCannotChooseSchoolOrCity() throws Exception {
        server.createUser(OTHER, "x", UserUtil.NORMAL_USER, 1001);
        server.createUser("13800000005", "x", UserUtil.NORMAL_USER, 1004);
        post(OTHER, "boy here");
        post("13800000005", "far away");
        // This user is APPROVING rather than NORMAL_USER, yet both posts show even though their
        // colleges differ.
        Activity main = loginAs(ME, "secret1", UserUtil.APPROVING);
        ListView latest = feed(main, 0);
        waitFor(() -> contents(latest).size() == 2);
        for (int option : new int[]{R.id.same_school, R.id.same_city}) {
            filter(main, option);
            // Each choice is refused with the same dialog. After confirming, the popup is closed,
            // the title stays on the whole country, and the list keeps both posts.
            assertEquals(str(R.string.not_same_school), shadowOf(dialog()).getMessage().toString());
            confirm();
            assertFalse(shadowOf((Application) app).getLatestPopupWindow().isShowing());
            waitFor(() -> true);
            assertEquals(str(R.string.entire_country), text(main.getWindow().getDecorView(), R.id.title));
            assertEquals(asList("far away", "boy here"), contents(latest));
        }
    }
}
