/*
 * Wraps an app_bar_main view that is already inflated. bind casts the given view to
 * CoordinatorLayout and looks up the fab and toolbar inside it, so the caller must pass that
 * layout's root, as ActivityMainBinding does with the app_bar_main view it finds.
 */
package com.nortevo.pmrbcn.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.nortevo.pmrbcn.R;

/**
 * View binding for layout app_bar_main, written as the view binding generator would write it.
 */
public final class AppBarMainBinding {
    @NonNull
    private final CoordinatorLayout rootView;

    @NonNull
    public final FloatingActionButton fab;

    @NonNull
    public final Toolbar toolbar;

    private AppBarMainBinding(@NonNull CoordinatorLayout rootView, @NonNull FloatingActionButton fab,
                              @NonNull Toolbar toolbar) {
        this.rootView = rootView;
        this.fab = fab;
        this.toolbar = toolbar;
    }

    @NonNull
    public CoordinatorLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static AppBarMainBinding bind(@NonNull View rootView) {
        // Both ids are searched for under rootView, so the fab and toolbar must sit inside the
        // view passed in.
        return new AppBarMainBinding((CoordinatorLayout) rootView,
                rootView.findViewById(R.id.fab), rootView.findViewById(R.id.toolbar));
    }
}
