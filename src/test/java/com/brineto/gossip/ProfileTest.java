/*
 * Robolectric tests drive the profile-completion screen for an account whose department and gender
 * are unset. They check both the fields shown and the profile the test server stores. openProfile
 * logs in on its first call, opens the "mine" tab's profile row and returns once the college name
 * has loaded; later calls in the same test reuse the main activity. detail() returns the stored
 * profile as raw text that assertions search.
 */
package com.brineto.gossip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.brineto.gossip.fragment.Profile;
import com.brineto.gossip.utils.UserUtil;

import org.junit.Test;

/** Completing the profile (Profile, /user/profile/detail, /college/department, /user/profile). */
public class ProfileTest extends AppHarness {

    static final String PHONE = "13800000013";

    /**
     * Null until the first openProfile; after that, later calls skip the login and the tab switch.
     */
    Activity main;

    /** A user whose department and gender are missing opens the "mine" tab's profile row. */
    Activity openProfile() throws Exception {
        if (main == null) {
            main = loginAs(PHONE, "secret13", UserUtil.APPROVED_OR_LOCATION_SUCCEED);
            click(main.getWindow().getDecorView(), R.id.my);
        }
        waitFor(() -> main.findViewById(R.id.profile) != null);
        click(main.getWindow().getDecorView(), R.id.profile);
        Activity p = next(main);
        // Profile is hosted in android.R.id.content of a plain FragmentActivity, so the check is
        // on the fragment rather than the activity class.
        assertTrue(((android.support.v4.app.FragmentActivity) p).getSupportFragmentManager()
                .findFragmentById(android.R.id.content) instanceof Profile);
        // The college field fills only after the profile detail loads; fields read earlier would
        // be empty.
        waitFor(() -> text(p, R.id.college_edit).length() > 0);
        return p;
    }

    String detail() {
        return server.callAs(PHONE, "/user/profile/detail");
    }

    /** Taps the department field and waits for its list. */
    void openDepartments(Activity p) {
        click(p.getWindow().getDecorView(), R.id.department);
        // A ProgressDialog shown while the list loads would also pass a bare isShowing check, so
        // it is excluded.
        waitFor(() -> dialog() != null && dialog().isShowing() && !(dialog() instanceof android.app.ProgressDialog));
    }

    void pickDepartment(Activity p, int which) {
        openDepartments(p);
        shadowOf(dialog()).clickOnItem(which);
    }

    @Test
    public void completeProfile() throws Exception {
        Activity p = openProfile();
        assertEquals("北京大学", text(p, R.id.college_edit));
        assertEquals("", text(p, R.id.department));
        assertTrue(!shown(p, R.id.is_boy) && !shown(p, R.id.is_girl));
        pickDepartment(p, 1);
        assertEquals("数学科学学院", text(p, R.id.department));
        click(p.getWindow().getDecorView(), R.id.girl);
        assertTrue(shown(p, R.id.is_girl) && !shown(p, R.id.is_boy));
        click(p.getWindow().getDecorView(), R.id.save);
        waitFor(p::isFinishing);
        assertEquals(str(R.string.info_uploaded), toast());
        assertEquals(UserUtil.NORMAL_USER, UserUtil.getUserStatus());
        // The girl choice is stored as sex 0, and list item 1 as department 1001002.
        assertTrue(detail(), detail().contains("\"did\":1001002,\"sex\":0") && detail().contains("\"cs\":true"));
        returnResult(p, main);
        waitFor(() -> str(R.string.see_myself).equals(text(main, R.id.title_text)));
    }

    /** The departments the department field offers, the dialog closed again. */
    java.util.List<String> departments(Activity p) {
        openDepartments(p);
        java.util.List<String> l = items();
        // Dismissing after reading lets the next openDepartments wait for a newly opened list.
        dialog().dismiss();
        return l;
    }

    /** The college field, its confirmation and the verification screen, where the server moves the user to college cid. */
    void changeCollege(Activity p, int cid, String name) {
        click(p.getWindow().getDecorView(), R.id.college_edit);
        confirm();
        Activity vc = next(p);
        // The move to college cid is made on the server while the verification screen is open.
        // Once that screen's result is returned, the wait below needs the profile to show the new
        // college name.
        server.callAs(PHONE, "/user/profile", "collegeId", "" + cid, "did", "0", "role", "-1");
        vc.finish();
        returnResult(vc, p);
        waitFor(() -> name.equals(text(p, R.id.college_edit)));
    }

    @Test
    public void departmentsFollowTheCollegeShown() throws Exception {
        Activity p = openProfile();
        server.setCanChangeCollege(PHONE, true);
        java.util.List<String> pku = departments(p);
        assertTrue(pku.toString(), pku.contains("数学科学学院"));
        changeCollege(p, 1002, "清华大学");
        assertTrue(departments(p).contains("建筑学院"));
        changeCollege(p, 1001, "北京大学");
        // Back at college 1001, the list must equal the first one read, element for element.
        assertEquals(pku, departments(p));
    }

    @Test
    public void departmentAndGenderAreNeeded() throws Exception {
        Activity p = openProfile();
        click(p.getWindow().getDecorView(), R.id.boy);
        click(p.getWindow().getDecorView(), R.id.save);
        assertEquals(str(R.string.empty_department_name), toast());
        // Backing out asks profile_close_sure and closes without saving; the next openProfile
        // reuses main.
        p.onBackPressed();
        assertEquals(str(R.string.profile_close_sure), shadowOf(dialog()).getMessage().toString());
        confirm();
        returnResult(p, main);

        Activity q = openProfile();
        pickDepartment(q, 0);
        click(q.getWindow().getDecorView(), R.id.save);
        assertEquals(str(R.string.empty_sex), toast());
        runFor(1000);
        waitFor(() -> true);
        // After a second of run time the screen is still open, and the server still holds did 0
        // and sex -1.
        assertTrue(!q.isFinishing() && detail().contains("\"did\":0,\"sex\":-1"));
    }
}
