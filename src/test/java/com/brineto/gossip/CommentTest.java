/*
 * Tests the comment screen, opened from a feed row or from a notice's detail, and the all-comments
 * list, through the UI against the test server. Each test seeds users, posts and comments with
 * server calls, then logs in as ME and acts on views. It checks the result by comparing the
 * comments stored on the server with what the screens show afterwards. In the expected comment
 * strings the middle field is the floor being replied to and is 0 for a plain comment, as the
 * reply test's "2:1:thanks" shows.
 */
package com.brineto.gossip;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.brineto.gossip.utils.UserUtil;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/** Comment, reply and all comments. */
public class CommentTest extends FeedHarness {

    // Comment on a post or reply to a floor, as a bubble placed on the picture.

    @Test
    public void commentFromTheFeedWithAnEmojiCountsOnTheRow() throws Exception {
        server.createUser(OTHER, "x", UserUtil.NORMAL_USER, 1001);
        long nid = post(OTHER, "what's for lunch");
        Activity main = loginAs(ME, "secret1", UserUtil.NORMAL_USER);
        ListView latest = feed(main, 0);
        waitFor(() -> contents(latest).contains("what's for lunch"));
        // Row 1 of the latest feed holds the post; tapping it opens the comment screen.
        tap(latest, 1);
        Activity comments = next(main);
        View root = comments.getWindow().getDecorView();
        type(root, R.id.input, "noodles ");
        click(root, R.id.expression);
        View faces = root.findViewById(R.id.face_view);
        assertEquals(View.VISIBLE, faces.getVisibility());
        // The first page of the face pager is a GridView. Clicking its item 0 appends that emoji's
        // code after the typed text.
        GridView page = (GridView) ((ViewGroup) faces.findViewById(R.id.vp_contains)).getChildAt(0);
        page.performItemClick(page.getChildAt(0), 0, 0);
        assertEquals("noodles [emoji_1]", text(root, R.id.input));
        // back to the keyboard; the first-use guide is dismissed and the bubble dragged near the top left
        click(root, R.id.expression);
        assertEquals(View.GONE, faces.getVisibility());
        click(root, R.id.get);
        ViewGroup container = root.findViewById(R.id.container);
        View bubble = container.getChildAt(0);
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) bubble.getLayoutParams();
        // The drag uses the margin difference so the bubble's left and top end at 6 px: a left
        // margin of 40 gives a drag of -34.
        drag(bubble, 6 - lp.leftMargin, 6 - lp.topMargin);
        assertEquals(6f, bubble.getX(), 0f);
        View avatar = bubble.findViewById(R.id.avatar_top_left);
        // The expected position is the avatar's corner as fractions of the screen width and the
        // container height, to two decimals, which is the form the server returns.
        String placed = String.format("%.2f,%.2f", (bubble.getX() + avatar.getLeft()) / app.getResources().getDisplayMetrics().widthPixels,
                (bubble.getY() + avatar.getTop()) / container.getHeight());
        click(root, R.id.right);
        waitFor(comments::isFinishing);
        assertEquals(asList("1:0:noodles [emoji_1]"), serverComments(nid));
        assertEquals(placed, call(OTHER, "/comment/list/v2", "nid", nid, "start", 0, "len", 1).getAsJsonObject("data")
                .getAsJsonArray("comments").get(0).getAsJsonObject().get("position").getAsString());

        returnResult(comments, main);
        // After returning, the feed row's count reads 1.
        assertEquals(str(R.string.all_comments, "1"), text(row(latest, 1), R.id.all_comments));
    }

    @Test
    public void tappingAFloorInTheDetailStoresAReplyToIt() throws Exception {
        Activity main = loginAs(ME, "secret1", UserUtil.NORMAL_USER);
        long nid = post(ME, "my post");
        server.createUser(OTHER, "x", UserUtil.NORMAL_USER, 1001);
        comment(OTHER, nid, 0, "first!");
        Activity detail = openNotice(main);
        ListView lv = detail.findViewById(R.id.list_view);
        waitFor(() -> lv.getAdapter() != null && comments(lv).size() == 1);
        // The single floor sits at position 2 of the detail list; tapping it opens a reply to
        // floor 1.
        tap(lv, 2);
        Activity reply = next(detail);
        View root = reply.getWindow().getDecorView();
        assertEquals(str(R.string.reply_n_fllor, 1), ((TextView) root.findViewById(R.id.input)).getHint().toString());
        type(root, R.id.input, "thanks");
        click(root, R.id.right);
        waitFor(reply::isFinishing);
        assertEquals(asList("1:0:first!", "2:1:thanks"), serverComments(nid));
    }

    @Test
    public void emptyOrTooLongTextIsRefused() throws Exception {
        server.createUser(OTHER, "x", UserUtil.NORMAL_USER, 1001);
        long nid = post(OTHER, "say something");
        Activity main = loginAs(ME, "secret1", UserUtil.NORMAL_USER);
        ListView latest = feed(main, 0);
        waitFor(() -> contents(latest).contains("say something"));
        tap(latest, 1);
        Activity comments = next(main);
        View root = comments.getWindow().getDecorView();
        StringBuilder b = new StringBuilder();
        // This builds 300 digits, cycling 0 to 9; the extra "x" makes 301.
        for (int i = 0; i < 300; i++) b.append(i % 10);
        // The empty text, the spaces-only text and the 301-character text are each refused with
        // their own toast, and the screen stays open.
        String[] texts = {"", "   ", b + "x"};
        String[] toasts = {"同学，你并没有输入内容~", "同学，你并没有输入内容~", "同学，你输入的内容太多了哦~"};
        for (int i = 0; i < texts.length; i++) {
            type(root, R.id.input, texts[i]);
            click(root, R.id.right);
            assertEquals(toasts[i], toast());
            assertFalse(comments.isFinishing());
        }
        // 300 characters once the spaces around them are trimmed
        type(root, R.id.input, "  " + b + "  ");
        click(root, R.id.right);
        waitFor(comments::isFinishing);
        // The stored text is the 300 digits without the surrounding spaces.
        assertEquals(asList("1:0:" + b), serverComments(nid));
    }

    // All comments of a post, in floor order, 50 at a time.

    @Test
    public void allCommentsListsEveryFloorLoadingMoreFromTheLastOne() throws Exception {
        server.createUser(OTHER, "x", UserUtil.NORMAL_USER, 1001);
        long nid = post(OTHER, "count with me");
        List<String> expected = new ArrayList<>();
        // This creates 56 plain comments; floor 7 is then removed, so 55 entries in floor:text
        // form are expected.
        for (int i = 1; i <= 56; i++) {
            comment(OTHER, nid, 0, "c" + i);
            if (i != 7) expected.add(i + ":c" + i);
        }
        call(OTHER, "/comment/remove", "nid", nid, "floor", 7);
        Activity main = loginAs(ME, "secret1", UserUtil.NORMAL_USER);
        ListView latest = feed(main, 0);
        waitFor(() -> contents(latest).contains("count with me"));
        click(row(latest, 1), R.id.all_comments);
        Activity all = next(main);
        ListView lv = all.findViewById(R.id.list_view);
        // The first load stops at 50 items.
        waitFor(() -> lv.getAdapter() != null && comments(lv).size() == 50);
        assertEquals(expected.subList(0, 50), comments(lv));
        // Drags up by nearly a list height, up to 60 times, and stops as soon as the count moves
        // past 50.
        for (int i = 0; i < 60 && comments(lv).size() == 50; i++) drag(lv, 0, -lv.getHeight() + 20);
        waitFor(() -> comments(lv).size() > 50);
        // The full list includes floors 51 to 56, with floor 7 still missing.
        assertEquals(expected, comments(lv));
    }
}
