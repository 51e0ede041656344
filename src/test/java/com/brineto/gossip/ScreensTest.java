/*
 * Smoke-tests that every screen inflates and runs against the stub server without crashing. After
 * logging in, it walks each main tab and checks that the issue button opens a popup, then opens
 * VerificationCollege and both guides. It then creates a real post with a comment, a Session, a
 * JPEG in the cache dir and one contact, because several screens need them as arguments. The
 * screens array is walked two entries at a time, each fragment hosted in a ReusingActivity, with
 * args building the Bundles, data unwrapping server replies and settle giving requests time to
 * return.
 */
package com.brineto.gossip;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.brineto.gossip.fragment.*;
import com.brineto.gossip.helper.ContactHelper;
import com.brineto.gossip.helper.NewsHelper;
import com.brineto.gossip.model.News;
import com.brineto.gossip.model.Session;
import com.brineto.gossip.reuse.ReusingActivity;
import com.brineto.gossip.reuse.ReusingActivityHelper;
import com.brineto.gossip.ui.Guide;
import com.brineto.gossip.ui.MainActivity;
import com.brineto.gossip.ui.ResetPassword;
import com.brineto.gossip.ui.VerificationCollege;
import com.brineto.gossip.utils.UserUtil;
import com.google.gson.Gson;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

/** Every screen the app opens inflates and runs against the server without a crash. */
public class ScreensTest extends AppHarness {

    @Test
    public void everyScreenOpens() throws Exception {
        // Launcher and Welcome, then MainActivity (loginAs goes through both) with each tab.
        MainActivity main = (MainActivity) loginAs("13800000001", "abc123", UserUtil.NORMAL_USER);
        // The loop ends on R.id.main, so that tab is the selected one when the issue button is
        // clicked below.
        for (int tab : new int[]{R.id.discover, R.id.message, R.id.my, R.id.main}) {
            click(main.getWindow().getDecorView(), tab);
            // Settling after each tab lets that tab's requests finish before the next tab is
            // opened.
            settle();
        }
        click(main.getWindow().getDecorView(), R.id.issue);
        // The issue button is expected to show a popup window; the check reads the latest popup
        // recorded for the application.
        assertTrue(shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
        // VerificationCollege as Launcher opens it (no extras), and both one-time guides.
        Robolectric.buildActivity(VerificationCollege.class, new Intent(app, VerificationCollege.class)).setup();
        settle();
        // Each guide is opened by its name in the "guide" extra, once per name.
        for (String guide : new String[]{Guide.GuideHelper.GUIDE_QUERY, Guide.GuideHelper.GUIDE_REPLY}) {
            Robolectric.buildActivity(Guide.class, new Intent(app, Guide.class).putExtra("guide", guide)).setup();
        }

        // A post with a comment, a session and an image file, as the callers pass them.
        String nid = data(server.callAs("13800000001", "/news/add/v2", "content", "hello", "ctype", "0", "bg", "1")).get("nid").getAsString();
        // A comment is added so that the post fetched next, and the screens that show its
        // comments, have one.
        server.callAs("13800000001", "/comment/add", "nid", nid, "content", "hi", "position", "0.5,0.5", "reply", "0");
        // The News passed to screens is parsed from the server's own view reply, so its fields
        // match what real callers receive.
        News news = new Gson().fromJson(data(server.callAs("13800000001", "/news/view/v2", "nid", nid)), News.class);
        Session session = new Session();
        // The session carries only the post id; the second Chat entry uses a blank Session
        // instead.
        session.nid = news.getNid();
        File img = new File(app.getCacheDir(), "pic.jpg");
        try (FileOutputStream out = new FileOutputStream(img)) {
            // A 40x40 bitmap written as a quality-90 JPEG gives the image screens a real,
            // decodable file at img.getPath().
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // args stores any ArrayList with putParcelableArrayList, so this list of SortModel goes in
        // as parcelables.
        ArrayList<ContactHelper.SortModel> contacts = new ArrayList<>();
        ContactHelper.SortModel c = new ContactHelper.SortModel();
        c.name = "Li";
        c.number = "13800000009";
        contacts.add(c);

        // Entries alternate between a fragment class and its Bundle, with null meaning no
        // arguments. A class appears more than once when callers open it with different arguments,
        // for example TagDetail once for each of the SCHOOL, FRIEND and TOPIC types.
        Object[] screens = {
                AboutUs.class, null,
                AllComment.class, args("news", news, "page", 2),
                Chat.class, args("session_id", session, "from_detail_page", true),
                Chat.class, args("session_id", new Session(), "directKZ", true),
                ChangePassword.class, null,
                CheckIdentity.class, new Bundle(),
                Comments.class, args("news", news, "floor", 1, "index", 0, "commentsFrom", 1),
                CreateNew.class, args("isImageFeed", false, "tagIds", 1L, "tagName", "topic"),
                CreateNew.class, args("isImageFeed", true, "url", img.getPath()),
                CreateTag.class, null,
                EditShareContent.class, args("content", "hello", "img", img.getPath(), "nid", news.getNid()),
                EditShareContent.class, args("invite2Share", true),
                FeedDetail.class, args("nid", news.getNid(), "from", 1, "floor", 1),
                Feedback.class, null,
                ImageCrop.class, args("url", img.getPath()),
                ImageDetailFragment.class, args("path", img.getPath()),
                ImageList.class, null,
                Login.class, args("phone_no", "13800000001"),
                MessageCenter.class, null,
                MessageSettings.class, null,
                MoreCollege.class, null,
                MoreTopic.class, null,
                Nps.class, null,
                Profile.class, args("init_profile", true),
                Register.class, null,
                ResetPassword.class, null,
                Search.class, null,
                SearchTag.class, null,
                SelectContacts.class, null,
                SelectContacts.class, args("topicId", 1L, "content", "topic", "other", "", "type", "2"),
                SmsInvite.class, args("phoneNumber", "13800000009;", "contacts", contacts, "topicId", 0L),
                SuggestCollege.class, args("isRegister", true),
                SuggestCollege.class, args("cm", true),
                TagDetail.class, args("tagId", 1001L, "type", NewsHelper.SCHOOL, "content", "college"),
                TagDetail.class, args("tagId", 1001L, "type", NewsHelper.SCHOOL, "content", "college", "other", "1", "isSex", true),
                TagDetail.class, args("tagId", 0L, "type", NewsHelper.FRIEND, "content", "friends", "other", ""),
                TagDetail.class, args("tagId", 1L, "type", NewsHelper.TOPIC, "content", "topic"),
                UploadStudentIDCard.class, args("isRegister", true),
                VCode.class, args("phone", "13800000003", "password", "abc123"),
                WebFragment.class, args("title", "FAQ", "url", server.url() + "/img/faq.png"),
        };
        // The step of 2 assumes the array has an even length; an odd one would make screens[i + 1]
        // go out of range.
        for (int i = 0; i < screens.length; i += 2) {
            @SuppressWarnings("unchecked")
            Intent intent = ReusingActivityHelper.builder(main)
                    .setFragment((Class<? extends Fragment>) screens[i], (Bundle) screens[i + 1]).build();
            // CreateTag reads "tagName" from the host Intent rather than from its fragment
            // arguments, so it is added after build.
            if (screens[i] == CreateTag.class) intent.putExtra("tagName", "new topic");
            // Toasts are reset so that each screen starts with none recorded.
            org.robolectric.shadows.ShadowToast.reset();
            ReusingActivity host = Robolectric.buildActivity(ReusingActivity.class, intent).setup().get();
            settle();
            Fragment shown = host.getSupportFragmentManager().findFragmentById(android.R.id.content);
            // A null fragment fails here with a NullPointerException; otherwise the message names
            // the class whose view is missing or hidden.
            assertTrue(screens[i] + " shows nothing", shown.getView() != null && shown.getView().isShown());
        }
    }

    /**
     * Parses a server reply as a JSON object and returns its "data" member, or null when there is
     * none. A reply that is not a JSON object throws.
     */
    private static com.google.gson.JsonObject data(String reply) {
        return JsonParser.parseString(reply).getAsJsonObject().getAsJsonObject("data");
    }

    /**
     * kv alternates a String key and a value. An odd count throws on kv[i + 1], and a non-String
     * key throws on the cast. The literal's type picks the put method: "page", 2 is stored as an
     * int, while "tagId", 1L is stored as a long. Bundle.getLong returns its default for an int
     * entry, so the literal must match how the screen reads the value. Values that match no
     * branch, such as News and Session, must be Serializable or the cast fails.
     */
    private static Bundle args(Object... kv) {
        Bundle b = new Bundle();
        for (int i = 0; i < kv.length; i += 2) {
            String k = (String) kv[i];
            Object v = kv[i + 1];
            if (v instanceof String) b.putString(k, (String) v);
            else if (v instanceof Integer) b.putInt(k, (Integer) v);
            else if (v instanceof Long) b.putLong(k, (Long) v);
            else if (v instanceof Boolean) b.putBoolean(k, (Boolean) v);
            else if (v instanceof ArrayList) b.putParcelableArrayList(k, (ArrayList) v);
            else b.putSerializable(k, (java.io.Serializable) v);
        }
        return b;
    }

    /** Lets the screen's requests come back (and fail it, if their views are wrong). */
    private void settle() {
        // The deadline is fixed wall-clock time; waitFor polls until it has passed, so each call
        // lasts about 400 ms.
        long end = System.currentTimeMillis() + 400;
        waitFor(() -> System.currentTimeMillis() > end);
    }
}
