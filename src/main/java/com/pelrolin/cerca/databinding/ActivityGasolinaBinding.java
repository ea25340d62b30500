/*
 * Binds the views of R.layout.activity_gasolina to typed fields under a LinearLayout root. inflate
 * builds the layout and passes the result to bind, which looks up nine required views in a fixed
 * order. If any view is absent, bind throws naming the first missing one before any binding
 * exists. The results field is a LinearLayout of its own, separate from the root.
 */
package com.pelrolin.cerca.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.slider.Slider;
import com.pelrolin.cerca.R;

public final class ActivityGasolinaBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnOpenMap;

  @NonNull
  public final Spinner count;

  @NonNull
  public final Spinner fuel;

  @NonNull
  public final TextView labelRadius;

  @NonNull
  public final Spinner order;

  @NonNull
  public final LinearLayout results;

  @NonNull
  public final MaterialButton search;

  @NonNull
  public final Slider sliderRadius;

  @NonNull
  public final MaterialToolbar toolbar;

  /**
   * Reached only from bind, after all nine views have been found, so no argument here can be null.
   */
  private ActivityGasolinaBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton btnOpenMap, @NonNull Spinner count, @NonNull Spinner fuel,
      @NonNull TextView labelRadius, @NonNull Spinner order, @NonNull LinearLayout results,
      @NonNull MaterialButton search, @NonNull Slider sliderRadius,
      @NonNull MaterialToolbar toolbar) {
    this.rootView = rootView;
    this.btnOpenMap = btnOpenMap;
    this.count = count;
    this.fuel = fuel;
    this.labelRadius = labelRadius;
    this.order = order;
    this.results = results;
    this.search = search;
    this.sliderRadius = sliderRadius;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityGasolinaBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityGasolinaBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_gasolina, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Binding happens after any addView, so the result refers to the attached views.
    return bind(root);
  }

  @NonNull
  public static ActivityGasolinaBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its ID, which is reported below.
    int id;
    // The labelled block lets every failed lookup jump to one shared error path, while a
    // successful run returns from inside it.
    missingId: {
      // id is set before each lookup, so after a break it holds the failing ID. If fuel were
      // missing, the message names fuel, not count and not any later view.
      id = R.id.btn_open_map;
      MaterialButton btnOpenMap = ViewBindings.findChildViewById(rootView, id);
      if (btnOpenMap == null) {
        break missingId;
      }

      id = R.id.count;
      Spinner count = ViewBindings.findChildViewById(rootView, id);
      if (count == null) {
        break missingId;
      }

      id = R.id.fuel;
      Spinner fuel = ViewBindings.findChildViewById(rootView, id);
      if (fuel == null) {
        break missingId;
      }

      id = R.id.label_radius;
      TextView labelRadius = ViewBindings.findChildViewById(rootView, id);
      if (labelRadius == null) {
        break missingId;
      }

      id = R.id.order;
      Spinner order = ViewBindings.findChildViewById(rootView, id);
      if (order == null) {
        break missingId;
      }

      id = R.id.results;
      LinearLayout results = ViewBindings.findChildViewById(rootView, id);
      if (results == null) {
        break missingId;
      }

      id = R.id.search;
      MaterialButton search = ViewBindings.findChildViewById(rootView, id);
      if (search == null) {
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

      // The cast assumes the layout's root is a LinearLayout; any other root type raises
      // ClassCastException here, and only after all lookups have passed.
      return new ActivityGasolinaBinding((LinearLayout) rootView, btnOpenMap, count, fuel,
          labelRadius, order, results, search, sliderRadius, toolbar);
    }
    // Resolves the missing ID to its resource name so the NullPointerException message identifies
    // the absent view instead of showing a bare number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
