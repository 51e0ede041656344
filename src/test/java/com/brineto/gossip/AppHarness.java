package com.brineto.gossip;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.brineto.gossip.consts.Consts;
import com.brineto.gossip.ui.Launcher;
import com.brineto.gossip.utils.EncryptUtil;
import com.brineto.gossip.utils.ServerUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/**
 * Runs the app under Robolectric against the server stand-in: the app is pointed at the server
 * through its own "host_key" setting, as the server dialog does; the helpers only do what the
 * Android host does (start the activity an Intent names, deliver results) and what a user does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {

    protected StubServer server;
    protected Context app;

    @Before
    public void startServer() throws Exception {
        server = StubServer.start();
        app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("host_key", 0).edit().putString("host_key", server.url()).commit();
        Consts.host = ServerUtil.getServerAddress(app);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper (and the network threads) until the condition holds, 15 s at most. */
    protected void waitFor(BooleanSupplier done) {
        long deadline = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    /** Lets the main looper's clock run on, e.g. past the splash delay. */
    protected void runFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms));
    }

    protected <T extends Activity> T launch(Class<T> cls) {
        return Robolectric.buildActivity(cls).setup().get();
    }

    /** Starts the activity that was last asked for (from the given one), as the host would. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertTrue("no activity started by " + from.getClass().getSimpleName(), intent != null);
        return (T) Robolectric.buildActivity(intentClass(intent), intent).setup().get();
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> intentClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /** Hands the finished child's result back to the activity that started it for a result. */
    protected void returnResult(Activity child, Activity parent) {
        ShadowActivity sc = shadowOf(child);
        assertTrue(child.isFinishing());
        ShadowActivity.IntentForResult asked = shadowOf(parent).getNextStartedActivityForResult();
        shadowOf(parent).receiveResult(asked.intent, sc.getResultCode(), sc.getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected void click(View root, int id) {
        View v = root.findViewById(id);
        assertTrue("no view " + id, v != null);
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected void type(View root, int id, String text) {
        ((TextView) root.findViewById(id)).setText(text);
    }

    protected String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    protected void confirm() {
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A user the server knows (status 1 is a complete profile at college 1001) logs in as a user
     * does: Launcher, Welcome, Login; returns the screen the app routes to (MainActivity, or
     * VerificationCollege for status 5).
     */
    protected Activity loginAs(String phone, String password, int status) throws Exception {
        server.createUser(phone, EncryptUtil.md5(password), status, 1001);
        Activity launcher = launch(Launcher.class);
        runFor(800);
        Activity welcome = next(launcher);
        click(welcome.getWindow().getDecorView(), R.id.login);
        Activity login = next(welcome);
        View root = login.getWindow().getDecorView();
        type(root, R.id.phone, phone);
        type(root, R.id.password, password);
        click(root, R.id.login);
        waitFor(login::isFinishing);
        returnResult(login, welcome);
        return next(welcome);
    }

    protected String str(int id, Object... args) {
        return app.getString(id, args);
    }

    /**
     * A finger drags from the middle of the view by (dx, dy) pixels, through the window as the
     * touch screen delivers it; the first touch puts the window in touch mode.
     */
    protected void drag(View v, int dx, int dy) {
        ((android.app.ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation().setInTouchMode(true);
        shadowOf(Looper.getMainLooper()).idle();
        int[] at = new int[2];
        v.getLocationOnScreen(at);
        float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
        long t = android.os.SystemClock.uptimeMillis();
        inject(t, t, android.view.MotionEvent.ACTION_DOWN, x, y);
        for (int i = 1; i <= 10; i++) {
            inject(t, t + i * 20, android.view.MotionEvent.ACTION_MOVE, x + dx * i / 10f, y + dy * i / 10f);
        }
        inject(t, t + 400, android.view.MotionEvent.ACTION_UP, x + dx, y + dy);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void inject(long down, long t, int action, float x, float y) {
        org.robolectric.shadows.ShadowUiAutomation.injectInputEvent(android.view.MotionEvent.obtain(down, t, action, x, y, 0));
    }
}
