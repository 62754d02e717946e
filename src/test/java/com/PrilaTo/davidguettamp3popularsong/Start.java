/*
 * Launches the screen class named by the screen system property under Robolectric with native
 * graphics, then prints its title, list rows and player state and writes a PNG of its window.
 * ScreenHarness supplies the HTTP server, the class prefix P, the pumping of queued work and the
 * view helpers. The server is started before the activity so its remote entries can load, and the
 * finally block stops it even if launching fails.
 */
package com.PrilaTo.davidguettamp3popularsong;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts one screen as the launcher does, under Robolectric:
 * {@code mvn -q test -Dtest=Start -Dscreen=Audio542684}. Serves the data's remote entries at
 * http://localhost:8080/, lets the screen load its list and auto-play its first track, prints
 * what it shows and saves a picture of it to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        String screen = System.getProperty("screen", "Audio542684");
        HttpServer server = null;
        try {
            // An IOException here means port 8080 is in use; the run goes on without a server and
            // server stays null.
            server = ScreenHarness.server(8080);
        } catch (IOException e) {
            System.out.println("Port 8080 is taken: the remote entries are not served (" + e.getMessage() + ")");
        }
        try {
            ScreenHarness harness = new ScreenHarness();
            // A MAIN/LAUNCHER intent with class name P plus the screen name starts the activity
            // the way the launcher would.
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setClassName(harness.app, ScreenHarness.P + screen);
            Activity activity = Robolectric.buildActivity(Class.forName(ScreenHarness.P + screen).asSubclass(Activity.class), launch).setup().get();
            harness.pump();
            harness.pass(3000);
            ScreenHarness.layout(activity);
            View decor = activity.getWindow().getDecorView();
            System.out.println("Screen: " + screen);
            System.out.println("Title:  " + activity.getTitle());
            for (String row : ScreenHarness.rows(activity)) {
                System.out.println("Row:    " + row);
            }
            System.out.println("Player: " + ScreenHarness.text(decor, R.id.track_title)
                    + "  " + ScreenHarness.text(decor, R.id.time_current) + " / " + ScreenHarness.text(decor, R.id.time_total)
                    + (decor.findViewById(R.id.pause).getVisibility() == View.VISIBLE ? "  (playing)" : "  (not playing)"));
            // The bitmap takes the decor view's laid-out size; createBitmap throws if that width
            // or height is zero.
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            File file = new File("target/screen.png");
            try (OutputStream out = new FileOutputStream(file)) {
                // PNG is lossless, so the quality value 100 has no effect on the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Picture: " + file.getAbsolutePath());
        } finally {
            // Null only when port 8080 was taken and no server was started.
            if (server != null) {
                server.stop(0);
            }
        }
    }
}
