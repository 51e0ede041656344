/*
 * Drives the invite and share flows end to end against the harness's server and an in-memory
 * address book. Each test logs in as the same user, seeds contacts or a classmate's post, then
 * taps through screens and checks the toast, the text shown and what reached the SMS manager, the
 * umeng service or the server. Setup registers the `Contacts` provider and an SMS service binder
 * before any screen opens. Results are read from `umeng.lastShared` and `umeng.lastPlatform`,
 * which every share overwrites, so each check follows its own share.
 */
package com.brineto.gossip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.SmsManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.android.internal.telephony.ISms;
import com.brineto.gossip.utils.EncryptUtil;
import com.brineto.gossip.utils.UserUtil;
import com.google.gson.JsonParser;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/** SMS invite and sharing. */
public class ShareInviteTest extends AppHarness {

    /**
     * Every test logs in with this pair, so all shares and invites come from one account.
     */
    static final String ME = "13800000001", PWD = "secret1";
    /**
     * Holds the share service from the same factory call the app makes; the tests read the last
     * platform and content it was asked to share.
     */
    private final UMSocialService umeng = UMServiceFactory.getUMSocialService("com.umeng.share");

    @Before
    public void phoneBook() {
        // Registers the `Contacts` provider under the contacts authority, so the
        // `Phone.CONTENT_URI` inserts in `contact` and the app's contact queries both reach its
        // row list.
        Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
        // A phone that can send SMS (SmsManager asks the platform's SMS service for its subscription).
        Binder binder = new Binder();
        // Without a service registered as "isms", `SmsManager` has no subscription to send
        // through; the binder only has to exist for the lookup to succeed.
        ShadowServiceManager.addBinderService("isms", ISms.class, new ISms.Default() {
            @Override public IBinder asBinder() { return binder; }
        });
        // Cleared so that `assertNull(umeng.lastShared)` after the missing-app toast is not met by
        // a share left over from an earlier test.
        umeng.lastShared = null;
    }

    @Test
    public void invitingContactsBySms() throws Exception {
        // Each number is "1390000" plus 1000 plus the name's length, so "Anna" gets 13900001004;
        // numbers repeat, names and sort keys do not.
        String[] names = {"Anna", "Ben", "Carl", "Dora", "Emil", "Fay", "Gus", "Hugo", "Ida", "Jack", "Kim", "Lea", "Max", "Nina"};
        for (String n : names) contact(n, n.toLowerCase(), "1390000" + (1000 + n.length()));
        contact("王五", "wang wu", "+86 139-1234-5678");
        contact("万家", "wan jia", "010-62751234");
        // Sixteen contacts in total: the fourteen Latin names plus the two with "wang wu" and "wan
        // jia" sort keys.
        Activity main = loginAs(ME, PWD, UserUtil.NORMAL_USER);
        // Nobody at the college has posted yet: the latest feed is empty and offers the invite.
        waitFor(() -> shown(main.getWindow().getDecorView(), R.id.empty_action) != null);
        shown(main.getWindow().getDecorView(), R.id.empty_action).performClick();
        Activity select = next(main);
        View s = root(select);
        ListView list = s.findViewById(R.id.listview);
        waitFor(() -> list.getAdapter() != null && list.getChildCount() > 0);
        // One adapter row per contact, 16, so section letters are shown inside rows rather than as
        // rows of their own.
        assertEquals(16, list.getAdapter().getCount());
        // The side bar jumps to a letter's section, whose first row shows the letter.
        touchLetter(s.findViewById(R.id.sidebar), "G");
        assertEquals("G", text(s, R.id.cur));
        // Sorted by sort key, "gus" follows anna, ben, carl, dora, emil and fay, so its row is at
        // position 6.
        waitFor(() -> list.getFirstVisiblePosition() == 6);
        assertEquals("G", text(list.getChildAt(0), R.id.title));
        touchLetter(s.findViewById(R.id.sidebar), "W");
        // "wan jia" sorts before "wang wu" because a space comes before 'g', so the two are rows
        // 14 and 15, the last two.
        waitFor(() -> list.getLastVisiblePosition() == 15);
        tapRow(list, 14);
        tapRow(list, 15);
        click(s, R.id.right);
        Activity sms = next(select);
        View v = root(sms);
        waitFor(() -> text(v, R.id.content).length() > 0);
        assertEquals("北京大学的同学们都在这里，匿名聊聊校园新鲜事，下载：" + server.url(), text(v, R.id.content));
        click(v, R.id.right);
        ShadowSmsManager.TextSmsParams sent = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        // The last text went to the "+86 139-1234-5678" contact, with the country prefix, spaces
        // and dashes gone.
        assertEquals("13912345678", sent.getDestinationAddress());
        assertEquals(text(v, R.id.content), sent.getText());
        assertTrue(sms.isFinishing());
        // Passes the SMS screen's result back to the select screen, which must then finish with
        // RESULT_OK for the invite to count as done.
        returnResult(sms, select);
        assertTrue(select.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
    }

    @Test
    public void smsInviteNeedsAContactAndAText() throws Exception {
        contact("Anna", "anna", "13900001111");
        Activity main = loginAs(ME, PWD, UserUtil.NORMAL_USER);
        Activity select = settingsInvite(main, R.id.ib_share_sms);
        View s = root(select);
        ListView list = s.findViewById(R.id.listview);
        waitFor(() -> list.getChildCount() > 0);
        // No row is chosen yet, so Next only shows a toast and opens no screen.
        click(s, R.id.right);
        assertEquals(str(R.string.select_a_contact), toast());
        assertNull(shadowOf(select).getNextStartedActivity());
        tapRow(list, 0);
        click(s, R.id.right);
        Activity sms = next(select);
        View v = root(sms);
        waitFor(() -> text(v, R.id.content).length() > 0);
        // Two spaces count as empty text: a toast appears, nothing is sent and the screen stays
        // open.
        type(v, R.id.content, "  ");
        click(v, R.id.right);
        assertEquals(str(R.string.sms_empty), toast());
        assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
        assertFalse(sms.isFinishing());
    }

    @Test
    public void sharingAPostToWeibo() throws Exception {
        String content = "周五晚上操场见";
        // The post comes from a second account, so it appears in the logged-in user's home feed.
        long nid = postByClassmate(content);
        Activity main = loginAs(ME, PWD, UserUtil.NORMAL_USER);
        shareFeedRow(main, nid, content);
        click(popup(), R.id.ib_share_weibo);
        Activity edit = next(main);
        View e = root(edit);
        // The prefilled text is the post, the at-us string and the share link built from the id
        // the server gave this post.
        assertEquals(content + str(R.string.at_us) + "http://www.appsite.example/share/" + server.shareId(nid), text(e, R.id.text));
        click(e, R.id.right);
        waitFor(() -> "分享成功".equals(toast()) && server.shares(nid) == 1);
        assertEquals(SHARE_MEDIA.SINA, umeng.lastPlatform);
        assertEquals(text(e, R.id.text), umeng.lastShared.shareContent);
        assertTrue(edit.isFinishing());
        // The image shared is a file snapshot of the post, which must no longer exist once the
        // share has finished.
        assertFalse("the snapshot is removed", new java.io.File(umeng.lastShared.image.path).exists());
    }

    @Test
    public void sharingAPostToWechatMomentsAndSms() throws Exception {
        String content = "图书馆占座指南";
        long nid = postByClassmate(content);
        Activity main = loginAs(ME, PWD, UserUtil.NORMAL_USER);
        shareFeedRow(main, nid, content);
        click(popup(), R.id.ib_share_weixin);
        // With no "com.tencent.mm" package on the phone, the weixin button stops at a toast and
        // shares nothing.
        assertEquals(str(R.string.not_wechat), toast());
        assertNull(umeng.lastShared);
        installWechat();
        String link = "http://www.appsite.example/share/" + server.shareId(nid);
        for (int button : new int[]{R.id.ib_share_weixin, R.id.ib_share_weixincircle}) {
            shareFeedRow(main, nid, content);
            click(popup(), button);
            waitFor(() -> "分享成功".equals(toast()));
            assertEquals(button == R.id.ib_share_weixin ? SHARE_MEDIA.WEIXIN : SHARE_MEDIA.WEIXIN_CIRCLE, umeng.lastPlatform);
            assertEquals(content, umeng.lastShared.shareContent);
            assertEquals(link, umeng.lastShared.targetUrl);
            assertEquals(str(R.string.slogan), umeng.lastShared.title);
            // Clears the toast so that the next pass's wait is met only by its own success toast.
            org.robolectric.shadows.ShadowToast.reset();
        }
        shareFeedRow(main, nid, content);
        click(popup(), R.id.ib_share_sms);
        // The SMS button starts the phone's own messaging app through ACTION_SENDTO rather than
        // the contact picker.
        Intent sms = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals(content + " " + link, sms.getStringExtra("sms_body"));
    }

    @Test
    public void sharingATopicCard() throws Exception {
        contact("Anna", "anna", "13900001111");
        Activity main = loginAs(ME, PWD, UserUtil.NORMAL_USER);
        Activity topic = openTopic(main, R.id.topic_layout2);
        click(card(topic), R.id.ib_share_weixin);
        assertEquals(str(R.string.not_wechat), toast());
        installWechat();
        click(card(topic), R.id.ib_share_weixincircle);
        waitFor(() -> "分享成功".equals(toast()));
        assertEquals(SHARE_MEDIA.WEIXIN_CIRCLE, umeng.lastPlatform);
        assertEquals("今天吃什么", umeng.lastShared.shareContent);
        // A topic share links to the bare site, not to a per-post share page.
        assertEquals("http://www.appsite.example", umeng.lastShared.targetUrl);

        click(card(topic), R.id.ib_share_weibo);
        Activity edit = next(topic);
        assertEquals("今天吃什么" + str(R.string.at_us) + "http://www.appsite.example", text(root(edit), R.id.text));
        click(root(edit), R.id.right);
        waitFor(() -> edit.isFinishing() && umeng.lastPlatform == SHARE_MEDIA.SINA);

        // SMS: the invite text names the topic.
        click(card(topic), R.id.ib_share_sms);
        Activity select = next(topic);
        ListView list = root(select).findViewById(R.id.listview);
        waitFor(() -> list.getChildCount() > 0);
        tapRow(list, 0);
        click(root(select), R.id.right);
        View v = root(next(select));
        waitFor(() -> text(v, R.id.content).length() > 0);
        // Unlike the feed invite, this text names the topic.
        assertEquals("我在话题#食堂#等你来聊，下载：" + server.url(), text(v, R.id.content));
    }

    @Test
    public void invitingFriendsFromSettingsThroughWeibo() throws Exception {
        Activity main = loginAs(ME, PWD, UserUtil.NORMAL_USER);
        Activity edit = settingsInvite(main, R.id.ib_share_weibo);
        View e = root(edit);
        // The settings invite fills the editor with the invite string followed by the at-us
        // string.
        assertEquals(str(R.string.invite_share_weibo) + str(R.string.at_us), text(e, R.id.text));
        // A long paste is cut to eight lines, and the counter follows the text kept.
        android.widget.EditText field = e.findViewById(R.id.text);
        StringBuilder lines = new StringBuilder();
        for (int i = 0; i < 400; i++) lines.append("第").append(i).append("行\n");
        field.getText().append(lines);
        waitFor(() -> true);
        // The field must keep more than one line but no more than eight, however long the paste.
        assertTrue(field.getLineCount() + " lines", field.getLineCount() > 1 && field.getLineCount() <= 8);
        // The counter shows the length actually kept, over the limit of 144.
        assertEquals(field.length() + "/144", text(e, R.id.text_limit));
        click(e, R.id.right);
        waitFor(() -> "分享成功".equals(toast()) && edit.isFinishing());
        assertEquals(SHARE_MEDIA.SINA, umeng.lastPlatform);
        assertEquals(text(e, R.id.text), umeng.lastShared.shareContent);
        assertTrue(umeng.lastShared.image.bitmap != null);
    }

    // ---- helpers ----

    private Activity settingsInvite(Activity main, int button) {
        // Tab 3 holds the invite entry; its popup offers the share buttons, and the chosen one
        // opens the next screen.
        click(tab(main, 3), R.id.invite);
        click(popup(), button);
        return next(main);
    }

    private long postByClassmate(String content) {
        // A second user at college 1001 posts through the server's add-post endpoint; the new post
        // id is read from "data.nid" in the reply.
        server.createUser("13800000002", EncryptUtil.md5("pw2"), UserUtil.NORMAL_USER, 1001);
        String reply = server.callAs("13800000002", "/news/add/v2", "content", content, "ctype", "0", "bg", "0");
        return JsonParser.parseString(reply).getAsJsonObject().getAsJsonObject("data").get("nid").getAsLong();
    }

    /** Taps the share icon of the post's row in the home feed; waits until its share id came. */
    private void shareFeedRow(Activity main, long nid, String content) {
        ListView home = root(main).findViewById(R.id.list_view);
        waitFor(() -> DiscoverTest.rowOf(home, content) != null);
        DiscoverTest.rowOf(home, content).findViewById(R.id.share).performClick();
        // Waits for the server to hold a share id and for network calls to settle, so the popup's
        // buttons build links with that id.
        waitFor(() -> server.shareId(nid) != null && volleyIdle());
    }

    private Activity openTopic(Activity main, int slot) {
        View d = tab(main, 1);
        // The topic slot stays hidden until the discover tab has loaded its topics.
        waitFor(() -> d.findViewById(slot).getVisibility() == View.VISIBLE);
        d.findViewById(slot).performClick();
        return next(main);
    }

    /** Opens the tag page's info card (its title drops it down once the info came). */
    private View card(Activity tag) {
        // The title opens the card only once the tag info has arrived, so each poll taps it again
        // until a showing popup has a `tag_name` view.
        waitFor(() -> {
            click(root(tag), R.id.title);
            PopupWindow pw = shadowOf((Application) app).getLatestPopupWindow();
            return pw != null && pw.isShowing() && popup().findViewById(R.id.tag_name) != null;
        });
        return popup();
    }

    private void installWechat() {
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        // Registering the package is enough for the app's check for the weixin client to pass.
        shadowOf(app.getPackageManager()).installPackage(wechat);
    }

    private void tapRow(ListView list, int position) {
        // `getChildAt` takes an index among visible rows: position 15 with row 10 first visible is
        // child 5. The main looper is then idled so the click's work finishes.
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void touchLetter(View bar, String letter) {
        // The letter's index in the bar picks which band of the bar is touched.
        int i = java.util.Arrays.asList(com.brineto.gossip.widget.SideBar.LETTERS).indexOf(letter);
        // Aims at the middle of the letter's band: with 260 pixels between the paddings and 26
        // letters, index 6 gives 10 × 6.5 = 65 pixels below the top padding.
        float y = bar.getPaddingTop() + (bar.getHeight() - bar.getPaddingTop() - bar.getPaddingBottom()) * (i + 0.5f) / com.brineto.gossip.widget.SideBar.LETTERS.length;
        long t = SystemClock.uptimeMillis();
        // Only a down event is sent; the bar moves the list on that event, and the looper is idled
        // so the scroll and the letter overlay take effect.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, bar.getWidth() / 2f, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void contact(String name, String sortKey, String number) {
        ContentValues v = new ContentValues();
        v.put(Phone.DISPLAY_NAME, name);
        v.put(Phone.NUMBER, number);
        // The sort key, not the display name, sets the list order, since the provider sorts on the
        // column named by the sort order.
        v.put(Phone.SORT_KEY_PRIMARY, sortKey);
        app.getContentResolver().insert(Phone.CONTENT_URI, v);
    }

    /** The phone's address book: phone rows as the contacts provider keeps them. */
    public static class Contacts extends ContentProvider {
        /**
         * Rows stay in insertion order; `query` sorts a copy and leaves this list unchanged.
         */
        private final List<ContentValues> rows = new ArrayList<>();

        @Override public boolean onCreate() { return true; }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // The returned uri ends in the new row count, so the first insert yields ".../1".
            return Uri.withAppendedPath(uri, String.valueOf(rows.size()));
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            List<ContentValues> l = new ArrayList<>(rows);
            // The sort order string is used as a column name and the rows are compared by that
            // column's string value; selection and arguments are not applied, so every row is
            // returned.
            if (sortOrder != null) l.sort(Comparator.comparing((ContentValues r) -> r.getAsString(sortOrder)));
            MatrixCursor c = new MatrixCursor(projection);
            for (ContentValues r : l) {
                Object[] row = new Object[projection.length];
                // A projected column that a row does not have comes back as null.
                for (int i = 0; i < row.length; i++) row[i] = r.get(projection[i]);
                c.addRow(row);
            }
            return c;
        }

        @Override public String getType(Uri uri) { return null; }

        @Override public int delete(Uri uri, String s, String[] a) { return 0; }

        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }
}
