/*
 * Tests private messages and the message centre end to end. The other side acts directly on the
 * test server through call(), write() and comment(), while the logged-in user works the screens.
 * Conversations are checked in the views, in Session.loadFromDatabase(), and in the other user's
 * /pm/list. Message-centre tests check the notice counts, opening posts and web pages, and
 * deleting and clearing against the SysMessage table. messageTab() must run before
 * messageCenter(), which clicks the centre entry inside the session list and waits for an expected
 * text before returning the centre's list.
 */
package com.brineto.gossip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.brineto.gossip.fragment.CheckIdentity;
import com.brineto.gossip.model.Dao;
import com.brineto.gossip.model.Session;
import com.brineto.gossip.model.SysMessage;
import com.brineto.gossip.utils.EncryptUtil;
import com.brineto.gossip.utils.UserUtil;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/**
 * Conversations, sending private messages, managing a conversation and
 * the message center.
 */
public class MessagesTest extends AppHarness {

    static final String ME = "13800000001", AUTHOR = "13800000002", OTHER = "13800000003";

    /**
     * The parameters here are already strings; they go to the server as alternating key/value
     * pairs, and the reply is parsed as one JSON object.
     */
    private JsonObject call(String phone, String path, String... kv) {
        return JsonParser.parseString(server.callAs(phone, path, kv)).getAsJsonObject();
    }

    private void user(String phone) {
        // Every user made here is on college 1001, with the password passed as EncryptUtil.md5 of
        // "pw".
        server.createUser(phone, EncryptUtil.md5("pw"), UserUtil.NORMAL_USER, 1001);
    }

    /** The user publishes a post; returns its nid. */
    private String post(String phone, String text) {
        return call(phone, "/news/add/v2", "content", text, "ctype", "0", "bg", "0").getAsJsonObject("data").get("nid").getAsString();
    }

    /** The other user writes to the author of post nid (floor 0) or of that comment floor. */
    private String write(String from, String nid, String floor, String text) {
        // A conversation is opened first because /pm/send needs its cid. The cid is returned so
        // tests can look up or reuse the same conversation.
        String cid = call(from, "/pm/init", "nid", nid, "toFloor", floor).getAsJsonObject("data").get("cid").getAsString();
        call(from, "/pm/send", "cid", cid, "nid", nid, "content", text);
        return cid;
    }

    /** The message tab of the main screen, once its list has loaded. */
    private ListView messageTab(Activity main) {
        click(main.getWindow().getDecorView(), R.id.message);
        // The tab's list is looked up only among shown views, so this wait also covers the tab
        // switch.
        waitFor(() -> shown(main.getWindow().getDecorView(), R.id.refreshable_view) != null);
        return (ListView) shown(main.getWindow().getDecorView(), R.id.refreshable_view);
    }

    private void comment(String phone, String nid, String text, String reply) {
        call(phone, "/comment/add", "nid", nid, "content", text, "reply", reply, "position", "0.5,0.5", "type", "1");
    }

    /** Opens the message center from the message tab's header; returns its list once loaded. */
    private ListView messageCenter(Activity main, ListView sessions, String expect) {
        // The centre entry lives inside the session list, so it is clicked there rather than on
        // the window.
        click(sessions, R.id.message_center);
        Activity center = next(main);
        ListView list = center.findViewById(R.id.list);
        // The caller picks a text that only appears once the notices and their counts have loaded.
        waitFor(() -> showsText(list, expect));
        return list;
    }

    private ListView chatList(Activity chat) {
        ListView list = chat.getWindow().getDecorView().findViewById(R.id.list_view);
        waitFor(() -> list.getAdapter() != null);
        return list;
    }

    private void send(Activity chat, String text) {
        View root = chat.getWindow().getDecorView();
        type(root, R.id.et_sendmessage, text);
        click(root, R.id.btn_send);
    }

    /**
     * Fails the test when the chat menu popup is not showing, then returns the view with that id
     * from its content.
     */
    private View popup(int id) {
        PopupWindow p = shadowOf((android.app.Application) app).getLatestPopupWindow();
        assertTrue(p.isShowing());
        return p.getContentView().findViewById(id);
    }

    @Test
    public void messageToPostAuthorReachesTheirList() throws Exception {
        // The author's post exists before login, so the first feed shows the avatar that opens the
        // chat.
        user(AUTHOR);
        String nid = post(AUTHOR, "hello all");
        Activity main = loginAs(ME, "pw1", UserUtil.NORMAL_USER);
        View root = main.getWindow().getDecorView();
        waitFor(() -> shown(root, R.id.avatar) != null);
        shown(root, R.id.avatar).performClick();
        Activity chat = next(main);
        ListView list = chatList(chat);

        send(chat, "hi there");
        waitFor(() -> list.getCount() == 1);
        assertTrue(showsText(list, "hi there"));
        // A successful send leaves the input field empty.
        assertEquals("", ((TextView) chat.findViewById(R.id.et_sendmessage)).getText().toString());
        // Locally there is exactly one session, tied to the post's nid. The author sees the same
        // cid and text in their own conversation list.
        List<Session> stored = Session.loadFromDatabase();
        assertEquals(1, stored.size());
        assertEquals(Long.parseLong(nid), stored.get(0).nid);
        assertEquals("hi there", stored.get(0).pmList.get(0).content);
        JsonObject theirs = call(AUTHOR, "/pm/list").getAsJsonArray("data").get(0).getAsJsonObject();
        assertEquals(stored.get(0).cid, theirs.get("cid").getAsString());
        assertEquals("hi there", theirs.getAsJsonArray("pmList").get(0).getAsJsonObject().get("content").getAsString());
    }

    @Test
    public void secretaryChatEmptyTextDraftAndClear() throws Exception {
        Activity main = loginAs(ME, "pw1", UserUtil.NORMAL_USER);
        ListView sessions = messageTab(main);
        click(sessions, R.id.kezhuo_secretary_message);
        Activity chat = next(main);
        View root = chat.getWindow().getDecorView();
        ListView list = chatList(chat);

        // Empty text sends nothing (no progress shown).
        android.app.Dialog before = ShadowDialog.getLatestDialog();
        // The latest dialog is still the same object afterwards, which shows the empty send opened
        // no dialog.
        click(root, R.id.btn_send);
        assertSame(before, ShadowDialog.getLatestDialog());
        send(chat, "hello secretary");
        waitFor(() -> list.getCount() == 1);
        Session kz = Session.loadFromDatabase().get(0);
        // The secretary session is not tied to a post, so its nid is -1.
        assertEquals(-1, kz.nid);
        assertEquals("hello secretary", kz.pmList.get(0).content);

        // Back with a draft asks first.
        type(root, R.id.et_sendmessage, "draft");
        chat.onBackPressed();
        assertEquals(str(R.string.close_sure), shadowOf(dialog()).getMessage().toString());
        assertFalse(chat.isFinishing());
        type(root, R.id.et_sendmessage, "");

        // Clear (after confirming) removes the stored messages; a new message comes alone.
        click(root, R.id.right);
        assertEquals(str(R.string.sure_clear), shadowOf(dialog()).getMessage().toString());
        confirm();
        // Clearing empties both the visible list and the stored messages for that cid.
        assertEquals(0, list.getCount());
        assertTrue(Session.loadFromDatabase(kz.cid).pmList.isEmpty());
        send(chat, "again");
        waitFor(() -> list.getCount() > 0);
        // Exactly one row after the new send means the cleared messages did not come back.
        assertEquals(1, list.getCount());
    }

    @Test
    public void conversationsInMessageTab() throws Exception {
        Activity main = loginAs(ME, "pw1", UserUtil.NORMAL_USER);
        String nid = post(ME, "my post");
        user(OTHER);
        // OTHER both writes to me and comments on my post. That gives the tab an unread
        // conversation and the centre one notice.
        write(OTHER, nid, "0", "are you there");
        comment(OTHER, nid, "nice", "0");
        ListView list = messageTab(main);
        waitFor(() -> showsText(list, "are you there"));
        View dot = row(list, "are you there").findViewById(R.id.new_message_notify);
        // The unread dot stays visible until the conversation is opened, then turns INVISIBLE.
        assertEquals(View.VISIBLE, dot.getVisibility());

        tapRow(list, "are you there", false);
        Activity chat = next(main);
        assertTrue(showsText(chatList(chat), "are you there"));
        assertEquals(View.INVISIBLE, dot.getVisibility());
        // Back on the list it refreshes, with the unread size of the message center.
        comeBack(main);
        waitFor(() -> shown(list, R.id.message_center_count) != null);
        // The count of 1 comes from OTHER's single comment notice.
        assertEquals("1", ((TextView) shown(list, R.id.message_center_count)).getText().toString());

        // Deleting the conversation (after confirming) removes it from the phone.
        tapRow(list, "are you there", true);
        // pick(1) chooses delete, and nothing is removed until the dialog is confirmed.
        pick(1);
        assertEquals(str(R.string.sure_delete_private_message), shadowOf(dialog()).getMessage().toString());
        confirm();
        assertFalse(showsText(list, "are you there"));
        // The local session store is empty afterwards, not just the list.
        assertTrue(Session.loadFromDatabase().isEmpty());
    }

    @Test
    public void unverifiedUserIsAskedToVerifyInsteadOfChatting() throws Exception {
        // The user is logged in as UNAPPROVED. The author then writes to comment floor 1, which is
        // this user's comment.
        Activity main = loginAs(OTHER, "pw3", UserUtil.UNAPPROVED);
        user(AUTHOR);
        String nid = post(AUTHOR, "hello all");
        comment(OTHER, nid, "me too", "0");
        write(AUTHOR, nid, "1", "hello commenter");
        ListView list = messageTab(main);
        waitFor(() -> showsText(list, "hello commenter"));
        tapRow(list, "hello commenter", false);
        assertEquals("尚未验证学校", shadowOf(dialog()).getTitle().toString());
        // No chat starts before the dialog is answered. Confirming starts the identity check,
        // whose fragment class name travels in the reusing_fragment extra.
        assertNull(shadowOf(main).getNextStartedActivity());
        confirm();
        assertEquals(CheckIdentity.class.getName(), shadowOf(main).getNextStartedActivity().getStringExtra("reusing_fragment"));
    }

    @Test
    public void deletedPostClosesTheChatWithNotice() throws Exception {
        user(AUTHOR);
        String nid = post(AUTHOR, "soon gone");
        Activity main = loginAs(ME, "pw1", UserUtil.NORMAL_USER);
        View root = main.getWindow().getDecorView();
        waitFor(() -> shown(root, R.id.avatar) != null);
        // The post is deleted after the feed has loaded, so its avatar is still there to tap.
        call(AUTHOR, "/news/delete", "nid", nid);
        shown(root, R.id.avatar).performClick();
        Activity chat = next(main);
        // The chat closes by itself once the server reports the post missing, and it shows the
        // news_not_exist toast.
        waitFor(chat::isFinishing);
        assertEquals(str(R.string.news_not_exist), toast());
    }

    @Test
    public void manageConversationFromChatMenu() throws Exception {
        Activity main = loginAs(ME, "pw1", UserUtil.NORMAL_USER);
        String nid = post(ME, "my post");
        user(OTHER);
        String cid = write(OTHER, nid, "0", "psst");
        ListView list = messageTab(main);
        waitFor(() -> showsText(list, "psst"));
        tapRow(list, "psst", false);
        Activity chat = next(main);
        View root = chat.getWindow().getDecorView();
        chatList(chat);

        click(root, R.id.right);
        // The detail entry opens the post the conversation came from.
        click(popup(R.id.pm_detail), R.id.pm_detail);
        Activity feed = next(chat);
        waitFor(() -> showsText(feed.getWindow().getDecorView(), "my post"));

        // Report: asked first, then sent.
        click(root, R.id.right);
        click(popup(R.id.pm_report), R.id.pm_report);
        assertEquals(str(R.string.pm_report_question), shadowOf(dialog()).getMessage().toString());
        confirm();
        // The toast shows at once on confirming; the server's record can land later, hence the
        // wait.
        assertEquals(str(R.string.pm_report_toast), toast());
        waitFor(() -> server.pmReported(cid, ME));

        // Block after confirming: the other user can no longer write; unblock needs no confirmation.
        click(root, R.id.right);
        TextView shield = (TextView) popup(R.id.pm_shield);
        assertEquals(str(R.string.pm_shield_block), shield.getText().toString());
        click(shield, R.id.pm_shield);
        assertEquals(str(R.string.pm_shield_notify), shadowOf(dialog()).getMessage().toString());
        confirm();
        waitFor(() -> str(R.string.pm_shield_toast).equals(toast()));
        assertEquals(str(R.string.pm_shield_unblock), shield.getText().toString());
        // While OTHER is blocked, their send is answered with code 210; after unblocking it gets
        // 0.
        assertEquals(210, call(OTHER, "/pm/send", "cid", cid, "nid", nid, "content", "hey").get("code").getAsInt());
        click(root, R.id.right);
        // The same popup item now unblocks, and it does so without a confirmation dialog.
        click(shield, R.id.pm_shield);
        waitFor(() -> str(R.string.pm_unshield_toast).equals(toast()));
        assertEquals(0, call(OTHER, "/pm/send", "cid", cid, "nid", nid, "content", "hey").get("code").getAsInt());
    }

    @Test
    public void messageCenterListsNoticesOpensThemDeletesAndClears() throws Exception {
        Activity main = loginAs(ME, "pw1", UserUtil.NORMAL_USER);
        String mine = post(ME, "my post about lunch");
        user(OTHER);
        user(AUTHOR);
        String theirs = post(AUTHOR, "their post");
        // Setup: OTHER comments on and likes my post, then replies to my floor 1 comment on the
        // author's post, and the server sends a broadcast with a web page.
        comment(OTHER, mine, "nice", "0");
        call(OTHER, "/news/like", "nid", mine);
        comment(ME, theirs, "first", "0");
        comment(OTHER, theirs, "answer", "1");
        server.broadcast("通知", "校园活动", server.url() + "/files/notice.html");
        // The reply row's text is awaited because it only appears once the notices have loaded.
        // New counts carry a plus sign.
        ListView list = messageCenter(main, messageTab(main), "回复 +1");
        assertTrue(showsText(row(list, "my post"), "评论 +1"));
        assertTrue(showsText(row(list, "my post"), "赞 +1"));
        assertTrue(showsText(row(list, "系统广播"), "校园活动"));
        // The centre's own activity is kept, so the screens its taps start can be followed.
        Activity center = (Activity) list.getContext();

        // A notice opens its post, and its counts are then seen.
        tapRow(list, "my post", false);
        Activity feed = next(center);
        waitFor(() -> showsText(feed.getWindow().getDecorView(), "my post about lunch"));
        // After the post has been opened, its counts show without the plus sign because they are
        // now seen.
        waitFor(() -> showsText(row(list, "my post"), "评论 1") && showsText(row(list, "my post"), "赞 1"));
        // A system message opens its web page.
        tapRow(list, "系统广播", false);
        Activity web = next(center);
        assertEquals(server.url() + "/files/notice.html",
                shadowOf((android.webkit.WebView) web.findViewById(R.id.web)).getLastLoadedUrl());

        // Delete one (asked first), then clear all.
        tapRow(list, "their post", true);
        // Deleting the reply notice removes its row and every SysMessage stored for that post's
        // nid.
        pick(1);
        assertEquals(str(R.string.sure_delete_message), shadowOf(dialog()).getMessage().toString());
        confirm();
        assertFalse(showsText(list, "回复"));
        assertTrue(Dao.findAll(SysMessage.class, "nid", theirs).isEmpty());
        click(center.getWindow().getDecorView(), R.id.right);
        assertEquals(str(R.string.sure_clear), shadowOf(dialog()).getMessage().toString());
        confirm();
        // Clearing all leaves only the empty view and no SysMessage rows at all.
        assertTrue(center.findViewById(R.id.empty).isShown());
        assertTrue(Dao.findAll(SysMessage.class).isEmpty());
    }

    @Test
    public void noticeCountsAreNewSinceLastSeen() throws Exception {
        Activity main = loginAs(ME, "pw1", UserUtil.NORMAL_USER);
        String mine = post(ME, "my post");
        user(OTHER);
        comment(OTHER, mine, "one", "0");
        comment(OTHER, mine, "two", "0");
        ListView sessions = messageTab(main);
        // Opening the notice marks the two comments as seen.
        tapRow(messageCenter(main, sessions, "评论 +2"), "my post", false);
        // Seen at 2; then one new comment while an old one is removed: still one new.
        comment(OTHER, mine, "three", "0");
        // After this, the post again has two comments, yet one counts as new. New counts are
        // therefore not the total minus the seen count, and the like entry shows zero.
        call(OTHER, "/comment/remove", "nid", mine, "floor", "1");
        assertTrue(showsText(messageCenter(main, sessions, "评论 +1"), "赞 0"));
    }
}
