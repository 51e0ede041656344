package com.brineto.gossip;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.brineto.gossip.ui.Launcher;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (README): starts the server stand-in, points the app at it, launches the
 * splash in Robolectric (the app's host here) and prints, and draws under target/screens/, each
 * screen that opens.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppHarness {

    @Test
    public void start() throws Exception {
        System.out.println("server stand-in at " + server.url());
        Activity screen = launch(Launcher.class);
        show(screen);
        runFor(800);
        while (shadowOf(screen).peekNextStartedActivity() != null && screen.isFinishing()) {
            screen = next(screen);
            waitFor(() -> true);
            show(screen);
        }
    }

    private void show(Activity a) throws Exception {
        View root = a.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        File png = new File(dir, a.getClass().getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + a.getClass().getSimpleName() + " (" + png + ")");
    }
}
