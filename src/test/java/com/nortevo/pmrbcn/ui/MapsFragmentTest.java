/*
 * Robolectric tests of MapsFragment against a GoogleMap that draws nothing and logs each style,
 * camera move, marker and clear under the tag "GoogleMap", so the assertions compare log lines.
 * noFirstDownload sets PrimeraDesc so that no download starts. startWithReservas fills reservas by
 * copying the sample CSV to downloads/download and calling ParseoReservas3. The tests cover the
 * 300 m tap search, GPS following and its settings fallback, the end of location updates on
 * leaving the map, the full marker load with the distance math, and the location permission
 * dialogs.
 */
package com.nortevo.pmrbcn.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.navigation.Navigation;

import com.nortevo.pmrbcn.MainActivity;
import com.nortevo.pmrbcn.OutsideServer;
import com.nortevo.pmrbcn.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapsFragmentTest {
    /**
     * The Robolectric application, set before each test so its preferences are in place before any
     * activity starts.
     */
    private Application app;

    @Before
    public void noFirstDownload() {
        app = RuntimeEnvironment.getApplication();
        // With PrimeraDesc true the activity starts no first download, so these tests need no
        // server.
        app.getSharedPreferences("PrefUsuario", Context.MODE_PRIVATE).edit().putBoolean("PrimeraDesc", true).commit();
    }

    /** Starts the app with location allowed and reservas filled by its own import of the sample CSV. */
    private MainActivity startWithReservas() throws Exception {
        // Granted before setup, so the map is styled and placed as soon as it is ready.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        File downloads = new File(activity.getFilesDir(), "downloads");
        downloads.mkdirs();
        // Files.copy throws if downloads/download already exists, so this helper runs once per
        // activity.
        Files.copy(Paths.get(OutsideServer.CSV), new File(downloads, "download").toPath());
        activity.ParseoReservas3();
        // Lets main-thread work queued by setup and the import run before the caller uses the map.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static List<String> mapLog() {
        // Every message logged under the map's tag in this test, in order.
        return ShadowLog.getLogsForTag("GoogleMap").stream().map(item -> item.msg).collect(Collectors.toList());
    }

    private static List<String> markers() {
        return mapLog().stream().filter(msg -> msg.startsWith("addMarker ")).collect(Collectors.toList());
    }

    /**
     * Renders a drawable the way the map log prints a bitmap icon: its width, its height and the
     * pixel at (16,16) as eight hex digits, which needs a bitmap at least 17 pixels on each side.
     */
    private String icon(int drawable) {
        Bitmap bitmap = BitmapFactory.decodeResource(app.getResources(), drawable);
        return String.format("bitmap:%dx%d:#%08X", bitmap.getWidth(), bitmap.getHeight(), bitmap.getPixel(16, 16));
    }

    @Test
    public void aTapShowsTheSpotsWithin300mAndTheClearButtonRemovesThem() throws Exception {
        MainActivity activity = startWithReservas();
        // "style applied" is logged only when the style parsed as a JSON array; the camera line is
        // the move to the start point at zoom 14.
        assertTrue(mapLog().containsAll(List.of("style applied",
                "camera target=41.378225,2.157119 zoom=14.0 tilt=0.0 bearing=0.0")));

        activity.findViewById(R.id.mMapV).performClick();
        // 105 lies 1.6 km away; the CD row and the one with a Data_Baixa were never imported.
        assertEquals(List.of(
                "addMarker 41.378900,2.157500 title= Cordó snippet=Plazas: 1 - Medida: 5 m alpha=0.3 icon=" + icon(R.drawable.dot_1),
                "addMarker 41.377600,2.156200 title=Tots els dies laborals Bateria snippet=Plazas: 3 - Mida: 12 m alpha=1.0 icon=" + icon(R.drawable.dot_3),
                "addMarker 41.379000,2.158000 title= Cordó snippet=Plazas: 7 - Mida: 30 m alpha=1.0 icon=" + icon(R.drawable.dot_6),
                "addMarker 41.377700,2.157900 title=Feiners de 8 a 20h snippet=Plazas: 2 - Mida: 10 m alpha=1.0 icon=" + icon(R.drawable.cad)),
                markers());
        // 7 places got dot_6 and 3 places got dot_3, and this check makes sure those two icons
        // really differ, so the list above tells them apart.
        assertNotEquals(icon(R.drawable.dot_3), icon(R.drawable.dot_6));

        activity.findViewById(R.id.fBtGpsOff).performClick();
        // clear must be the last map call, so the markers are removed and none are added again
        // afterwards.
        assertEquals("clear", mapLog().get(mapLog().size() - 1));
    }

    /** Enables the GPS provider and taps the GPS button, which registers the app's one listener. */
    private static LocationManager gpsOn(MainActivity activity) {
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        activity.findViewById(R.id.fBtGpsOn).performClick();
        // Exactly one listener after one tap; a second tap in the test below removes it.
        assertEquals(1, shadowOf(locationManager).getLocationUpdateListeners().size());
        return locationManager;
    }

    @Test
    public void theGpsButtonFollowsFixesAndOpensTheSettingsWhenGpsIsOff() throws Exception {
        MainActivity activity = startWithReservas();
        LocationManager locationManager = gpsOn(activity);

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(41.3901);
        fix.setLongitude(2.1701);
        fix.setBearing(90);
        // The camera must move to this location and keep its bearing of 90; the 300 m search
        // around it finds only 105 at 41.39,2.17, about 14 m away (0.0001° is about 11 m north and
        // 8 m east).
        shadowOf(locationManager).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(mapLog().contains("camera target=41.390100,2.170100 zoom=14.0 tilt=0.0 bearing=90.0"));
        assertEquals(List.of("addMarker 41.390000,2.170000 title= Cordó snippet=Plazas: 4 - Mida: 20 m alpha=1.0 icon="
                + icon(R.drawable.dot_4)), markers());

        // A second tap while following stops the updates, so the button toggles.
        activity.findViewById(R.id.fBtGpsOn).performClick();
        assertEquals(0, shadowOf(locationManager).getLocationUpdateListeners().size());

        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // With the provider off, the tap opens the location source settings instead of registering
        // a listener.
        activity.findViewById(R.id.fBtGpsOn).performClick();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void leavingTheMapScreenStopsTheLocationUpdates() throws Exception {
        MainActivity activity = startWithReservas();
        LocationManager locationManager = gpsOn(activity);

        // Leaving the map destination must unregister the listener that gpsOn left in place.
        Navigation.findNavController(activity, R.id.nav_host_fragment_content_main).navigate(R.id.nav_slideshow);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, shadowOf(locationManager).getLocationUpdateListeners().size());
    }

    @Test
    public void agregarMarcadoresDesdeSQLiteAddsEverySpotAndTheCalculationsAgree() throws Exception {
        MainActivity activity = startWithReservas();
        // The map screen is the nav host's primary navigation fragment, which is the current
        // destination.
        MapsFragment maps = (MapsFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.nav_host_fragment_content_main).getChildFragmentManager().getPrimaryNavigationFragment();
        // Unlike the tap, this adds all 5 rows, 105 included, each titled "Reserva ID: …" with
        // full alpha and a hue 240 icon.
        maps.agregarMarcadoresDesdeSQLite(maps.mMap);
        assertEquals(5, markers().size());
        assertTrue(markers().get(0).endsWith("title=Reserva ID: 101 snippet=Tipo: Cordó - Plazas: 1 alpha=1.0 icon=hue:240.0"));

        // 300 m to the north-east of the map's start point, and back.
        PointF moved = MapsFragment.calculateDerivedPosition(new PointF(41.378225f, 2.157119f), 300, 45);
        // The expected values match a 300 m step at 45°: about 212 m on each axis, which is
        // 0.001908° of latitude (41.378225 to 41.380133) and, scaled by cos 41.38°, 0.002543° of
        // longitude (2.157119 to 2.159662).
        assertEquals(41.380133, moved.x, 1e-5);
        assertEquals(2.159662, moved.y, 1e-5);
        // The distance back to the start must be 300 m within 1 m, so the two calculations agree
        // with each other.
        assertEquals(300, maps.calcularDistancia(41.378225, 2.157119, moved.x, moved.y), 1);
    }

    private static AlertDialog latestDialog(String message) {
        // The most recently shown dialog must still be showing and its message must contain the
        // given text.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString().contains(message));
        return dialog;
    }

    @Test
    public void aDenialOffersToAskAgainAndALateGrantSetsUpTheMap() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // No permission is granted in this test, so setup asks for fine location.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);

        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog denied = latestDialog("Si seleccionas 'Denegar', se borrarán los datos de la aplicación.");
        // Clears the intents started so far, so later checks see only what the dialog buttons
        // start.
        shadowOf(activity).clearNextStartedActivities();

        denied.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest again = shadowOf(activity).getLastRequestedPermission();
        // The positive button asks again, and a new request object shows that a second request was
        // made.
        assertTrue(again != request);
        // The map is not set up while the permission is still missing.
        assertFalse(mapLog().contains("style applied"));

        // Granted only after the map became ready: the map gets its setup then.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity.onRequestPermissionsResult(again.requestCode, again.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(mapLog().contains("style applied"));
    }

    @Test
    public void theRationaleComesFirstAndLeadsToTheAppSettings() {
        // With the rationale forced on, setup shows the explanation dialog before it makes any
        // request.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog rationale = latestDialog("Esta aplicación necesita el permiso de localización");

        rationale.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Refusing the rationale leads to a dialog about enabling the permission by hand, whose
        // positive button opens this package's app details settings.
        latestDialog("debes habilitar el permiso manualmente").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.nortevo.pmrbcn", settings.getDataString());
    }
}
