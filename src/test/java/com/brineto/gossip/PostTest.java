/*
 * Tests a post's detail screen and the actions on posts and comments. Each test seeds a post and
 * comments through the FeedHarness server helpers. It then reaches the post from a feed row or
 * through openNotice(), which opens the first notice in the message centre. In the lists, position
 * 0 is the header, 1 the post, and later positions the comments by floor. Server state is checked
 * with serverPost(), code() and serverComments().
 */
package com.brineto.gossip;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;

import com.brineto.gossip.netapi.request.BrinetoResponse;
import com.brineto.gossip.utils.UserUtil;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** A post's detail, like, report and delete. */
public class PostTest extends FeedHarness {

    // A post's detail with its comments, opened from a notice in the message centre.

    @Test
    public void noticeOpensThePostWithItsComments() throws Exception {
        Activity main = loginAs(ME, "secret1", UserUtil.NORMAL_USER);
        long nid = post(ME, "my post");
        server.createUser(OTHER, "x", UserUtil.NORMAL_USER, 1001);
        // Reply 0 comments on the post, and reply 1 answers floor 1. That gives me a notice and
        // two floors.
        comment(OTHER, nid, 0, "first!");
        comment(OTHER, nid, 1, "again");
        Activity detail = openNotice(main);
        ListView lv = detail.findViewById(R.id.list_view);
        waitFor(() -> lv.getAdapter() != null && comments(lv).size() == 2);
        assertEquals(asList("1:first!", "2:again"), comments(lv));
        // Row 1 is the post itself, showing the comment total.
        assertEquals("my post", text(row(lv, 1), R.id.content_large));
        assertEquals(str(R.string.all_comments, "2"), text(row(lv, 1), R.id.all_comments));
    }

    @Test
    public void postDeletedMeanwhileClosesTheScreen() throws Exception {
        Activity main = loginAs(ME, "secret1", UserUtil.NORMAL_USER);
        server.createUser(OTHER, "x", UserUtil.NORMAL_USER, 1001);
        long nid = post(OTHER, "soon gone");
        int mine = comment(ME, nid, 0, "hi");
        // My comment plus OTHER's reply to it gives me a notice that still points at the post
        // deleted next.
        comment(OTHER, nid, mine, "bye");
        call(OTHER, "/news/delete", "nid", nid);
        Activity detail = openNotice(main);
        waitFor(() -> str(R.string.news_not_exist).equals(toast()));
        // The toast comes first; the screen stays open and only closes after a further second of
        // run time.
        assertFalse(detail.isFinishing());
        runFor(1000);
        assertTrue(detail.isFinishing());
    }

    // Like and unlike a post, on a feed row and in the detail.

    @Test
    public void likeAndUnlikeOnTheRowAndInTheDetail() throws Exception {
        Activity main = loginAs(ME, "secret1", UserUtil.NORMAL_USER);
        long nid = post(ME, "like me");
        server.createUser(OTHER, "x", UserUtil.NORMAL_USER, 1001);
        call(OTHER, "/news/like", "nid", nid);
        comment(OTHER, nid, 0, "liked it");
        // The post is made after login, so Latest is reloaded to pick it up. OTHER's like sets the
        // count to 1 before mine.
        ListView latest = reloadLatest(main);
        waitFor(() -> contents(latest).contains("like me"));
        assertEquals("1", text(row(latest, 1), R.id.like));
        click(row(latest, 1), R.id.like);
        // My tap raises the server count to 2, and the row shows 2 with the button selected.
        waitFor(() -> serverPost(ME, nid).get("likeCount").getAsInt() == 2);
        assertEquals("2", text(row(latest, 1), R.id.like));
        assertTrue(row(latest, 1).findViewById(R.id.like).isSelected());

        // OTHER's comment provides the notice that opens this detail, which starts in the liked
        // state.
        Activity detail = openNotice(main);
        ListView lv = detail.findViewById(R.id.list_view);
        waitFor(() -> lv.getAdapter() != null && comments(lv).size() == 1);
        assertEquals("2", text(row(lv, 1), R.id.like));
        assertTrue(row(lv, 1).findViewById(R.id.like).isSelected());
        click(row(lv, 1), R.id.like);
        waitFor(() -> "1".equals(text(row(lv, 1), R.id.like)));
        assertFalse(row(lv, 1).findViewById(R.id.like).isSelected());
        // Unliking in the detail leaves one like on the server, and it is no longer mine.
        assertEquals(1, serverPost(ME, nid).get("likeCount").getAsInt());
        assertFalse(serverPost(ME, nid).get("like").getAsBoolean());
    }

    @Test
    public void detailIgnoresASecondTapWhileTheFirstIsPending() throws Exception {
        Activity main = loginAs(ME, "secret1", UserUtil.NORMAL_USER);
        long nid = post(ME, "tap tap");
        server.createUser(OTHER, "x", UserUtil.NORMAL_USER, 1001);
        comment(OTHER, nid, 0, "hi");
        Activity detail = openNotice(main);
        ListView lv = detail.findViewById(R.id.list_view);
        waitFor(() -> lv.getAdapter() != null && comments(lv).size() == 1);
        View like = row(lv, 1).findViewById(R.id.like);
        // Two taps land before any answer; only the first one is sent.
        like.performClick();
        like.performClick();
        waitFor(() -> "1".equals(text(row(lv, 1), R.id.like)));
        // a second answer would arrive within moments
        long until = System.currentTimeMillis() + 500;
        // Waiting another half second gives a second request time to land. Both the row and the
        // server must still read 1.
        waitFor(() -> System.currentTimeMillis() > until);
        assertEquals("1", text(row(lv, 1), R.id.like));
        assertEquals(1, serverPost(ME, nid).get("likeCount").getAsInt());
    }

    // Report a post or a comment, after confirming.

    @Test
    public void reportAPostFromTheFeedAndACommentFromAllComments() throws Exception {
        server.createUser(OTHER, "x", UserUtil.NORMAL_USER, 1001);
        long nid = post(OTHER, "rude post");
        comment(OTHER, nid, 0, "rude comment");
        Activity main = loginAs(ME, "secret1", UserUtil.NORMAL_USER);
        ListView latest = feed(main, 0);
        waitFor(() -> contents(latest).contains("rude post"));
        click(row(latest, 1), R.id.more);
        // This is not my post, so the menu offers only report and private message, with no delete.
        assertEquals(asList(str(R.string.report), str(R.string.send_private_message)), items());
        pick(0);
        confirm();
        waitFor(() -> str(R.string.reportSucceed).equals(toast()));
        // A repeat report is answered with 203, while an unreported post gets 0 (as below). This
        // shows the first report reached the server.
        assertEquals(203, code(ME, "/news/report", "nid", nid));

        click(row(latest, 1), R.id.all_comments);
        Activity all = next(main);
        ListView lv = all.findViewById(R.id.list_view);
        waitFor(() -> lv.getAdapter() != null && comments(lv).size() == 1);
        // Clears the earlier report toast, so the wait below needs a new one.
        ShadowToast.reset();
        longPress(lv, 1);
        // A long press on someone else's comment offers only report.
        assertEquals(asList(str(R.string.report)), items());
        pick(0);
        confirm();
        waitFor(() -> str(R.string.reportSucceed).equals(toast()));
        assertEquals(203, code(ME, "/comment/report", "nid", nid, "floor", 1));
    }

    @Test
    public void detailReportsOnlyAfterConfirming() throws Exception {
        Activity main = loginAs(ME, "secret1", UserUtil.NORMAL_USER);
        server.createUser(OTHER, "x", UserUtil.NORMAL_USER, 1001);
        long nid = post(OTHER, "rude post");
        int mine = comment(ME, nid, 0, "calm down");
        comment(OTHER, nid, mine, "no");
        Activity detail = openNotice(main);
        ListView lv = detail.findViewById(R.id.list_view);
        waitFor(() -> lv.getAdapter() != null && comments(lv).size() == 2);
        click(row(lv, 1), R.id.more);
        pick(0);
        // The post report asks first. It is cancelled with the negative button, and the last
        // assertion shows it was never sent.
        assertEquals(str(R.string.sure_report), shadowOf(dialog()).getMessage().toString());
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        // Position 3 is floor 2, OTHER's reply, because position 1 is the post and position 2 is
        // my comment.
        longPress(lv, 3);
        assertEquals(asList(str(R.string.report)), items());
        pick(0);
        confirm();
        waitFor(() -> str(R.string.reportSucceed).equals(toast()));
        assertEquals(203, code(ME, "/comment/report", "nid", nid, "floor", 2));
        // the post report was cancelled
        assertEquals(0, code(ME, "/news/report", "nid", nid));
    }

    // Delete my post or my comment.

    @Test
    public void deleteMyPostFromTheFeedAndMyCommentInTheDetail() throws Exception {
        Activity main = loginAs(ME, "secret1", UserUtil.NORMAL_USER);
        server.createUser(OTHER, "x", UserUtil.NORMAL_USER, 1001);
        server.createUser(THIRD, "x", UserUtil.NORMAL_USER, 1001);
        long mine = post(ME, "my regret");
        long theirs = post(OTHER, "their post");
        // My comment is floor 1 of their post. THIRD's reply to it is the notice openNotice()
        // opens later.
        int floor = comment(ME, theirs, 0, "my comment");
        comment(THIRD, theirs, floor, "a reply");
        ListView latest = reloadLatest(main);
        // Newest first: their post comes first, then mine at row 2.
        waitFor(() -> contents(latest).equals(asList("their post", "my regret", null)));
        click(row(latest, 2), R.id.more);
        // On my own post, delete is added as the third item.
        assertEquals(asList(str(R.string.report), str(R.string.send_private_message), str(R.string.delete)), items());
        pick(2);
        assertEquals(str(R.string.sure_delete), shadowOf(dialog()).getMessage().toString());
        confirm();
        waitFor(() -> !contents(latest).contains("my regret"));
        // The server now answers news_not_exist for the deleted post.
        assertEquals(BrinetoResponse.news_not_exist, code(ME, "/news/view/v2", "nid", mine, "from", 0));

        Activity detail = openNotice(main);
        ListView lv = detail.findViewById(R.id.list_view);
        waitFor(() -> lv.getAdapter() != null && comments(lv).size() == 2);
        // Position 2 is my comment at floor 1; because it is mine, delete is offered.
        longPress(lv, 2);
        assertEquals(asList(str(R.string.report), str(R.string.delete)), items());
        pick(1);
        assertEquals(str(R.string.sure_delete), shadowOf(dialog()).getMessage().toString());
        confirm();
        waitFor(() -> comments(lv).size() == 1);
        assertEquals(asList("2:a reply"), comments(lv));
        assertEquals(str(R.string.all_comments, "1"), text(row(lv, 1), R.id.all_comments));
        // On the server the reply keeps floor 2 and still points to the deleted floor 1.
        assertEquals(asList("2:1:a reply"), serverComments(theirs));
    }

    @Test
    public void myPostDeletedInTheDetailClosesIt() throws Exception {
        Activity main = loginAs(ME, "secret1", UserUtil.NORMAL_USER);
        server.createUser(OTHER, "x", UserUtil.NORMAL_USER, 1001);
        long mine = post(ME, "my post");
        comment(OTHER, mine, 0, "on yours");
        Activity detail = openNotice(main);
        ListView lv = detail.findViewById(R.id.list_view);
        waitFor(() -> lv.getAdapter() != null && comments(lv).size() == 1);
        click(row(lv, 1), R.id.more);
        // On my post the menu holds report, private message and delete.
        assertEquals(3, items().size());
        pick(2);
        confirm();
        waitFor(detail::isFinishing);
        assertEquals(19870813, shadowOf(detail).getResultCode());
        assertEquals(BrinetoResponse.news_not_exist, code(ME, "/news/view/v2", "nid", mine, "from", 0));
    }
}
