package com.nortevo.pmrbcn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class LicenceTest {
    /**
     * Stored as ANDROID_ID before each test; the expected request URLs embed it, so both change
     * together.
     */
    private static final String DEVICE = "5f3a9c20e1b7d864";
    private Application app;
    private SharedPreferences licence;

    @Before
    public void device() {
        app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE);
        licence = app.getSharedPreferences("AppJmrdcPref", Context.MODE_PRIVATE);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    private static long records(OutsideServer server) {
        // Each InsLog post appears in the server output as one line starting with "ins_log.php ".
        return server.output().lines().filter(line -> line.startsWith("ins_log.php ")).count();
    }

    private static void assertRefused(MainActivity activity) {
        Intent refused = shadowOf(activity).getNextStartedActivity();
        assertEquals(RefusedActivity.class.getName(), refused.getComponent().getClassName());
        // Together these flags make the refused screen replace the whole task, so back cannot
        // return to MainActivity.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, refused.getFlags());
        RefusedActivity screen = Robolectric.buildActivity(RefusedActivity.class, refused).setup().get();
        TextView text = (TextView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("TERMINAL NO autorizado, contactar con SoporteApp", text.getText().toString());
    }

    @Test
    public void theServerRefusesTheDeviceAndTheNextStartIsRefusedAtOnce() throws Exception {
        try (OutsideServer server = new OutsideServer("-", "-")) {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            // Nothing is started before the server answers; the refusal comes from the background
            // check.
            assertNull(shadowOf(activity).getNextStartedActivity());
            // 9999 is the default so the wait cannot end on a missing key; -1 is what a refused
            // device stores.
            OutsideServer.idleUntil(() -> licence.getInt("usos", 9999) == -1);

            assertRefused(activity);
            assertTrue(ShadowToast.showedToast(" TERMINAL NO autorizado, contactar con SoporteApp"));
            assertEquals("NO", licence.getString("autoriza", ""));
            String output = server.output();
            assertTrue(output, output.contains("find_dev.php?bb=dispositivos&imei=" + DEVICE + "&lkl=YOUR_API_KEY&company=PmrLoc -> 200"));
            assertTrue(output, output.contains("POST https://servidor-app.example/21ws0772/ins_dev.php -> 403"));

            // This start is refused from the stored licence alone, before any server answer could
            // arrive.
            MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
            assertRefused(next);
        }
    }

    @Test
    public void withoutTheServerAStartCostsOneUseUntilNoneAreLeft() {
        // No server is running, so the licence check gets no answer and counts a use instead.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // One start without a server takes one use and leaves 9998.
        OutsideServer.idleUntil(() -> licence.getInt("usos", 9999) == 9998);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("SI", licence.getString("autoriza", ""));

        // With -1 uses left, the next start is refused with no server involved.
        licence.edit().putInt("usos", -1).commit();
        assertRefused(Robolectric.buildActivity(MainActivity.class).setup().get());
    }

    @Test
    public void insLogPostsOncePerPairAndHour() throws Exception {
        try (OutsideServer server = new OutsideServer("-", "-")) {
            Robolectric.buildActivity(MainActivity.class).setup();
            OutsideServer.idleUntil(() -> records(server) == 1);
            // The first record's query string; sorting its fields makes the check independent of
            // parameter order.
            String record = server.output().split("\nins_log.php ")[1].split("\n")[0];
            String[] fields = record.split("&");
            Arrays.sort(fields);
            assertEquals("[activity=MainActivity, dato1=main, dato2=main, id=0, imei=" + DEVICE
                    + ", paquete=com.nortevo.pmrbcn, version=1.0]", Arrays.toString(fields));

            // The same pair as the start's record within the hour, so no post; the new pair posts
            // once.
            MainActivity.InsLog(app, "MainActivity", "main", "main");
            MainActivity.InsLog(app, "MapsFragment", "mapa", "gps");
            OutsideServer.idleUntil(() -> server.output().contains("dato1=mapa"));
            // One more second of idling gives a late duplicate post time to appear before
            // counting.
            long until = System.currentTimeMillis() + 1000;
            OutsideServer.idleUntil(() -> System.currentTimeMillis() > until);
            assertEquals(2, records(server));
        }
    }
}
