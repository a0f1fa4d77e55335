/*
 * Robolectric tests of MainActivity's navigation and menus. The first checks the toolbar, the
 * start destination and a drawer item that moves to the slideshow. The second marks the first
 * download as done and grants location, then clicks the options menu items. It checks the page
 * intents they start and which item starts a download, counted through the download progress
 * dialogs.
 */
package com.nortevo.pmrbcn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsOnTheMapAndTheDrawerOpensTheSlideshow() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // The toolbar found from the window is the one nested in app_bar_main.
        assertEquals(toolbar, activity.findViewById(R.id.app_bar_main).findViewById(R.id.toolbar));
        assertEquals("Mapa", activity.getSupportActionBar().getTitle().toString());
        NavController navController = Navigation.findNavController(activity, R.id.nav_host_fragment_content_main);
        assertEquals(R.id.nav_home, navController.getCurrentDestination().getId());
        assertNotNull(activity.findViewById(R.id.mMapV));

        NavigationView navView = activity.findViewById(R.id.nav_view);
        assertEquals("Mapa", navView.getMenu().findItem(R.id.nav_home).getTitle().toString());
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // Opened without animation, so no drawer animation has to finish before the item is
        // picked.
        drawer.openDrawer(GravityCompat.START, false);
        navView.getMenu().performIdentifierAction(R.id.nav_slideshow, 0);
        // Advancing the looper by a second lets delayed work, such as the drawer's closing and the
        // navigation, run; computeScroll and a last idle then let the drawer settle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        drawer.computeScroll();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(R.id.nav_slideshow, navController.getCurrentDestination().getId());
        TextView text = activity.findViewById(R.id.text_slideshow);
        assertEquals("This is slideshow fragment", text.getText().toString());
        // nav_slideshow is a top-level destination, so up opens the drawer.
        assertTrue(activity.onSupportNavigateUp());
    }

    @Test
    public void theOptionsMenuOpensTheWebPagesAndDownloadsAgain() {
        Application app = RuntimeEnvironment.getApplication();
        // commit rather than apply, so the flag is written synchronously before setup reads it.
        app.getSharedPreferences("PrefUsuario", Context.MODE_PRIVATE).edit().putBoolean("PrimeraDesc", true).commit();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Lets work posted during setup run before the toolbar menu is read.
        shadowOf(Looper.getMainLooper()).idle();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertNotNull(toolbar.getMenu().findItem(R.id.action_web));

        // clickMenuItem returns true when the item was handled; each page item must start an
        // ACTION_VIEW intent.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.MnBuscaActualiza1));
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("https://servidor-app.example/pmrloc.html", page.getDataString());
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_web));
        assertEquals("https://servidor-app.example/index.html", shadowOf(activity).getNextStartedActivity().getDataString());

        // PrimeraDesc is set, so only Comentarios starts a download.
        assertEquals(0, downloads());
        assertTrue(shadowOf(activity).clickMenuItem(R.id.Comentarios));
        // The count covers every download dialog ever shown, so it rises by one on the click
        // whether or not that download has finished.
        assertEquals(1, downloads());
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_config));
        // action_config starts no activity and, as the next check shows, no download either.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(1, downloads());
    }

    /**
     * Matches on the download dialog's message, so dismissed dialogs are counted too.
     */
    private static long downloads() {
        return OutsideServer.progressDialogs("Descarregant basedades").count();
    }
}
