package com.nortevo.pmrbcn;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.provider.Settings;
import android.view.View;

import com.nortevo.pmrbcn.db.Master_Helper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.FileOutputStream;

/**
 * The start command's launcher (README), not part of the test run: starts the stand-in server with
 * the sample CSV, starts the app as Android does, lets it run, taps the map, prints the app's log
 * and the server's output, and saves the window as target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        // Both URLs serve the CSV, so the import succeeds on the first try.
        try (OutsideServer server = new OutsideServer(OutsideServer.CSV, OutsideServer.CSV)) {
            Application app = RuntimeEnvironment.getApplication();
            Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f3a9c20e1b7d864");
            // The user answers the location prompt with "allow".
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            // Six seconds of looper time for the download, the import and the licence check to
            // finish.
            long end = System.currentTimeMillis() + 6_000;
            OutsideServer.idleUntil(() -> System.currentTimeMillis() > end);
            activity.findViewById(R.id.mMapV).performClick();
            // An always-true condition idles the looper once, so the tap's work is done before
            // drawing.
            OutsideServer.idleUntil(() -> true);

            View window = activity.getWindow().getDecorView();
            // Uses the decor view's size after layout; NATIVE graphics mode is what makes draw
            // produce real pixels.
            Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
            window.draw(new Canvas(screen));
            try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
                screen.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("== stand-in server output\n" + server.output());
            System.out.println("== rows in reservas: " + DatabaseUtils.queryNumEntries(
                    new Master_Helper(app).getReadableDatabase(), "reservas"));
            // Prints null if the app started no other activity.
            System.out.println("== activity the app started: " + shadowOf(activity).getNextStartedActivity());
            System.out.println("== AppJmrdcPref: " + app.getSharedPreferences("AppJmrdcPref", 0).getAll());
            System.out.println("== window saved as target/screen.png");
        }
    }
}
