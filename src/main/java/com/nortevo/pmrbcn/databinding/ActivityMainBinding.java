/*
 * Inflates activity_main and keeps typed references to its views. inflate builds the layout with
 * no parent and casts its root to DrawerLayout. It then wraps the nested app_bar_main view through
 * AppBarMainBinding.bind, so a caller passes getRoot to setContentView and reaches the toolbar,
 * FAB and drawer through the fields.
 */
package com.nortevo.pmrbcn.databinding;

import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.nortevo.pmrbcn.R;

/**
 * View binding for layout activity_main, written as the view binding generator would write it.
 */
public final class ActivityMainBinding {
    @NonNull
    private final DrawerLayout rootView;

    @NonNull
    public final AppBarMainBinding appBarMain;

    @NonNull
    public final DrawerLayout drawerLayout;

    @NonNull
    public final NavigationView navView;

    private ActivityMainBinding(@NonNull DrawerLayout rootView, @NonNull AppBarMainBinding appBarMain,
                                @NonNull DrawerLayout drawerLayout, @NonNull NavigationView navView) {
        this.rootView = rootView;
        this.appBarMain = appBarMain;
        this.drawerLayout = drawerLayout;
        this.navView = navView;
    }

    @NonNull
    public DrawerLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
        // With no parent and attachToRoot false, the caller attaches the root itself, for example
        // through setContentView.
        View root = inflater.inflate(R.layout.activity_main, null, false);
        // The cast holds only while activity_main's root element is a DrawerLayout; any other root
        // makes inflate throw ClassCastException.
        DrawerLayout drawerLayout = (DrawerLayout) root;
        // The same root is passed as both rootView and drawerLayout because the layout's root is
        // itself the drawer.
        return new ActivityMainBinding(drawerLayout,
                AppBarMainBinding.bind(root.findViewById(R.id.app_bar_main)),
                drawerLayout, root.findViewById(R.id.nav_view));
    }
}
