/*
 * Gives typed access to the views of R.layout.activity_gasolina_map, including an osmdroid
 * MapView, under a LinearLayout root. Instances come from inflate, which builds the layout and
 * calls bind, or from bind on an existing tree. bind requires all nine views and throws with the
 * name of the first missing one, so a returned binding never holds a null field.
 */
package com.pelrolin.cerca.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.slider.Slider;
import com.pelrolin.cerca.R;

import org.osmdroid.views.MapView;

public final class ActivityGasolinaMapBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnGoPlace;

  @NonNull
  public final MaterialButton btnSearchHere;

  @NonNull
  public final FloatingActionButton fabMyLocation;

  @NonNull
  public final TextView hintCenter;

  /**
   * Declared as a plain EditText, so only EditText methods are available through this field
   * without a cast.
   */
  @NonNull
  public final EditText inputPlace;

  @NonNull
  public final TextView labelRadius;

  /**
   * The map is found by ID like any other view; this class does no map setup, so configuration and
   * lifecycle calls are left to whoever holds the binding.
   */
  @NonNull
  public final MapView map;

  @NonNull
  public final Slider sliderRadius;

  @NonNull
  public final MaterialToolbar toolbar;

  /**
   * Private; bind is the only caller and passes views it has already checked.
   */
  private ActivityGasolinaMapBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton btnGoPlace, @NonNull MaterialButton btnSearchHere,
      @NonNull FloatingActionButton fabMyLocation, @NonNull TextView hintCenter,
      @NonNull EditText inputPlace, @NonNull TextView labelRadius, @NonNull MapView map,
      @NonNull Slider sliderRadius, @NonNull MaterialToolbar toolbar) {
    this.rootView = rootView;
    this.btnGoPlace = btnGoPlace;
    this.btnSearchHere = btnSearchHere;
    this.fabMyLocation = fabMyLocation;
    this.hintCenter = hintCenter;
    this.inputPlace = inputPlace;
    this.labelRadius = labelRadius;
    this.map = map;
    this.sliderRadius = sliderRadius;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityGasolinaMapBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityGasolinaMapBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_gasolina_map, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityGasolinaMapBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its ID, which is reported below.
    int id;
    // Every lookup that returns null breaks out of this block to the shared throw; reaching the
    // end of the lookups means every view exists.
    missingId: {
      // Assigning id before each lookup keeps it pointing at the view that failed. If hint_center
      // were missing, the lookups stop after fab_my_location succeeds, and the message reports
      // hint_center.
      id = R.id.btn_go_place;
      MaterialButton btnGoPlace = ViewBindings.findChildViewById(rootView, id);
      if (btnGoPlace == null) {
        break missingId;
      }

      id = R.id.btn_search_here;
      MaterialButton btnSearchHere = ViewBindings.findChildViewById(rootView, id);
      if (btnSearchHere == null) {
        break missingId;
      }

      id = R.id.fab_my_location;
      FloatingActionButton fabMyLocation = ViewBindings.findChildViewById(rootView, id);
      if (fabMyLocation == null) {
        break missingId;
      }

      id = R.id.hint_center;
      TextView hintCenter = ViewBindings.findChildViewById(rootView, id);
      if (hintCenter == null) {
        break missingId;
      }

      id = R.id.input_place;
      EditText inputPlace = ViewBindings.findChildViewById(rootView, id);
      if (inputPlace == null) {
        break missingId;
      }

      id = R.id.label_radius;
      TextView labelRadius = ViewBindings.findChildViewById(rootView, id);
      if (labelRadius == null) {
        break missingId;
      }

      id = R.id.map;
      MapView map = ViewBindings.findChildViewById(rootView, id);
      if (map == null) {
        break missingId;
      }

      id = R.id.slider_radius;
      Slider sliderRadius = ViewBindings.findChildViewById(rootView, id);
      if (sliderRadius == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // The root is cast to LinearLayout only once all lookups pass; a different root type raises
      // ClassCastException here.
      return new ActivityGasolinaMapBinding((LinearLayout) rootView, btnGoPlace, btnSearchHere,
          fabMyLocation, hintCenter, inputPlace, labelRadius, map, sliderRadius, toolbar);
    }
    // Turns the failing ID into its resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
