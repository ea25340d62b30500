/*
 * Finds the views of the fragment_places layout once and keeps them as typed, non-null fields.
 * Both inflate methods end in bind, which is also called directly with a root inflated elsewhere.
 * Bind looks up the five child ids in turn and builds the object only when all of them are found.
 * A missing id stops the lookups and raises a NullPointerException naming that id.
 */
package com.pelrolin.cerca.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.pelrolin.cerca.R;

/** Vista de binding para {@code R.layout.fragment_places}. */
public final class FragmentPlacesBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView empty;

  @NonNull
  public final FloatingActionButton fabAdd;

  @NonNull
  public final ExtendedFloatingActionButton fabHere;

  @NonNull
  public final RecyclerView recycler;

  @NonNull
  public final TextView wifiAviso;

  /**
   * Private, so instances come only from bind, which has already rejected a null for every
   * argument.
   */
  private FragmentPlacesBinding(@NonNull ConstraintLayout rootView, @NonNull TextView empty,
      @NonNull FloatingActionButton fabAdd, @NonNull ExtendedFloatingActionButton fabHere,
      @NonNull RecyclerView recycler, @NonNull TextView wifiAviso) {
    this.rootView = rootView;
    this.empty = empty;
    this.fabAdd = fabAdd;
    this.fabHere = fabHere;
    this.recycler = recycler;
    this.wifiAviso = wifiAviso;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentPlacesBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentPlacesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only for its layout parameters, and attaching is left to the next step.
    // With attachToParent true and a null parent, addView throws a NullPointerException.
    View root = inflater.inflate(R.layout.fragment_places, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentPlacesBinding bind(@NonNull View rootView) {
    // id always holds the last id tried, so after a break it names the view that was not found.
    // For example, if fab_add is absent, the message ends in ":id/fab_add" and the later lookups
    // never run.
    int id;
    missingId: {
      id = R.id.empty;
      TextView empty = ViewBindings.findChildViewById(rootView, id);
      if (empty == null) {
        break missingId;
      }

      id = R.id.fab_add;
      FloatingActionButton fabAdd = ViewBindings.findChildViewById(rootView, id);
      if (fabAdd == null) {
        break missingId;
      }

      id = R.id.fab_here;
      ExtendedFloatingActionButton fabHere = ViewBindings.findChildViewById(rootView, id);
      if (fabHere == null) {
        break missingId;
      }

      id = R.id.recycler;
      RecyclerView recycler = ViewBindings.findChildViewById(rootView, id);
      if (recycler == null) {
        break missingId;
      }

      id = R.id.wifi_aviso;
      TextView wifiAviso = ViewBindings.findChildViewById(rootView, id);
      if (wifiAviso == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the root is not a ConstraintLayout, even when every
      // child was found.
      return new FragmentPlacesBinding((ConstraintLayout) rootView, empty, fabAdd, fabHere,
          recycler, wifiAviso);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
