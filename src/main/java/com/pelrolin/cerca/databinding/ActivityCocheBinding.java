/*
 * Gives typed, non-null access to the four child views of the activity_coche layout: a
 * LinearLayout, a RecyclerView, a floating action button and a toolbar. Inflation passes the new
 * root to bind, which finds the children by id in field order. It builds the binding only when all
 * four are present; otherwise it throws and names the first missing id.
 */
package com.pelrolin.cerca.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.pelrolin.cerca.R;

public final class ActivityCocheBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final LinearLayout cochesEmpty;

  @NonNull
  public final RecyclerView cochesRecycler;

  @NonNull
  public final FloatingActionButton fabAdd;

  @NonNull
  public final MaterialToolbar toolbar;

  private ActivityCocheBinding(@NonNull ConstraintLayout rootView,
      @NonNull LinearLayout cochesEmpty, @NonNull RecyclerView cochesRecycler,
      @NonNull FloatingActionButton fabAdd, @NonNull MaterialToolbar toolbar) {
    this.rootView = rootView;
    this.cochesEmpty = cochesEmpty;
    this.cochesRecycler = cochesRecycler;
    this.fabAdd = fabAdd;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityCocheBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityCocheBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated detached, so the layout's own root is returned; parent only supplies layout params,
    // and it must be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.activity_coche, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * The root is cast to ConstraintLayout when the binding is built, so a tree with another root
   * type fails with a ClassCastException even when all four children are found.
   */
  @NonNull
  public static ActivityCocheBinding bind(@NonNull View rootView) {
    // Each lookup leaves the block with the id of the first missing view, reported below.
    int id;
    missingId: {
      id = R.id.coches_empty;
      LinearLayout cochesEmpty = ViewBindings.findChildViewById(rootView, id);
      if (cochesEmpty == null) {
        break missingId;
      }

      id = R.id.coches_recycler;
      RecyclerView cochesRecycler = ViewBindings.findChildViewById(rootView, id);
      if (cochesRecycler == null) {
        break missingId;
      }

      id = R.id.fab_add;
      FloatingActionButton fabAdd = ViewBindings.findChildViewById(rootView, id);
      if (fabAdd == null) {
        break missingId;
      }

      // R.id.toolbar is the same id constant the other layout bindings use, but the search covers
      // only rootView's children, so it finds this tree's toolbar.
      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      return new ActivityCocheBinding((ConstraintLayout) rootView, cochesEmpty, cochesRecycler,
          fabAdd, toolbar);
    }
    // Turns the numeric id into its full resource name, for example
    // "com.pelrolin.cerca:id/fab_add" when the floating button is the first view missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
