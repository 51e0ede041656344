/*
 * Tests the mine tab (Settings) and the pages its rows open, from a logged-in MainActivity.
 * settings() logs in, opens the tab and clears recorded activity starts, so open() and
 * getNextStartedActivity see only the pages the test's clicks start. Each test then drives views
 * and checks dialogs, toasts and the stub server's records of feedback, NPS scores, push binding
 * and the latest version. localHour changes the JVM-wide default time zone, and restoreZone puts
 * it back after every test. archiveSignedBy and acceptUpdate set up and drive the update download
 * in that order.
 */
package com.brineto.gossip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Environment;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.brineto.gossip.consts.Consts;
import com.brineto.gossip.ui.Launcher;
import com.brineto.gossip.utils.UserUtil;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import stubserver.StubServer;

/** The mine tab (Settings) and the screens it opens; the server address dialog. */
public class SettingsTest extends AppHarness {

    private static final String PHONE = "13800000001";
    /**
     * Captured when the class is initialised, before any test has called localHour.
     */
    private static final TimeZone ZONE = TimeZone.getDefault();

    @After
    public void restoreZone() {
        // localHour changes the default zone for the whole JVM, so it is reset after each test to
        // keep later tests on the real zone.
        TimeZone.setDefault(ZONE);
    }

    /** MainActivity on its mine tab (Settings). */
    private Activity settings(int status) throws Exception {
        Activity main = loginAs(PHONE, "secret1", status);
        click(root(main), R.id.my);
        // Clearing the recorded starts means the next started activity is the one opened by the
        // test's own click.
        shadowOf(main).clearNextStartedActivities();
        return main;
    }

    /** Opens a Settings row that starts a page and returns that page. */
    private Activity open(Activity main, int row) {
        click(root(main), row);
        // Returns the activity that next reports as started from main after the click.
        return next(main);
    }

    @Test
    public void settingsShowsProfileStatusAndOpensEachRow() throws Exception {
        Activity main = settings(UserUtil.APPROVED_OR_LOCATION_SUCCEED);
        TextView status = root(main).findViewById(R.id.title_text);
        // With this status, the title shows department_notfill once the profile has loaded, and
        // title_notify stays visible.
        waitFor(() -> str(R.string.department_notfill).contentEquals(status.getText()));
        assertEquals(View.VISIBLE, root(main).findViewById(R.id.title_notify).getVisibility());
        int[] rows = {R.id.profile, R.id.message_settings, R.id.change_password, R.id.faq, R.id.nps, R.id.about_us,
                R.id.feedback};
        // pages is parallel to rows, so each row index is paired with the page name its click must
        // start.
        String[] pages = {"Profile", "MessageSettings", "ChangePassword", "WebFragment", "Nps", "AboutUs", "Feedback"};
        for (int i = 0; i < rows.length; i++) {
            click(root(main), rows[i]);
            assertEquals(pages[i], pageName(shadowOf(main).getNextStartedActivity()));
        }
    }

    @Test
    public void profileRowRefreshesWhenProfileIsSaved() throws Exception {
        Activity main = settings(UserUtil.APPROVED_OR_LOCATION_SUCCEED);
        TextView status = root(main).findViewById(R.id.title_text);
        waitFor(() -> str(R.string.department_notfill).contentEquals(status.getText()));
        Activity profile = open(main, R.id.profile);
        TextView college = root(profile).findViewById(R.id.college_edit);
        // The college field is filled only once the profile has loaded, so the department is not
        // picked earlier.
        waitFor(() -> college.getText().length() > 0);
        click(root(profile), R.id.department);
        // A ProgressDialog can appear first while the department list loads, so the wait skips it
        // and stops at the list dialog.
        waitFor(() -> dialog() != null && dialog().isShowing() && !(dialog() instanceof ProgressDialog));
        shadowOf(dialog()).clickOnItem(0);
        click(root(profile), R.id.boy);
        click(root(profile), R.id.save);
        waitFor(profile::isFinishing);
        // Passing the profile's result back to main is what makes the row refresh to see_myself
        // and hide title_notify.
        returnResult(profile, main);
        waitFor(() -> str(R.string.see_myself).contentEquals(status.getText()));
        assertEquals(View.GONE, root(main).findViewById(R.id.title_notify).getVisibility());
    }

    /** Notifications shown after a comment push (the notifications of the push service are the app's). */
    private int notifiedAfterPush() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // cancelAll first, so the count covers only the notifications posted for this one push.
        nm.cancelAll();
        push("{\"type\":1,\"title\":\"t\",\"msg\":\"m\",\"data\":{\"nid\":5}}");
        return shadowOf(nm).size();
    }

    /** Sets the device clock's zone so that it is now hour:30 there. */
    private static void localHour(int hour) {
        // utc is the number of minutes since midnight UTC, from 0 to 1439.
        int utc = (int) (System.currentTimeMillis() / 60000 % 1440);
        // off is the zone offset in minutes that turns utc into hour:30, normalised into 0..1439.
        // Example: at 16:40 UTC (utc 1000) with hour 7, 450 - 1000 = -550 becomes 890.
        int off = ((hour * 60 + 30 - utc) % 1440 + 1440) % 1440;
        // Offsets above 720 are shifted down by a day: 890 becomes -550, so the zone is UTC-9:10
        // and the local time is 7:30. Half past the hour leaves 30 minutes of margin before the
        // local hour changes.
        TimeZone.setDefault(new SimpleTimeZone((off > 720 ? off - 1440 : off) * 60000, "test"));
    }

    @Test
    public void pushSettingsReachTheServerAndRuleNotifications() throws Exception {
        Activity main = settings(UserUtil.NORMAL_USER);
        // The switch changes are made only after the server has recorded the push binding for this
        // phone.
        waitFor(() -> server.pushBind(PHONE) != null);
        Activity ms = open(main, R.id.message_settings);
        click(root(ms), R.id.new_message_notify_switch);
        click(root(ms), R.id.left);
        // The page is destroyed before the test waits for the server, and the server is expected
        // to see the switch off after that.
        destroy(ms);
        waitFor(() -> !server.pushOpen(PHONE));
        localHour(12);
        // With notifications switched off, a push posts nothing even at 12:30 local time.
        assertEquals(0, notifiedAfterPush());

        ms = open(main, R.id.message_settings);
        click(root(ms), R.id.new_message_notify_switch);
        click(root(ms), R.id.donot_distub);
        click(root(ms), R.id.left);
        destroy(ms);
        waitFor(() -> server.pushOpen(PHONE));
        // The zone is still the one set for 12:30, which is outside the quiet hours, so this push
        // is shown.
        assertEquals(1, notifiedAfterPush());
        for (int hour : new int[]{23, 0, 7}) {
            localHour(hour);
            // With do-not-disturb on, 23:30, 0:30 and 7:30 fall in the quiet period.
            assertEquals("hour " + hour, 0, notifiedAfterPush());
        }
        for (int hour : new int[]{8, 22}) {
            localHour(hour);
            // 8:30 and 22:30 fall outside it, so each push posts one notification.
            assertEquals("hour " + hour, 1, notifiedAfterPush());
        }
    }

    @Test
    public void clearCacheEmptiesTheCacheAfterConfirmation() throws Exception {
        Activity main = settings(UserUtil.NORMAL_USER);
        // One file goes in the external cache and one under the internal cache's brineto folder;
        // clearing must remove both.
        File cached = new File(app.getExternalCacheDir(), "img/a.jpg");
        File volley = new File(app.getCacheDir(), "brineto/b");
        for (File f : Arrays.asList(cached, volley)) {
            f.getParentFile().mkdirs();
            assertTrue(f.createNewFile());
        }
        click(root(main), R.id.clear_cache);
        assertEquals(str(R.string.clear_cache_sure), shadowOf(dialog()).getMessage().toString());
        // Cancelling the confirmation must leave the cache untouched.
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(cached.exists());
        click(root(main), R.id.clear_cache);
        confirm();
        waitFor(() -> str(R.string.clear_cache_finished).equals(toast()));
        assertFalse(cached.exists());
        assertFalse(volley.exists());
    }

    @Test
    public void feedbackIsStoredOnTheServer() throws Exception {
        Activity fb = open(settings(UserUtil.NORMAL_USER), R.id.feedback);
        type(root(fb), R.id.content, "the feed loads slowly");
        click(root(fb), R.id.right);
        waitFor(fb::isFinishing);
        assertEquals(Collections.singletonList("the feed loads slowly"), server.feedback());
    }

    @Test
    public void feedbackChecksItsText() throws Exception {
        Activity fb = open(settings(UserUtil.NORMAL_USER), R.id.feedback);
        click(root(fb), R.id.right);
        // Submitting empty text shows feebback_empty and sends nothing.
        assertEquals(str(R.string.feebback_empty), toast());
        char[] text = new char[999];
        Arrays.fill(text, 'x');
        type(root(fb), R.id.content, new String(text));
        // 999 characters are accepted, and the counter reads 999 of 1000.
        assertEquals("999/1000", ((TextView) root(fb).findViewById(R.id.feedback_limit)).getText().toString());
        type(root(fb), R.id.content, new String(text) + "x");
        assertEquals(str(R.string.feedback_length_limit), toast());
        // Typing a 1000th character brings the length-limit toast, and the counter still reads
        // 999.
        assertEquals("999/1000", ((TextView) root(fb).findViewById(R.id.feedback_limit)).getText().toString());
        click(root(fb), R.id.left);
        assertEquals(str(R.string.sure_exit), shadowOf(dialog()).getMessage().toString());
        confirm();
        assertTrue(fb.isFinishing());
        // Leaving through the confirmed exit dialog finishes the page without sending any
        // feedback.
        assertTrue(server.feedback().isEmpty());
    }

    @Test
    public void npsScoreIsStored() throws Exception {
        Activity main = settings(UserUtil.NORMAL_USER);
        Activity nps = open(main, R.id.nps);
        android.view.ViewGroup list = root(nps).findViewById(R.id.list);
        // The fifth child of the list is chosen; the server expects 7 from this submit.
        list.getChildAt(4).performClick();
        click(root(nps), R.id.right);
        waitFor(nps::isFinishing);
        nps = open(main, R.id.nps);
        // Submitting without a choice is expected to store 10, as the final assertion shows.
        click(root(nps), R.id.right);
        waitFor(nps::isFinishing);
        assertEquals(Arrays.asList(7, 10), server.nps());
    }

    @Test
    public void faqOpensInTheWebPage() throws Exception {
        Activity web = open(settings(UserUtil.NORMAL_USER), R.id.faq);
        WebView view = root(web).findViewById(R.id.web);
        assertEquals("http://www.appsite.example/faq.html", shadowOf(view).getLastLoadedUrl());
        assertEquals(str(R.string.faq), ((TextView) root(web).findViewById(R.id.title)).getText().toString());
        assertFalse(web.isFinishing());
    }

    private File apk() {
        // The update is downloaded to temp.apk at the root of external storage.
        return new File(Environment.getExternalStorageDirectory(), "temp.apk");
    }

    /** The downloaded archive as the platform's parser reads it: this app, signed with signer. */
    private void archiveSignedBy(String signer) throws Exception {
        // The archive info names this app's package and the given signer. The installed app is
        // given the signature "app-signer", so the two match only when signer is "app-signer".
        PackageInfo info = new PackageInfo();
        info.packageName = app.getPackageName();
        info.signatures = new Signature[]{new Signature(signer.getBytes())};
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(apk().getAbsolutePath(), info);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature("app-signer".getBytes())};
    }

    private void waitForDialog(int title) {
        // The title is checked for null before contentEquals, because the latest dialog may have
        // no title.
        waitFor(() -> dialog() != null && dialog().isShowing() && shadowOf(dialog()).getTitle() != null
                && str(title).contentEquals(shadowOf(dialog()).getTitle()));
    }

    /** Settings' update check, accepting the newer version it offers. */
    private void acceptUpdate(Activity main) {
        click(root(main), R.id.check_update);
        waitForDialog(R.string.find_new_version);
        confirm();
    }

    @Test
    public void newerVersionIsDownloadedAndInstalled() throws Exception {
        Activity main = settings(UserUtil.NORMAL_USER);
        // Without mounted external storage, the update is refused with sdcard_error, as
        // updateCheckRules shows.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        archiveSignedBy("app-signer");
        byte[] body = new byte[300_000];
        server.setLatestVersion(241, "2.4.1", body);
        acceptUpdate(main);
        ProgressDialog pd = (ProgressDialog) ShadowDialog.getLatestDialog();
        waitFor(() -> !pd.isShowing());
        // After the progress dialog closes, progress must be 100 and the file must hold all
        // 300,000 bytes.
        assertEquals(100, pd.getProgress());
        assertEquals(body.length, apk().length());
        Intent install = shadowOf(main).getNextStartedActivity();
        // The install Intent uses the package-archive MIME type and points at the downloaded file.
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(apk().getAbsolutePath(), install.getData().getPath());
    }

    @Test
    public void updateCheckRules() throws Exception {
        Activity main = settings(UserUtil.NORMAL_USER);
        click(root(main), R.id.check_update);
        // With no newer version set on the server, the check reports your_are_latest.
        waitForDialog(R.string.your_are_latest);

        server.setLatestVersion(241, "2.4.1", new byte[1000]);
        acceptUpdate(main);
        // Storage is not mounted yet, so accepting the update stops with the sdcard_error toast.
        assertEquals(str(R.string.sdcard_error), toast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        archiveSignedBy("someone-else");
        acceptUpdate(main);
        ProgressDialog pd = (ProgressDialog) ShadowDialog.getLatestDialog();
        waitFor(() -> !pd.isShowing());
        // With a signature mismatch, the download ends with no file left at temp.apk and no
        // install started.
        assertFalse(apk().exists());
        assertNull(shadowOf(main).getNextStartedActivity());

        // A download that fails closes its progress dialog too.
        server.setLatestVersion(242, "2.4.2", null);
        acceptUpdate(main);
        ProgressDialog failed = (ProgressDialog) ShadowDialog.getLatestDialog();
        waitFor(() -> !failed.isShowing());
    }

    @Test
    public void theStartChecksForAnUpdateOnceADay() throws Exception {
        Activity main = settings(UserUtil.NORMAL_USER);
        Thread.sleep(300);
        // The sleep and volleyIdle let the start-up check, which finds no update, finish before
        // the newer version is set.
        waitFor(AppHarness::volleyIdle);
        server.setLatestVersion(241, "2.4.1", new byte[1000]);
        // Started again the same day: today's check (no update then) is not repeated.
        launch(com.brineto.gossip.ui.MainActivity.class);
        Thread.sleep(300);
        waitFor(AppHarness::volleyIdle);
        // Relaunching the same day shows no update dialog, even though the server now has a newer
        // version.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() == null || !ShadowAlertDialog.getLatestAlertDialog().isShowing());
        click(root(main), R.id.check_update);
        // A manual check still finds the newer version.
        waitForDialog(R.string.find_new_version);
    }

    @Test
    public void aboutShowsVersionAndVendorOnTheEighthTap() throws Exception {
        Activity about = open(settings(UserUtil.NORMAL_USER), R.id.about_us);
        TextView version = root(about).findViewById(R.id.tv_version);
        assertEquals("2.4.0", version.getText().toString());
        View vendor = root(about).findViewById(R.id.vendor);
        // Seven taps keep the vendor line hidden; the eighth tap shows it.
        for (int i = 0; i < 7; i++) {
            version.performClick();
        }
        assertEquals(View.GONE, vendor.getVisibility());
        version.performClick();
        assertEquals(View.VISIBLE, vendor.getVisibility());
        assertEquals("Vendor : " + str(R.string.channel), ((TextView) vendor).getText().toString());
    }

    @Test
    public void serverAddressTypedInTheDialogIsUsedFromThenOn() throws Exception {
        // other is a second stub server; it is set as the saved host so that the login only
        // succeeds after the dialog switches the host to server.
        StubServer other = StubServer.start();
        try {
            app.getSharedPreferences("host_key", Context.MODE_PRIVATE).edit().putString("host_key", other.url()).commit();
            Consts.host = other.url();
            // The user exists only on server, with the md5 of the password, as the login sends it.
            server.createUser(PHONE, com.brineto.gossip.utils.EncryptUtil.md5("secret1"), UserUtil.NORMAL_USER, 1001);
            Activity launcher = launch(Launcher.class);
            runFor(800);
            Activity welcome = next(launcher);
            click(root(welcome), R.id.login);
            Activity login = next(welcome);
            for (int i = 0; i < 7; i++) {
                click(root(login), R.id.right);
            }
            // Seven taps on the right button open no dialog; the eighth opens the host dialog.
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
            click(root(login), R.id.right);
            TextView host = dialog().findViewById(R.id.host);
            host.setText(server.url() + "/");
            confirm();
            // The address was typed with a trailing slash and is expected to be saved without it.
            assertEquals(server.url(), app.getSharedPreferences("host_key", Context.MODE_PRIVATE).getString("host_key", null));
            type(root(login), R.id.phone, PHONE);
            type(root(login), R.id.password, "secret1");
            click(root(login), R.id.login);
            waitFor(login::isFinishing);
            assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        } finally {
            // other is stopped even when an assertion fails, so its server does not outlive the
            // test.
            other.stop();
        }
    }
}
