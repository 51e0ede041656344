/*
 * Drives student-ID verification by photo: choosing the phone's newest image in the album,
 * cropping it, uploading it, and the status page that shows a pending or refused request.
 * `pickAndCrop` walks album, crop and back, passing each result up the chain, and the tests
 * compare the cropped file with the bytes the server's status points to. Each test adds a phone
 * image first, logs in with a verification state and reads status from the server as the same
 * phone number.
 */
package com.brineto.gossip;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.widget.GridView;
import android.widget.ImageView;

import com.baidu.location.LocationClient;
import com.brineto.gossip.fragment.CheckIdentity;
import com.brineto.gossip.fragment.ImageCrop;
import com.brineto.gossip.fragment.ImageList;
import com.brineto.gossip.fragment.UploadStudentIDCard;
import com.brineto.gossip.ui.MainActivity;
import com.brineto.gossip.utils.UserUtil;

import org.junit.Test;

import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** A student-ID photo (UploadStudentIDCard, ImageList, ImageCrop, UpYun) and the status page. */
public class StudentIdPhotoTest extends AppHarness {

    /**
     * Status and photo requests to the server are made as this account.
     */
    static final String PHONE = "13800000011";

    /** In the album: taps the phone's newest image; returns the crop screen it opens. */
    Activity cropFirst(Activity list) {
        GridView grid = list.findViewById(R.id.images_gv);
        waitFor(() -> grid.getAdapter() != null && grid.getCount() > 0);
        // A fresh view for position 0 is built and clicked, so the tap does not depend on the grid
        // having laid out its children.
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        return next(list);
    }

    /** From the screen that asked for a photo: picks the phone's newest image and saves the crop; returns the crop's path. */
    String pickAndCrop(Activity from) {
        Activity list = next(from);
        assertTrue(fragment(list) instanceof ImageList);
        Activity crop = cropFirst(list);
        assertTrue(fragment(crop) instanceof ImageCrop);
        click(crop.getWindow().getDecorView(), R.id.save_button);
        waitFor(crop::isFinishing);
        // The crop result goes back to the album first and then from the album to the caller; the
        // path is read from the album's result intent, so it is null when the crop saved nothing.
        returnResult(crop, list);
        returnResult(list, from);
        return org.robolectric.Shadows.shadowOf(list).getResultIntent().getStringExtra("cropImagePath");
    }

    String status() {
        return server.callAs(PHONE, "/user/verify/status");
    }

    /** The photo the server holds for the user's request. */
    byte[] serverPhoto() throws Exception {
        // Takes the first "image" value from the status JSON and downloads it, so the bytes are
        // whatever the server now serves for the request.
        Matcher m = Pattern.compile("\"image\":\"([^\"]+)\"").matcher(status());
        assertTrue(status(), m.find());
        try (InputStream in = new URL(m.group(1)).openStream()) {
            return in.readAllBytes();
        }
    }

    @Test
    public void verifyByStudentIdPhoto() throws Exception {
        addPhoneImage("card.jpg", android.graphics.Color.rgb(40, 90, 200));
        // Clearing the location client's stored data makes the login start without a remembered
        // location.
        app.getSharedPreferences(LocationClient.PREFS, Context.MODE_PRIVATE).edit().clear().commit();
        // The NOT_DATA state sends login to the verify screen rather than the main screen.
        Activity vc = loginAs(PHONE, "secret11", UserUtil.NOT_DATA);
        click(vc.findViewById(R.id.container), R.id.other_method);
        Activity upload = next(vc);
        assertTrue(fragment(upload) instanceof UploadStudentIDCard);
        click(upload.getWindow().getDecorView(), R.id.get_image);
        String cropped = pickAndCrop(upload);
        waitFor(upload::isFinishing);
        assertEquals(str(R.string.upload_photo_success), toast());
        returnResult(upload, vc);
        assertTrue(next(vc) instanceof MainActivity);
        // A successful upload leaves the request in status 4.
        assertTrue(status(), status().contains("\"status\":4"));
        assertArrayEquals(Files.readAllBytes(Paths.get(cropped)), serverPhoto());
    }

    /** In the app: the "mine" tab, its profile row; returns the screen it opens. */
    Activity profileRow(Activity main) {
        assertTrue(main instanceof MainActivity);
        click(main.getWindow().getDecorView(), R.id.my);
        waitFor(() -> main.findViewById(R.id.profile) != null);
        click(main.getWindow().getDecorView(), R.id.profile);
        return next(main);
    }

    @Test
    public void verificationStatusAndNewPhoto() throws Exception {
        addPhoneImage("new-card.jpg", android.graphics.Color.rgb(40, 90, 200));
        Activity main = loginAs(PHONE, "secret12", UserUtil.APPROVING);
        // Stores an older photo first, so the page has an image to show and the new upload can be
        // told apart from it.
        server.callAs(PHONE, "/info/user/identity", "image", server.url() + "/img/old-card.png");
        byte[] old = serverPhoto();
        Activity ci = profileRow(main);
        assertTrue(fragment(ci) instanceof CheckIdentity);
        ImageView photo = ci.findViewById(R.id.check_imageview);
        waitFor(() -> photo.getDrawable() != null);
        assertEquals(str(R.string.school_checking), text(ci, R.id.title));
        assertEquals(str(R.string.check_wait_img), text(ci, R.id.check_page_notify));
        // A photo request shows the image section and hides the college one.
        assertTrue(shown(ci, R.id.image_check_layout) && !shown(ci, R.id.college_check_layout));

        click(ci.getWindow().getDecorView(), R.id.edit_school_image);
        String cropped = pickAndCrop(ci);
        waitFor(() -> str(R.string.upload_photo_success).equals(toast()));
        byte[] now = serverPhoto();
        assertTrue(!java.util.Arrays.equals(old, now));
        assertArrayEquals(Files.readAllBytes(Paths.get(cropped)), now);
        assertTrue(status().contains("\"status\":4") && status().contains("北京大学"));
    }

    @Test
    public void aPhotoThatCannotBeFetchedAndACancelledCrop() throws Exception {
        addPhoneImage("card.jpg", android.graphics.Color.rgb(40, 90, 200));
        Activity main = loginAs(PHONE, "secret12", UserUtil.APPROVING);
        // The image url points to a file the server does not have, so loading the photo fails.
        server.callAs(PHONE, "/info/user/identity", "image", server.url() + "/files/lost.png");
        Activity ci = profileRow(main);
        waitFor(() -> str(R.string.check_wait_img).equals(text(ci, R.id.check_page_notify)));
        // Waits for the loading dialog to close before tapping, so the tap reaches the page.
        waitFor(() -> !org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());

        // Back from the crop screen: the album stays open for another choice.
        click(ci.getWindow().getDecorView(), R.id.check_imageview);
        Activity list = next(ci);
        Activity crop = cropFirst(list);
        // Finishing the crop without saving sends no path back; the album must not finish along
        // with it.
        crop.finish();
        returnResult(crop, list);
        assertTrue(!list.isFinishing());
    }

    @Test
    public void refusedPhotoAndACropThatWasNotSaved() throws Exception {
        addPhoneImage("card.jpg", android.graphics.Color.rgb(40, 90, 200));
        Activity main = loginAs(PHONE, "secret12", UserUtil.UNAPPROVED);
        server.callAs(PHONE, "/info/user/identity", "image", server.url() + "/img/old-card.png");
        // A refused request shows the failed title and the "validate again" label.
        server.refuseIdentity(PHONE, "照片不清晰");
        byte[] old = serverPhoto();
        Activity ci = profileRow(main);
        ImageView photo = ci.findViewById(R.id.check_imageview);
        waitFor(() -> photo.getDrawable() != null);
        assertEquals(str(R.string.school_check_failed), text(ci, R.id.title));
        assertEquals(str(R.string.validate_school_again), text(ci, R.id.speed_check));
        assertTrue(shown(ci, R.id.image_check_layout) && !shown(ci, R.id.img_validate_again));

        // The phone's storage cannot take the cropped file: the crop comes back without a path.
        java.io.File cache = app.getExternalCacheDir();
        for (java.io.File f : cache.listFiles()) f.delete();
        // Turning the cache directory into a plain file leaves the crop no place to write, so
        // `pickAndCrop` returns null.
        assertTrue(cache.delete() && cache.createNewFile());
        click(ci.getWindow().getDecorView(), R.id.check_imageview);
        assertEquals(null, pickAndCrop(ci));
        assertEquals(str(R.string.empty_photo), toast());
        assertTrue(dialog() == null || !dialog().isShowing());
        runFor(1000);
        waitFor(() -> true);
        // After a second has passed, the server still holds the old photo and the refused status
        // 3, so nothing was uploaded.
        assertArrayEquals(old, serverPhoto());
        assertTrue(status().contains("\"status\":3"));
    }
}
