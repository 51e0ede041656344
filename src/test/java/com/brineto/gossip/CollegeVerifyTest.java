/*
 * Drives college verification end to end through the UI against the test server. Each test first
 * writes a location into the location client's preferences, then logs in or reopens the app, reads
 * which panel the verification screen shows and follows it. The three routes are a nearby college,
 * a typed name in SuggestCollege, or the manual form, and each ends in a notice dialog. After the
 * dialog the test checks the next activity, the local user status and the server's answer. The
 * helpers depend on order: placePhone comes before opening, suggest before pick, and toForm leaves
 * the form filled for the manual-entry tests.
 */
package com.brineto.gossip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.location.LocationClient;
import com.brineto.gossip.fragment.SuggestCollege;
import com.brineto.gossip.fragment.UploadStudentIDCard;
import com.brineto.gossip.ui.Launcher;
import com.brineto.gossip.ui.MainActivity;
import com.brineto.gossip.utils.UserUtil;

import org.junit.Test;

/**
 * The college by the phone's location (VerificationCollege, /college/nearby,
 * /user/profile), by name (SuggestCollege, /search/suggest/v2, /college/match), or typed in for
 * review (/info/user/identity).
 */
public class CollegeVerifyTest extends AppHarness {

    /**
     * Every test here except the new-user one logs in with this number, so status() and the
     * profile checks all query the same server account.
     */
    static final String PHONE = "13800000008";

    /** Puts the phone at lat/lon (null: no fix) and opens the app as a status-5 user. */
    Activity verifyAt(String lat, String lon) throws Exception {
        // The location has to be stored before login, because the verification screen reads it
        // when it starts.
        placePhone(lat, lon);
        return loginAs(PHONE, "secret88", UserUtil.NOT_DATA);
    }

    void placePhone(String lat, String lon) {
        // clear() drops any earlier fix first. With null lat/lon, putString removes those keys,
        // which leaves no coordinates for the no-fix case. commit() writes synchronously, so the
        // values are there before the app reads them.
        app.getSharedPreferences(LocationClient.PREFS, Context.MODE_PRIVATE).edit().clear().putString("city", "北京")
                .putString("latitude", lat).putString("longitude", lon).putString("radius", "30").commit();
    }

    /** The app started anew (Launcher: status 5 to VerificationCollege, nobody logged in to Welcome). */
    Activity reopen() {
        Activity launcher = launch(Launcher.class);
        // Gives the launcher 800 ms to route before next() takes the activity it started.
        runFor(800);
        return next(launcher);
    }

    String status() {
        return server.callAs(PHONE, "/user/verify/status");
    }

    /** A dialog other than the progress one is up; confirms it. */
    void confirmNotice(String title) {
        // A progress dialog appears while the request runs, so the wait skips it and reads the
        // title of the result notice instead.
        waitFor(() -> dialog() != null && dialog().isShowing() && !(dialog() instanceof android.app.ProgressDialog));
        assertEquals(title, shadowOf(dialog()).getTitle().toString());
        confirm();
    }

    @Test
    public void verifyByLocation() throws Exception {
        // On the test server these coordinates have three colleges nearby, which selects the
        // many-colleges panel.
        Activity vc = verifyAt("39.9935", "116.3110");
        waitFor(() -> shown(vc, R.id.many_college));
        ListView list = vc.findViewById(R.id.college_list_view);
        // populateItems creates the child rows, so getChildAt(0) and the text lookups work without
        // a layout pass.
        shadowOf(list).populateItems();
        assertEquals(3, list.getCount());
        assertEquals("北京大学", ((TextView) list.getChildAt(0).findViewById(R.id.college_name)).getText().toString());
        // Index 2 is the last of the three rows.
        assertEquals(2, shadowOf(list).findIndexOfItemContainingText("中国人民大学"));
        shadowOf(list).clickFirstItemContainingText("北京大学");
        confirmNotice("注册成功");
        assertTrue(vc.isFinishing());
        assertTrue(next(vc) instanceof MainActivity);
        assertEquals(UserUtil.APPROVED_OR_LOCATION_SUCCEED, UserUtil.getUserStatus());
        // The local status and the server record both change; after success the server reports
        // status 2.
        assertTrue(status(), status().contains("\"status\":2"));
        assertTrue(server.callAs(PHONE, "/user/profile/detail").contains("北京大学"));
    }

    @Test
    public void nearbyCountPicksThePanel() throws Exception {
        // These coordinates have exactly one college nearby, so only the one-college panel shows.
        Activity one = verifyAt("31.2975", "121.5030");
        waitFor(() -> shown(one, R.id.one_college));
        assertEquals("复旦大学", ((TextView) one.findViewById(R.id.college_name)).getText().toString());
        assertTrue(!shown(one, R.id.many_college) && !shown(one, R.id.no_college));

        // Coordinates with no college near; reopen() goes back through Launcher, which takes this
        // status-5 user to verification again.
        placePhone("0.5", "0.5");
        Activity none = reopen();
        waitFor(() -> shown(none, R.id.no_college));
        assertTrue(!shown(none, R.id.one_college) && !shown(none, R.id.many_college));

        // With no fix at all the same no-college panel appears, and the server status stays 5.
        placePhone(null, null);
        Activity failed = reopen();
        waitFor(() -> shown(failed, R.id.no_college));
        assertTrue(status().contains("\"status\":5"));
    }

    /** SuggestCollege opened from the panel's "fill in" button; its list once filled. */
    Activity suggest(Activity vc, int button) {
        waitFor(() -> shown(vc, button));
        click(vc.findViewById(R.id.container), button);
        Activity sc = next(vc);
        assertTrue(fragment(sc) instanceof SuggestCollege);
        ListView list = sc.findViewById(R.id.search_list);
        // The suggest list starts with seven rows before anything is typed; waiting for them makes
        // sure the screen has loaded.
        waitFor(() -> list.getCount() == 7);
        return sc;
    }

    /** Types into the search box and picks the row once the list shows it. */
    void pick(Activity sc, String typed, String row) {
        type(sc.getWindow().getDecorView(), R.id.suggest_college, typed);
        ListView list = sc.findViewById(R.id.search_list);
        // populateItems runs on every poll because the rows change as search answers arrive. The
        // wait ends only when the list has settled. For "其他学校" that means it is the only row.
        // Otherwise the chosen row must be the last row: for example, 清华大学 at index 0 needs a
        // count of 1.
        waitFor(() -> { shadowOf(list).populateItems(); return shadowOf(list).findIndexOfItemContainingText(row) >= 0
                && list.getCount() == (row.equals("其他学校") ? 1 : shadowOf(list).findIndexOfItemContainingText(row) + 1); });
        shadowOf(list).clickFirstItemContainingText(row);
    }

    @Test
    public void findCollegeByName() throws Exception {
        Activity vc = verifyAt("40.0030", "116.3260");
        Activity sc = suggest(vc, R.id.fill_college_self_many);
        pick(sc, "清华", "清华大学");
        confirmNotice("注册成功");
        // SuggestCollege hands its result back to the verification activity, which then opens
        // MainActivity.
        returnResult(sc, vc);
        assertTrue(next(vc) instanceof MainActivity);
        assertTrue(server.callAs(PHONE, "/user/profile/detail").contains("清华大学"));
        assertEquals(UserUtil.APPROVED_OR_LOCATION_SUCCEED, UserUtil.getUserStatus());
    }

    @Test
    public void collegeNotAtMyLocation() throws Exception {
        Activity vc = verifyAt("39.9935", "116.3110");
        Activity sc = suggest(vc, R.id.fill_college_self_many);
        // Choosing a college far from the phone's location leads to ID-card upload, and the server
        // keeps status 4 with the chosen name.
        pick(sc, "浙江", "浙江大学");
        confirmNotice("验证未通过");
        returnResult(sc, vc);
        assertTrue(fragment(next(vc)) instanceof UploadStudentIDCard);
        assertTrue(status(), status().contains("\"status\":4") && status().contains("浙江大学"));
    }

    @Test
    public void newUserNotAtTheCollegeIsSubmitted() throws Exception {
        // The location is set before the app opens; since nobody is logged in, reopen() lands on
        // Welcome.
        placePhone("39.9935", "116.3110");
        String phone = "13900000009";
        Activity welcome = reopen();
        click(welcome.getWindow().getDecorView(), R.id.register);
        Activity register = next(welcome);
        type(register.getWindow().getDecorView(), R.id.phone, phone);
        type(register.getWindow().getDecorView(), R.id.password, "secret99");
        click(register.getWindow().getDecorView(), R.id.register);
        Activity vcode = next(register);
        // The SMS code is read from the test server once it has been issued.
        waitFor(() -> server.smsCode(phone) != null);
        type(vcode.getWindow().getDecorView(), R.id.vcode, server.smsCode(phone));
        click(vcode.getWindow().getDecorView(), R.id.submit);
        waitFor(vcode::isFinishing);
        // The results are passed back down the stack (vcode, then register, then welcome), so that
        // welcome goes on to the verification screen.
        returnResult(vcode, register);
        returnResult(register, welcome);
        Activity vc = next(welcome);
        Activity sc = suggest(vc, R.id.fill_college_self_many);
        pick(sc, "浙江", "浙江大学");
        // For a newly registered user the same mismatch shows "提交成功" and continues to
        // MainActivity, not to ID upload, while the server status is still 4.
        confirmNotice("提交成功");
        returnResult(sc, vc);
        assertTrue(next(vc) instanceof MainActivity);
        assertTrue(server.callAs(phone, "/user/verify/status").contains("\"status\":4"));
    }

    /** No college near and the typed name unknown: "其他学校" leads to the form, name filled in. */
    void toForm(Activity vc, String typed) {
        waitFor(() -> shown(vc, R.id.no_college));
        Activity sc = suggest(vc, R.id.input_college_info);
        pick(sc, typed, "其他学校");
        // Picking "其他学校" makes SuggestCollege finish itself.
        waitFor(sc::isFinishing);
        returnResult(sc, vc);
        assertTrue(shown(vc, R.id.upload_location));
        // The typed search text is carried over into the form's college name.
        assertEquals(typed, ((TextView) vc.findViewById(R.id.input_college_name)).getText().toString());
    }

    @Test
    public void manualCollegeAndCampus() throws Exception {
        Activity vc = verifyAt("0.5", "0.5");
        toForm(vc, "火星理工学院");
        type(vc.findViewById(R.id.container), R.id.college_campus, "东校区");
        click(vc.getWindow().getDecorView(), R.id.right);
        confirmNotice("提交成功");
        assertTrue(next(vc) instanceof MainActivity);
        // The server status must carry both the typed college and the campus.
        assertTrue(status(), status().contains("\"status\":4") && status().contains("火星理工学院") && status().contains("东校区"));
    }

    @Test
    public void manualFormNeedsACollegeName() throws Exception {
        Activity vc = verifyAt("0.5", "0.5");
        toForm(vc, "火星理工学院");
        // The college name is cleared after toForm filled it in, so only the campus is set.
        type(vc.findViewById(R.id.container), R.id.input_college_name, "");
        type(vc.findViewById(R.id.container), R.id.college_campus, "东校区");
        click(vc.getWindow().getDecorView(), R.id.right);
        // Gives the click handler time to post its toast before toast() reads it.
        runFor(500);
        waitFor(() -> true);
        assertEquals(str(R.string.empty_college_name), toast());
        // Nothing was submitted: the activity stays open and the campus never reaches the server.
        assertTrue(!vc.isFinishing() && !status().contains("东校区"));
    }
}
