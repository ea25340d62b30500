/*
 * Binds R.layout.activity_main, rooted in a DrawerLayout, to typed fields for a RecyclerView, a
 * TabLayout, a floating action button, a NavigationView, a toolbar, a TextView and a plain View.
 * bind looks up the seven children by ID in a fixed order, reuses the root as the drawer field,
 * and throws naming the first view that is absent.
 */
package com.pelrolin.cerca.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.pelrolin.cerca.R;

public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  private final DrawerLayout rootView;

  /**
   * Typed as plain View, so a view of any class with this ID satisfies the lookup, and callers get
   * only View methods without a cast.
   */
  @NonNull
  public final View badgeUpdate;

  /**
   * The same object as rootView, taken from the root and not from a lookup.
   */
  @NonNull
  public final DrawerLayout drawerLayout;

  @NonNull
  public final TextView empty;

  @NonNull
  public final FloatingActionButton fabMap;

  @NonNull
  public final NavigationView navView;

  @NonNull
  public final RecyclerView recycler;

  @NonNull
  public final TabLayout tabs;

  @NonNull
  public final MaterialToolbar toolbar;

  private ActivityMainBinding(@NonNull DrawerLayout rootView, @NonNull View badgeUpdate,
      @NonNull DrawerLayout drawerLayout, @NonNull TextView empty,
      @NonNull FloatingActionButton fabMap, @NonNull NavigationView navView,
      @NonNull RecyclerView recycler, @NonNull TabLayout tabs, @NonNull MaterialToolbar toolbar) {
    this.rootView = rootView;
    this.badgeUpdate = badgeUpdate;
    this.drawerLayout = drawerLayout;
    this.empty = empty;
    this.fabMap = fabMap;
    this.navView = navView;
    this.recycler = recycler;
    this.tabs = tabs;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public DrawerLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its ID, which is reported below.
    int id;
    missingId: {
      // badge_update is checked first, so if it is missing the block breaks at once and the
      // message names badge_update even if later views are also absent.
      id = R.id.badge_update;
      View badgeUpdate = ViewBindings.findChildViewById(rootView, id);
      if (badgeUpdate == null) {
        break missingId;
      }

      // The root is reused without a lookup, so id keeps its previous value; a root that is not a
      // DrawerLayout throws ClassCastException here.
      DrawerLayout drawerLayout = (DrawerLayout) rootView;

      id = R.id.empty;
      TextView empty = ViewBindings.findChildViewById(rootView, id);
      if (empty == null) {
        break missingId;
      }

      id = R.id.fab_map;
      FloatingActionButton fabMap = ViewBindings.findChildViewById(rootView, id);
      if (fabMap == null) {
        break missingId;
      }

      id = R.id.nav_view;
      NavigationView navView = ViewBindings.findChildViewById(rootView, id);
      if (navView == null) {
        break missingId;
      }

      id = R.id.recycler;
      RecyclerView recycler = ViewBindings.findChildViewById(rootView, id);
      if (recycler == null) {
        break missingId;
      }

      id = R.id.tabs;
      TabLayout tabs = ViewBindings.findChildViewById(rootView, id);
      if (tabs == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // Reached only after all seven lookups succeed; the root is passed twice, as rootView and as
      // drawerLayout.
      return new ActivityMainBinding((DrawerLayout) rootView, badgeUpdate, drawerLayout, empty,
          fabMap, navView, recycler, tabs, toolbar);
    }
    // Converts the ID left in id into its resource name so the exception says which required view
    // the layout lacks.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
