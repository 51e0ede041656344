/*
 * Robolectric tests with native graphics run the publishing flows against the test server. They
 * cover text posts, album and camera pictures passed through the crop screen, new and remembered
 * topics, and the checks the composer and the new-topic form make before sending. Most tests log
 * in, open the composer from the issue tab's popup, fill it and press its right button. They hand
 * each finished screen's result back with returnResult, then check server.posts(PHONE) and the
 * first post of the home tab's latest feed. Helpers answer the camera intent by writing a file at
 * the Uri it named, find the feed through the home page fragment's NewsFeeds child, and judge any
 * picture by its centre pixel.
 */
package com.brineto.gossip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.location.LocationClient;
import com.brineto.gossip.adapter.TagMatchAdapter;
import com.brineto.gossip.fragment.NewsFeeds;
import com.brineto.gossip.model.News;
import com.brineto.gossip.utils.UserUtil;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Map;

/** Publish a post, topics for a post, pick and crop images, view an image. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PublishTest extends AppHarness {

    private static final String PHONE = "13900001010";

    /**
     * The native graphics runtime looks up its JNI classes once per process, on first use. Done
     * here on the test thread, so an album thumbnail decoded on a pool thread never does it (a
     * lookup there has aborted the whole JVM).
     */
    @org.junit.Before
    public void nativeClassesLookedUp() throws Exception {
        java.io.File f = java.io.File.createTempFile("warm", ".jpg");
        try (java.io.FileInputStream in = new java.io.FileInputStream(f)) {
            // The empty file decodes to nothing; the call is made only so that first lookup
            // happens on this thread.
            BitmapFactory.decodeFileDescriptor(in.getFD());
        }
        f.delete();
    }

    @Test
    public void textPostFromIssueTabLeadsTheLatestFeedWithTheCity() throws Exception {
        // Set before login so the post is sent with 杭州市 as its city.
        locateIn("杭州市");
        Activity main = loginAs(PHONE, "secret1", UserUtil.NORMAL_USER);
        Activity create = composer(main);
        View root = create.getWindow().getDecorView();
        type(root, R.id.text, "食堂新开了麻辣烫");
        click(root, R.id.right);
        waitFor(create::isFinishing);
        returnResult(create, main);

        Map<String, Object> post = server.posts(PHONE).get(0);
        assertEquals("食堂新开了麻辣烫", post.get("content"));
        assertEquals("杭州市", post.get("city"));
        // ctype 0 marks a text-only post; the picture test below expects 2.
        assertEquals(0, post.get("ctype"));
        click(main.getWindow().getDecorView(), R.id.main);
        // The feed loads asynchronously after switching to the home tab, so the test polls until
        // its first post is this one.
        waitFor(() -> latest(main) != null && "食堂新开了麻辣烫".equals(latest(main).getContent()));
    }

    @Test
    public void albumPictureIsCroppedUploadedAndShownInTheLatestFeed() throws Exception {
        String picture = addPhoneImage("campus.jpg", GREEN);
        Activity main = loginAs(PHONE, "secret1", UserUtil.NORMAL_USER);
        click(main.getWindow().getDecorView(), R.id.issue);
        click(popup(), R.id.cn_album);
        Activity album = next(main);
        GridView grid = album.getWindow().getDecorView().findViewById(R.id.images_gv);
        // Only the picture added above is on the device, so the grid must reach exactly one item,
        // whose value is that file's path.
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 1);
        assertEquals(picture, grid.getAdapter().getItem(0));
        // Position 0 is clicked with no row view, and the crop screen is expected next.
        grid.performItemClick(null, 0, 0);
        Activity crop = next(album);
        click(crop.getWindow().getDecorView(), R.id.save_button);
        waitFor(crop::isFinishing);
        // Results travel back in order, crop to album and album to main; main then opens the
        // composer with the picture.
        returnResult(crop, album);
        returnResult(album, main);
        Activity create = next(main);
        View root = create.getWindow().getDecorView();
        type(root, R.id.text, "图书馆的晚霞");
        click(root, R.id.right);
        waitFor(create::isFinishing);
        returnResult(create, main);

        Map<String, Object> post = server.posts(PHONE).get(0);
        assertEquals(2, post.get("ctype"));
        assertEquals("图书馆的晚霞", post.get("content"));
        // The uploaded file is fetched from the post's img URL, so the check covers what the
        // server stored, not the local crop.
        assertTrue(isGreen(BitmapFactory.decodeStream(new URL((String) post.get("img")).openStream())));
        click(main.getWindow().getDecorView(), R.id.main);
        waitFor(() -> latest(main) != null && post.get("img").equals(latest(main).getImg()));
        // The row's image view holds a placeholder until the download finishes, and until then
        // picture() returns null.
        waitFor(() -> isGreen(picture(firstRow(main).findViewById(R.id.image))));
    }

    @Test
    public void cameraPhotoIsViewedFullScreenBeforeAndAfterPosting() throws Exception {
        Activity main = loginAs(PHONE, "secret1", UserUtil.NORMAL_USER);
        click(main.getWindow().getDecorView(), R.id.issue);
        // Below target 30 the system turns the camera's file:// output into a content Uri by a media
        // scan, which Robolectric lacks; from 30 on the file:// output goes out as the app gave it.
        app.getApplicationInfo().targetSdkVersion = 34;
        click(popup(), R.id.cn_photo);
        // The screen's camera request is answered with a green JPEG written at its EXTRA_OUTPUT
        // path.
        shoot(main, true);
        Activity crop = next(main);
        click(crop.getWindow().getDecorView(), R.id.save_button);
        waitFor(crop::isFinishing);
        returnResult(crop, main);
        Activity create = next(main);
        // The composer's thumbnail opens a full-screen viewer of the local file, and tapping the
        // picture closes it.
        click(create.getWindow().getDecorView(), R.id.small_image);
        Activity local = next(create);
        assertTrue(isGreen(picture(local.getWindow().getDecorView().findViewById(R.id.picview))));
        click(local.getWindow().getDecorView(), R.id.picview);
        assertTrue(local.isFinishing());
        click(create.getWindow().getDecorView(), R.id.right);
        waitFor(create::isFinishing);
        returnResult(create, main);
        String img = (String) server.posts(PHONE).get(0).get("img");

        click(main.getWindow().getDecorView(), R.id.main);
        waitFor(() -> latest(main) != null && img.equals(latest(main).getImg()));
        View row = firstRow(main);
        // Clicking the row at its own position opens the comments screen, whose check_image button
        // opens a viewer that loads the uploaded picture.
        feed(main).performItemClick(row, feed(main).getPositionForView(row), 0);
        Activity comments = next(main);
        click(comments.getWindow().getDecorView(), R.id.check_image);
        Activity remote = next(comments);
        waitFor(() -> isGreen(picture(remote.getWindow().getDecorView().findViewById(R.id.picview))));
    }

    @Test
    public void newTopicIsCreatedFromThePostAndListsThePost() throws Exception {
        Activity main = loginAs(PHONE, "secret1", UserUtil.NORMAL_USER);
        Activity create = composer(main);
        type(create.getWindow().getDecorView(), R.id.text, "今晚操场见");
        Activity search = topicPicker(create);
        ListView tags = search.getWindow().getDecorView().findViewById(R.id.search_tag_list);
        // More than one item means row 0, checked below as the 热门标签 heading, plus at least one
        // more.
        waitFor(() -> tags.getAdapter() != null && tags.getAdapter().getCount() > 1);
        assertEquals("热门标签", ((TextView) tags.getAdapter().getView(0, null, tags)
                .findViewById(R.id.search_tag_text_tv)).getText().toString());
        type(search.getWindow().getDecorView(), R.id.tag_search_input, "夜跑小分队");
        // Typing swaps in the match adapter, whose position 0 is the create row for the typed
        // name; clicking it opens the new-topic form.
        waitFor(() -> tags.getAdapter() instanceof TagMatchAdapter);
        tags.performItemClick(null, 0, 0);
        Activity newTag = next(search);
        View form = newTag.getWindow().getDecorView();
        assertEquals("夜跑小分队", ((TextView) form.findViewById(R.id.new_tag_name)).getText().toString());
        type(form, R.id.new_tag_intro, "每晚九点绕操场");
        click(form, R.id.right);
        waitFor(newTag::isFinishing);
        returnResult(newTag, search);
        returnResult(search, create);
        // The chosen topic comes back to the composer, shown with a leading #.
        assertEquals("#夜跑小分队", ((TextView) create.getWindow().getDecorView().findViewById(R.id.select_tag_name)).getText().toString());
        click(create.getWindow().getDecorView(), R.id.right);
        waitFor(create::isFinishing);
        returnResult(create, main);

        long tid = (Long) server.posts(PHONE).get(0).get("tid");
        // The server's topic record, looked up by the tid stored on the post, must hold the intro
        // typed into the form.
        assertTrue(server.callAs(PHONE, "/tag/info", "tagId", "" + tid, "type", "2").contains("每晚九点绕操场"));
        click(main.getWindow().getDecorView(), R.id.main);
        waitFor(() -> latest(main) != null && "今晚操场见".equals(latest(main).getContent()));
        // The topic link on the feed row opens that topic's own page.
        click(firstRow(main), R.id.tag_topic);
        Activity topic = next(main);
        ListView feed = topic.getWindow().getDecorView().findViewById(R.id.list_view);
        // Its first post, once the topic's first page came (until then the feed has no items).
        waitFor(() -> !DiscoverTest.items(feed, News.class).isEmpty()
                && "今晚操场见".equals(DiscoverTest.items(feed, News.class).get(0).getContent()));
    }

    @Test
    public void topicPagePublishesIntoItsTopicAndRemembersIt() throws Exception {
        Activity main = loginAs(PHONE, "secret1", UserUtil.NORMAL_USER);
        click(main.getWindow().getDecorView(), R.id.discover);
        TextView first = main.getWindow().getDecorView().findViewById(R.id.topic_tv_1);
        waitFor(() -> first.getText().length() > 0);
        // The first hot topic's name loads asynchronously, so it is read once set and then
        // expected on the composer.
        String name = first.getText().toString();
        click(main.getWindow().getDecorView(), R.id.topic_layout1);
        Activity topic = next(main);
        click(topic.getWindow().getDecorView(), R.id.right);
        // The topic page's right button opens the same publish popup, and the composer it starts
        // has the topic preselected.
        click(popup(), R.id.cn_text);
        Activity create = next(topic);
        assertEquals("#" + name, ((TextView) create.getWindow().getDecorView().findViewById(R.id.select_tag_name)).getText().toString());
        type(create.getWindow().getDecorView(), R.id.text, "话题页发的");
        click(create.getWindow().getDecorView(), R.id.right);
        waitFor(create::isFinishing);
        // The post's tid must resolve to a topic whose info contains the name shown on the
        // discover tab.
        assertTrue(server.callAs(PHONE, "/tag/info", "tagId", "" + server.posts(PHONE).get(0).get("tid"), "type", "2").contains(name));

        // The topic is now first in the history of the topic picker.
        Activity again = composer(main);
        Activity search = topicPicker(again);
        ListView tags = search.getWindow().getDecorView().findViewById(R.id.search_tag_list);
        waitFor(() -> tags.getAdapter() != null && tags.getAdapter().getCount() > 2);
        // With a history present, position 0 is its newest entry, and clicking it returns that
        // topic to the composer.
        tags.performItemClick(null, 0, 0);
        returnResult(search, again);
        assertEquals("#" + name, ((TextView) again.getWindow().getDecorView().findViewById(R.id.select_tag_name)).getText().toString());
    }

    @Test
    public void topicPickerDeletesOneHistoryEntryAndKeepsItsRowsApartWhileScrolling() throws Exception {
        Activity main = loginAs(PHONE, "secret1", UserUtil.NORMAL_USER);
        android.content.SharedPreferences sp = app.getSharedPreferences("network_url", Context.MODE_PRIVATE);
        // The history is stored as name,id; pairs, and row 0 shows the first pair. Deleting it
        // below drops 早餐,5; and leaves 夜跑,6;.
        sp.edit().putString("hisTags", "早餐,5;夜跑,6;").commit();
        // Forty server tags, 夜跑0 to 夜跑39, make the search below return 40 matches plus the create
        // row: 41 items.
        for (int i = 0; i < 40; i++) server.callAs(PHONE, "/tag/add", "tn", "夜跑" + i, "intro", "x");
        Activity create = composer(main);
        Activity search = topicPicker(create);
        ListView tags = search.getWindow().getDecorView().findViewById(R.id.search_tag_list);
        // More than two laid-out children means the list has rows to tap, including row 0's delete
        // button.
        waitFor(() -> tags.getAdapter() != null && tags.getChildCount() > 2);
        click(tags.getChildAt(0), R.id.search_tag_delete);
        assertEquals("夜跑,6;", sp.getString("hisTags", ""));

        // The create row and the matches use two layouts; scrolling away and back keeps each its own.
        type(search.getWindow().getDecorView(), R.id.tag_search_input, "夜跑");
        waitFor(() -> tags.getAdapter() instanceof TagMatchAdapter && tags.getChildCount() > 0);
        assertEquals(41, tags.getAdapter().getCount());
        // Child 1 is a match row, and its height sets the scroll step.
        int rowHeight = tags.getChildAt(1).getHeight();
        // Scrolling down row by row until the last item, position 40, is visible forces rows to be
        // recycled between the two layouts.
        while (tags.getLastVisiblePosition() < 40) {
            tags.scrollListBy(rowHeight);
            waitFor(() -> true);
        }
        while (tags.getFirstVisiblePosition() > 0) {
            // Scrolling back moves two and a half rows per step, so row boundaries land
            // differently than on the way down.
            tags.scrollListBy(-rowHeight * 5 / 2);
            waitFor(() -> true);
        }
        // Back at the top, row 0 must still use the create layout and row 1 the match layout with
        // 夜跑0.
        assertEquals("创建标签：夜跑", text(tags.getChildAt(0), R.id.search_tag_tv));
        assertEquals("夜跑0", text(tags.getChildAt(1), R.id.search_tag_text_tv));
    }

    @Test
    public void composerRejectsABlankPostAndAsksBeforeLeaving() throws Exception {
        Activity main = loginAs(PHONE, "secret1", UserUtil.NORMAL_USER);
        Activity create = composer(main);
        View root = create.getWindow().getDecorView();
        // Spaces and a newline count as blank, so sending is refused with empty_content.
        type(root, R.id.text, "  \n ");
        click(root, R.id.right);
        assertEquals(str(R.string.empty_content), toast());
        runFor(1000);
        // A second of run time leaves room for a request to go out; none does, and the composer
        // stays open.
        assertTrue(server.posts(PHONE).isEmpty() && !create.isFinishing());
        click(root, R.id.left);
        // The left button asks close_sure before leaving; confirming closes the composer without
        // posting.
        assertEquals(str(R.string.close_sure), shadowOf(dialog()).getMessage().toString());
        confirm();
        assertTrue(create.isFinishing() && server.posts(PHONE).isEmpty());
    }

    @Test
    public void newTopicNeedsANameAndAnIntro() throws Exception {
        Activity main = loginAs(PHONE, "secret1", UserUtil.NORMAL_USER);
        Activity create = composer(main);
        Activity search = topicPicker(create);
        ListView tags = search.getWindow().getDecorView().findViewById(R.id.search_tag_list);
        type(search.getWindow().getDecorView(), R.id.tag_search_input, "夜跑小分队");
        waitFor(() -> tags.getAdapter() instanceof TagMatchAdapter);
        tags.performItemClick(null, 0, 0);
        Activity newTag = next(search);
        View form = newTag.getWindow().getDecorView();
        type(form, R.id.new_tag_intro, "每晚九点绕操场");
        type(form, R.id.new_tag_name, "   ");
        // The send button stays enabled for a blank name; the check happens on the tap and shows
        // tag_name_empty.
        assertTrue(form.findViewById(R.id.right).isEnabled());
        click(form, R.id.right);
        assertEquals(str(R.string.tag_name_empty), toast());
        type(form, R.id.new_tag_name, "夜跑小分队");
        // With the name fixed, a blank intro is refused the same way, with tag_intro_empty.
        type(form, R.id.new_tag_intro, "  ");
        assertTrue(form.findViewById(R.id.right).isEnabled());
        click(form, R.id.right);
        assertEquals(str(R.string.tag_intro_empty), toast());
        runFor(1000);
        // The form stays open, and a server search for 夜跑 returns no 夜跑小分队, so no topic was
        // created.
        assertTrue(!newTag.isFinishing() && !server.callAs(PHONE, "/search/search/v2", "keyWord", "夜跑").contains("夜跑小分队"));
    }

    @Test
    public void noStorageShowsAnEmptyAlbumAndAnUnreadablePhotoIsNotCropped() throws Exception {
        Activity main = loginAs(PHONE, "secret1", UserUtil.NORMAL_USER);
        click(main.getWindow().getDecorView(), R.id.issue);
        click(popup(), R.id.cn_album);
        Activity album = next(main);
        // With no images in storage, the album shows its empty view.
        assertEquals(View.VISIBLE, album.getWindow().getDecorView().findViewById(R.id.empty).getVisibility());
        album.onBackPressed();
        // Pops the album's start record so that shoot below reads the camera request, not this
        // one.
        shadowOf(main).getNextStartedActivityForResult();

        app.getApplicationInfo().targetSdkVersion = 34;
        click(main.getWindow().getDecorView(), R.id.issue);
        click(popup(), R.id.cn_photo);
        // The camera file holds plain text, so saving in the crop screen shows 剪切失败 and the screen
        // stays open.
        shoot(main, false);
        Activity crop = next(main);
        click(crop.getWindow().getDecorView(), R.id.save_button);
        waitFor(() -> "剪切失败".equals(toast()));
        assertTrue(!crop.isFinishing());
    }

    // ---- helpers ----

    /** Answers the camera intent the screen started: a photo in its EXTRA_OUTPUT file (or none), RESULT_OK. */
    private void shoot(Activity from, boolean photo) throws Exception {
        ShadowActivity.IntentForResult asked = shadowOf(from).getNextStartedActivityForResult();
        // Robolectric records a started-for-result intent in the plain started list as well, so
        // this pops that copy too.
        shadowOf(from).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, asked.intent.getAction());
        Uri out = asked.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream o = new FileOutputStream(out.getPath())) {
            if (photo) writeJpeg(o, GREEN); else o.write("not a picture".getBytes());
        }
        // No result Intent is passed; the screen reads the file it named itself.
        shadowOf(from).callOnActivityResult(asked.requestCode, Activity.RESULT_OK, null);
        waitFor(() -> true);
    }

    /** The issue tab's text option: returns the composer it opens. */
    private Activity composer(Activity main) {
        click(main.getWindow().getDecorView(), R.id.issue);
        click(popup(), R.id.cn_text);
        return next(main);
    }

    /** The composer's topic button: returns the topic picker it opens. */
    private Activity topicPicker(Activity create) {
        click(create.getWindow().getDecorView(), R.id.add_tag);
        return next(create);
    }

    private static final int GREEN = Color.rgb(40, 160, 60);

    private static boolean isGreen(Bitmap b) {
        if (b == null) return false;
        int p = b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
        // Green must beat red and blue by more than 60 at the centre pixel. GREEN itself gives 160
        // against 40+60=100 and 60+60=120, which leaves margin for compression changes.
        return Color.green(p) > Color.red(p) + 60 && Color.green(p) > Color.blue(p) + 60;
    }

    /** The picture an ImageView shows, or null while it shows none or a placeholder. */
    private static Bitmap picture(View v) {
        Drawable d = ((ImageView) v).getDrawable();
        // Placeholder drawables that are not BitmapDrawable count as no picture.
        return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
    }

    /** The latest feed's first post row as laid out on the home tab. */
    private View firstRow(Activity main) {
        ListView list = feed(main);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Children are indexed from the first visible position, so child i shows adapter item
            // firstVisible+i; rows whose item is not a News are skipped.
            int pos = list.getFirstVisiblePosition() + i;
            if (list.getAdapter().getItem(pos) instanceof News) return list.getChildAt(i);
        }
        throw new AssertionError("no post row");
    }

    /** The location stand-in's position for this phone. */
    private void locateIn(String city) {
        // Writes latitude, longitude and city into the preferences file named by
        // LocationClient.PREFS; callers do this before logging in.
        app.getSharedPreferences(LocationClient.PREFS, Context.MODE_PRIVATE).edit().putString("latitude", "30.27")
                .putString("longitude", "120.15").putString("city", city).commit();
    }

    private ListView feed(Activity main) {
        // The home page is the fragment tagged main_page_0, and the latest feed is its NewsFeeds
        // child.
        Fragment page = ((FragmentActivity) main).getSupportFragmentManager().findFragmentByTag("main_page_0");
        for (Fragment f : page.getChildFragmentManager().getFragments()) {
            if (f instanceof NewsFeeds) return ((NewsFeeds) f).getListView();
        }
        throw new AssertionError("no latest feed");
    }

    /** The first post of the latest feed on the home tab, or null. */
    private News latest(Activity main) {
        // The feed's adapter wraps the real one for header and footer rows, so items are read from
        // the unwrapped adapter.
        android.widget.ListAdapter a = ((android.widget.HeaderViewListAdapter) feed(main).getAdapter()).getWrappedAdapter();
        // The last row is the adapter's trailing blank row.
        return a.getCount() > 1 ? (News) a.getItem(0) : null;
    }
}
