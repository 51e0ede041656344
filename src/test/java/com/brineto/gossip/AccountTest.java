/*
 * Drives the app's account flows through its real screens under Robolectric: start routing,
 * registering, logging in with a password or a third-party account, resetting and changing the
 * password, and logging out. Each test walks screen to screen the way the host would: it clicks a
 * button, starts the Intent the app asked for, and hands finished screens' results back up the
 * chain in child-to-parent order. Assertions check both what the UI shows (toasts, next screen)
 * and the server's state, the latter through direct login calls whose reply codes confirm which
 * password is in force.
 */
package com.brineto.gossip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.brineto.gossip.netapi.request.BrinetoResponse;
import com.brineto.gossip.ui.Launcher;
import com.brineto.gossip.ui.MainActivity;
import com.brineto.gossip.ui.VerificationCollege;
import com.brineto.gossip.ui.Welcome;
import com.brineto.gossip.utils.EncryptUtil;
import com.brineto.gossip.utils.UserUtil;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;

/** Start routing, register, log in, third-party log in, reset and change password, log out. */
public class AccountTest extends AppHarness {

    private static final String PHONE = "13800000001";

    // ---- start routing ----

    @Test
    public void startRoutesNewUserToWelcomeAndUserWithoutCollegeToVerification() throws Exception {
        // With no saved login, the splash routes to Welcome.
        assertTrue(next(splash()) instanceof Welcome);
        // A splash left before its time is up routes nowhere.
        ActivityController<Launcher> left = Robolectric.buildActivity(Launcher.class).setup().pause();
        runFor(800);
        assertTrue(left.get().isFinishing());
        assertNull(shadowOf(left.get()).getNextStartedActivity());
        // A user whose status is NOT_DATA has no college, so login routes to college verification,
        // and the next start routes there again because the login is remembered.
        assertTrue(loginAs(PHONE, "abc123", UserUtil.NOT_DATA) instanceof VerificationCollege);
        assertTrue(next(splash()) instanceof VerificationCollege);
    }

    // ---- register ----

    @Test
    public void registerThroughLogin() throws Exception {
        Activity welcome = next(splash());
        Activity login = open(welcome, R.id.login);
        Activity register = open(login, R.id.register);
        type(root(register), R.id.phone, "13900000009");
        type(root(register), R.id.password, "abc123");
        Activity vcode = open(register, R.id.register);
        // The server records the SMS code it would have sent; the test waits until the code exists
        // and then types it.
        waitFor(() -> server.smsCode("13900000009") != null);
        type(root(vcode), R.id.vcode, server.smsCode("13900000009"));
        click(root(vcode), R.id.submit);
        waitFor(vcode::isFinishing);
        // Results go back in child-to-parent order, so each screen finishes in turn before Welcome
        // routes on.
        returnResult(vcode, register);
        returnResult(register, login);
        waitFor(login::isFinishing);
        returnResult(login, welcome);
        // A new user has no college yet.
        assertTrue(next(welcome) instanceof VerificationCollege);
        assertTrue(UserUtil.isLogin());
        // Code 0 is what the server returns for a successful login, here with the password chosen
        // at registration.
        assertEquals(0, loginCode("13900000009", "abc123"));
    }

    @Test
    public void registerChecksPhonePasswordTermsAndCode() throws Exception {
        // Register is opened straight from Welcome here, not through Login.
        Activity register = open(next(splash()), R.id.register);
        View r = root(register);
        // Checks run in order: empty phone, rejected phone, short password, terms not agreed. Each
        // stage fixes only the previous error.
        assertEquals(str(R.string.empty_phone), clickForToast(r, R.id.register));
        type(r, R.id.phone, "23800000000");
        assertEquals(str(R.string.phone_error), clickForToast(r, R.id.register));
        type(r, R.id.phone, "13900000009");
        type(r, R.id.password, "abc");
        assertEquals(str(R.string.invalid_password_size), clickForToast(r, R.id.register));
        type(r, R.id.password, "abc123");
        // This click turns the agreement off, so the next attempt must fail on the terms; the
        // second click below turns it back on.
        click(r, R.id.agree);
        assertEquals(str(R.string.agree_privacy), clickForToast(r, R.id.register));
        assertNull(shadowOf(register).getNextStartedActivity());
        click(r, R.id.agree);
        Activity vcode = open(register, R.id.register);
        waitFor(() -> server.smsCode("13900000009") != null);
        View v = root(vcode);
        // Submitting with no code typed is refused, and the screen stays open.
        assertEquals(str(R.string.invalid_vcode), clickForToast(v, R.id.submit));
        assertFalse(vcode.isFinishing());
        // Resending counts down and then offers the code again.
        TextView again = v.findViewById(R.id.re_vcode);
        click(v, R.id.re_vcode);
        waitFor(() -> str(R.string.request_vcode_after, 59).contentEquals(again.getText()));
        assertFalse(again.isEnabled());
        // Advances the looper clock past the whole 60-second countdown, after which the resend
        // button is enabled again.
        runFor(60000);
        assertEquals(str(R.string.request_vcode), again.getText().toString());
        assertTrue(again.isEnabled());
    }

    // ---- log in ----

    @Test
    public void logInOpensMainAndStaysLoggedInAtNextStart() throws Exception {
        assertTrue(loginAs(PHONE, "abc123", UserUtil.NORMAL_USER) instanceof MainActivity);
        assertTrue(server.loggedIn(PHONE));
        assertTrue(next(splash()) instanceof MainActivity);
    }

    @Test
    public void logInRefusesWrongPasswordAndHintsForgottenOneTheFourthTime() throws Exception {
        // errorCount is static: a fresh process starts at 0 (Robolectric keeps statics between tests).
        Field count = BrinetoResponse.class.getDeclaredField("errorCount");
        count.setAccessible(true);
        // Resets the counter so the hint appears on exactly the fourth wrong password of this
        // test.
        count.setInt(null, 0);
        server.createUser(PHONE, EncryptUtil.md5("abc123"), UserUtil.NORMAL_USER, 1001);
        Activity login = open(next(splash()), R.id.login);
        View r = root(login);
        assertEquals(str(R.string.empty_phone), clickForToast(r, R.id.login));
        type(r, R.id.phone, PHONE);
        assertEquals(str(R.string.invalid_password), clickForToast(r, R.id.login));
        // Wrong passwords 1 to 3 show password_error and the fourth shows the forgot-password
        // hint. The password field is cleared after each refusal.
        for (int i = 1; i <= 4; i++) {
            type(r, R.id.password, "wrong1");
            assertEquals(str(i < 4 ? R.string.password_error : R.string.forget_password), clickForToast(r, R.id.login));
            assertEquals("", ((TextView) r.findViewById(R.id.password)).getText().toString());
        }
        assertFalse(login.isFinishing());
        assertFalse(UserUtil.isLogin());
    }

    // ---- third-party log in ----

    @Test
    public void thirdPartyLogInFromLogin() throws Exception {
        Activity welcome = next(splash());
        Activity login = open(welcome, R.id.login);
        // The third-party login button completes the login without further input, so Login
        // finishes by itself.
        click(root(login), R.id.ib_login_qq);
        waitFor(login::isFinishing);
        returnResult(login, welcome);
        // A third-party account the server did not know gets no college, so it routes to
        // verification.
        assertTrue(next(welcome) instanceof VerificationCollege);
        assertTrue(UserUtil.isLogin());
        assertTrue(server.loggedIn("tp:1:stub_qq"));
    }

    @Test
    public void thirdPartyLogInFromRegisterReturnsThroughLogin() throws Exception {
        // This third-party account already exists with a complete profile, so the app routes it to
        // MainActivity.
        server.createUser("tp:3:stub_sina", "x", UserUtil.NORMAL_USER, 1001);
        Activity welcome = next(splash());
        Activity login = open(welcome, R.id.login);
        Activity register = open(login, R.id.register);
        click(root(register), R.id.ib_login_weibo);
        waitFor(register::isFinishing);
        returnResult(register, login);
        // Login finishes as soon as it receives Register's third-party login result.
        assertTrue(login.isFinishing());
        returnResult(login, welcome);
        assertTrue(next(welcome) instanceof MainActivity);
        assertTrue(server.loggedIn("tp:3:stub_sina"));
    }

    // ---- reset password ----

    @Test
    public void resetPasswordLogsInWithTheNewOne() throws Exception {
        server.createUser(PHONE, EncryptUtil.md5("abc123"), UserUtil.NORMAL_USER, 1001);
        Activity welcome = next(splash());
        Activity login = open(welcome, R.id.login);
        Activity reset = open(login, R.id.iforgot);
        View r = root(reset);
        type(r, R.id.phone, PHONE);
        type(r, R.id.password, "new456");
        click(r, R.id.request_vcode);
        waitFor(() -> server.smsCode(PHONE) != null);
        // Asking for the reset without typing the code is refused.
        assertEquals(str(R.string.invalid_vcode), clickForToast(r, R.id.reset));
        type(r, R.id.vcode, server.smsCode(PHONE));
        click(r, R.id.reset);
        waitFor(reset::isFinishing);
        assertEquals(str(R.string.reset_succeed), toast());
        returnResult(reset, login);
        returnResult(login, welcome);
        // After a reset the app is logged in with the new password.
        assertTrue(next(welcome) instanceof MainActivity);
        assertEquals(0, loginCode(PHONE, "new456"));
        // Code 102 is what the server returns for the old password once it has been replaced.
        assertEquals(102, loginCode(PHONE, "abc123"));
    }

    // ---- change password ----

    @Test
    public void changePasswordFromSettings() throws Exception {
        Activity change = openChangePassword();
        View r = root(change);
        type(r, R.id.old_password, "abc123");
        type(r, R.id.new_password, "new456");
        click(r, R.id.right);
        waitFor(change::isFinishing);
        assertEquals(str(R.string.modify_succeed), toast());
        assertEquals(0, loginCode(PHONE, "new456"));
        assertEquals(102, loginCode(PHONE, "abc123"));
    }

    @Test
    public void changePasswordNeedsTheRightOldOne() throws Exception {
        Activity change = openChangePassword();
        View r = root(change);
        type(r, R.id.new_password, "new456");
        // Submitting without the old password gives input_password; a wrong old password gives
        // password_error. Neither closes the screen.
        assertEquals(str(R.string.input_password), clickForToast(r, R.id.right));
        type(r, R.id.old_password, "wrong1");
        assertEquals(str(R.string.password_error), clickForToast(r, R.id.right));
        assertFalse(change.isFinishing());
        // The stored password is unchanged after the refused attempts.
        assertEquals(0, loginCode(PHONE, "abc123"));
    }

    // ---- log out ----

    @Test
    public void logOutShowsWelcomeAndKeepsThePhone() throws Exception {
        Activity main = loginAs(PHONE, "abc123", UserUtil.NORMAL_USER);
        click(root(main), R.id.my);
        click(root(main), R.id.logout);
        // Cancelling keeps the user logged in.
        assertEquals(str(R.string.logout_sure), shadowOf(dialog()).getMessage().toString());
        // The negative button dismisses the confirmation without logging out.
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(UserUtil.isLogin());
        click(root(main), R.id.logout);
        confirm();
        waitFor(() -> !UserUtil.isLogin());
        // Confirming logs out on the server as well as locally.
        assertFalse(server.loggedIn(PHONE));
        // MainActivity (singleTop, on top) gets the logged-out Intent (code 102) and shows Welcome.
        Intent out = shadowOf(main).getNextStartedActivity();
        assertEquals(102, out.getIntExtra("code", 0));
        // onNewIntent is protected on Activity, so the test calls it through reflection, as the
        // host would deliver the Intent to the singleTop activity.
        ReflectionHelpers.callInstanceMethod(main, "onNewIntent", ReflectionHelpers.ClassParameter.from(Intent.class, out));
        Activity welcome = next(main);
        assertTrue(welcome instanceof Welcome);
        assertTrue(main.isFinishing());
        Activity login = open(welcome, R.id.login);
        // The next Login shows the remembered phone masked, so only the password has to be typed.
        assertEquals("138****0001", ((TextView) root(login).findViewById(R.id.phone)).getText().toString());
        type(root(login), R.id.password, "abc123");
        click(root(login), R.id.login);
        waitFor(login::isFinishing);
        returnResult(login, welcome);
        assertTrue(next(welcome) instanceof MainActivity);
    }

    // ---- helpers ----

    private Activity splash() {
        Activity launcher = launch(Launcher.class);
        // Runs the looper clock past the splash delay so the launcher starts its next screen.
        runFor(800);
        return launcher;
    }

    /** Clicks the view and returns the screen the app opened from it. */
    private Activity open(Activity from, int id) {
        click(root(from), id);
        return next(from);
    }

    /** Clicks and waits for the toast the click (or the server's answer to it) brings. */
    private String clickForToast(View root, int id) {
        // Counting toasts first means a toast shown by an earlier click is not mistaken for this
        // one.
        int before = ShadowToast.shownToastCount();
        click(root, id);
        waitFor(() -> ShadowToast.shownToastCount() > before);
        return toast();
    }

    private Activity openChangePassword() throws Exception {
        Activity main = loginAs(PHONE, "abc123", UserUtil.NORMAL_USER);
        click(root(main), R.id.my);
        return open(main, R.id.change_password);
    }

    /** The server's reply code when the phone logs in with this password. */
    private int loginCode(String phone, String password) {
        // Calls the login endpoint directly with the MD5 of the password, as the app sends it, so
        // the server's stored password is checked without going through the UI.
        return code(server.callAs(phone, "/user/login", "name", phone, "pwd", EncryptUtil.md5(password)));
    }

    private static int code(String reply) {
        return JsonParser.parseString(reply).getAsJsonObject().get("code").getAsInt();
    }
}
