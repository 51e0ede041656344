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
        // Each test is a fresh app process: the static state the app kept in the last test's JVM
        // run (push notification tallies, the one-guide-at-a-time flag, the feed's latest-post
        // cursor that counts new posts) starts empty again.
        com.brineto.gossip.receiver.PushDataDispatcher.clear();
        for (String cursor : new String[]{"latestNidMap", "latestRtMap"}) {
            java.lang.reflect.Field field = com.brineto.gossip.adapter.FeedsAdapter.class.getDeclaredField(cursor);
            field.setAccessible(true);
            ((java.util.Map<?, ?>) field.get(null)).clear();
        }
        com.brineto.gossip.ui.Guide.GuideHelper.dismissGuide();
        server = StubServer.start();
        app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("host_key", Context.MODE_PRIVATE).edit().putString("host_key", server.url()).commit();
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

    /** Every Volley network thread waits for work and the main looper has nothing left to run. */
    protected static boolean volleyIdle() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t instanceof com.android.volley.NetworkDispatcher && t.getState() != Thread.State.WAITING) return false;
        }
        return shadowOf(Looper.getMainLooper()).isIdle();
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
        // By the request code of that start: receiveResult looks it up by Intent filter, and all
        // ReusingActivity Intents are filter-equal (only their extras differ).
        shadowOf(parent).callOnActivityResult(asked.requestCode, sc.getResultCode(), sc.getResultIntent());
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

    /** The entries of the open list dialog. */
    protected java.util.List<String> items() {
        java.util.List<String> l = new java.util.ArrayList<>();
        for (CharSequence c : shadowOf(dialog()).getItems()) l.add(c.toString());
        return l;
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

    protected static View root(Activity a) {
        return a.getWindow().getDecorView();
    }

    protected static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    protected static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    protected static boolean shown(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The fragment ReusingActivity hosts. */
    protected static Object fragment(Activity a) {
        return ((android.support.v4.app.FragmentActivity) a).getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    protected String str(int id, Object... args) {
        return app.getString(id, args);
    }

    /** The first shown view with this id under root, or null. */
    protected static View shown(View v, int id) {
        if (v.getId() == id && v.isShown()) return v;
        if (v instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
            View r = shown(((android.view.ViewGroup) v).getChildAt(i), id);
            if (r != null) return r;
        }
        return null;
    }

    /** Whether a shown TextView under root contains the text. */
    protected static boolean showsText(View v, String text) {
        if (v instanceof TextView && v.isShown() && ((TextView) v).getText().toString().contains(text)) return true;
        if (v instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++)
            if (showsText(((android.view.ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }

    /** The shown list row that contains the text, or null. */
    protected static View row(android.widget.ListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) if (showsText(list.getChildAt(i), text)) return list.getChildAt(i);
        return null;
    }

    /** Taps (or long-presses) the list row that shows the text, as the user does. */
    protected void tapRow(android.widget.ListView list, String text, boolean longPress) {
        View row = row(list, text);
        int pos = list.getPositionForView(row);
        if (longPress) list.getOnItemLongClickListener().onItemLongClick(list, row, pos, 0);
        else list.performItemClick(row, pos, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks an item of the latest items dialog. */
    protected void pick(int which) {
        dialog().getListView().performItemClick(null, which, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The user leaves the activity and comes back to it (e.g. back from a screen it opened). */
    protected void comeBack(Activity a) {
        org.robolectric.util.ReflectionHelpers.callInstanceMethod(Activity.class, a, "performPause");
        org.robolectric.util.ReflectionHelpers.callInstanceMethod(Activity.class, a, "performResume",
                org.robolectric.util.ReflectionHelpers.ClassParameter.from(boolean.class, false),
                org.robolectric.util.ReflectionHelpers.ClassParameter.from(String.class, "back"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Puts a photo of one colour on the phone (its storage mounted) as a camera app saves one: in
     * the media store, which the image pickers query; returns its file path.
     */
    protected String addPhoneImage(String name, int color) throws java.io.IOException {
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        Robolectric.setupContentProvider(org.robolectric.fakes.FakeMediaProvider.class, android.provider.MediaStore.AUTHORITY);
        android.content.ContentValues v = new android.content.ContentValues();
        v.put(android.provider.MediaStore.Images.Media.DISPLAY_NAME, name);
        v.put(android.provider.MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        android.net.Uri uri = app.getContentResolver().insert(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
        try (java.io.OutputStream out = app.getContentResolver().openOutputStream(uri)) {
            writeJpeg(out, color);
        }
        try (android.database.Cursor c = app.getContentResolver().query(uri,
                new String[]{android.provider.MediaStore.Images.Media.DATA}, null, null, null)) {
            c.moveToFirst();
            return c.getString(0);
        }
    }

    /** A 640x480 JPEG of one colour. */
    protected static void writeJpeg(java.io.OutputStream out, int color) {
        android.graphics.Bitmap b = android.graphics.Bitmap.createBitmap(640, 480, android.graphics.Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        b.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
    }

    /** The page a ReusingActivity intent opens (the fragment's simple name), or null. */
    protected static String pageName(Intent i) {
        String f = i == null ? null : i.getStringExtra("reusing_fragment");
        return f == null ? null : f.substring(f.lastIndexOf('.') + 1);
    }

    /** Ends an activity as the host does once it is finished: pause, stop, destroy. */
    protected void destroy(Activity a) {
        android.app.Instrumentation in = org.robolectric.shadows.ShadowInstrumentation.getInstrumentation();
        in.callActivityOnPause(a);
        in.callActivityOnStop(a);
        in.callActivityOnDestroy(a);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A message from the push service, as its broadcast reaches the app (stubs/libs/com/baidu/frontia). */
    protected void push(String json) {
        app.sendBroadcast(new Intent("com.baidu.android.pushservice.action.MESSAGE").setPackage(app.getPackageName())
                .putExtra("message_string", json));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens MainActivity's tab (0 home, 1 discover, 2 messages, 3 mine); returns its page's view. */
    protected View tab(Activity main, int tab) {
        click(main.getWindow().getDecorView(), new int[]{R.id.main, R.id.discover, R.id.message, R.id.my}[tab]);
        return ((android.support.v4.app.FragmentActivity) main).getSupportFragmentManager().findFragmentByTag("main_page_" + tab).getView();
    }

    /** The content of the popup window shown last (share popups, tag cards, menus). */
    protected View popup() {
        return shadowOf((android.app.Application) app).getLatestPopupWindow().getContentView();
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
