package com.nortevo.pmrbcn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsOnTheMapAndTheDrawerOpensTheSlideshow() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals(toolbar, activity.findViewById(R.id.app_bar_main).findViewById(R.id.toolbar));
        assertEquals("Mapa", activity.getSupportActionBar().getTitle().toString());
        NavController navController = Navigation.findNavController(activity, R.id.nav_host_fragment_content_main);
        assertEquals(R.id.nav_home, navController.getCurrentDestination().getId());
        assertNotNull(activity.findViewById(R.id.mMapV));

        NavigationView navView = activity.findViewById(R.id.nav_view);
        assertEquals("Mapa", navView.getMenu().findItem(R.id.nav_home).getTitle().toString());
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        navView.getMenu().performIdentifierAction(R.id.nav_slideshow, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        drawer.computeScroll();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(R.id.nav_slideshow, navController.getCurrentDestination().getId());
        TextView text = activity.findViewById(R.id.text_slideshow);
        assertEquals("This is slideshow fragment", text.getText().toString());
        // nav_slideshow is a top-level destination, so up opens the drawer.
        assertTrue(activity.onSupportNavigateUp());
    }
}
