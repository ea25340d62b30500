/*
 * Finds the ten child views of the fragment_weather layout and keeps them as final, non-null
 * fields under a ConstraintLayout root. The inflate methods create the view tree and hand its root
 * to bind. Bind can also be called on a root inflated elsewhere. Bind performs the lookups in
 * field-name order, stops at the first id that cannot be found, and reports it through a
 * NullPointerException. The object is built only after all ten views are present.
 */
package com.pelrolin.cerca.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textfield.TextInputEditText;
import com.pelrolin.cerca.R;

/** Vista de binding para {@code R.layout.fragment_weather}. */
public final class FragmentWeatherBinding implements ViewBinding {
  /**
   * Root of the inflated layout; getRoot returns this exact instance, and all fields below are its
   * descendants.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageButton btnWxCitySearch;

  @NonNull
  public final NestedScrollView scroll;

  @NonNull
  public final TextInputEditText wxCityQuery;

  @NonNull
  public final RecyclerView wxDaily;

  @NonNull
  public final RecyclerView wxHourly;

  @NonNull
  public final TextView wxLocation;

  @NonNull
  public final TextView wxNowDesc;

  @NonNull
  public final ImageView wxNowIcon;

  @NonNull
  public final TextView wxNowTemp;

  @NonNull
  public final TextView wxStatus;

  /**
   * Private, so the only way to get an instance is bind, which guarantees every argument is a
   * found, non-null view.
   */
  private FragmentWeatherBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageButton btnWxCitySearch, @NonNull NestedScrollView scroll,
      @NonNull TextInputEditText wxCityQuery, @NonNull RecyclerView wxDaily,
      @NonNull RecyclerView wxHourly, @NonNull TextView wxLocation, @NonNull TextView wxNowDesc,
      @NonNull ImageView wxNowIcon, @NonNull TextView wxNowTemp, @NonNull TextView wxStatus) {
    this.rootView = rootView;
    this.btnWxCitySearch = btnWxCitySearch;
    this.scroll = scroll;
    this.wxCityQuery = wxCityQuery;
    this.wxDaily = wxDaily;
    this.wxHourly = wxHourly;
    this.wxLocation = wxLocation;
    this.wxNowDesc = wxNowDesc;
    this.wxNowIcon = wxNowIcon;
    this.wxNowTemp = wxNowTemp;
    this.wxStatus = wxStatus;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentWeatherBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root carries no container layout parameters and is not
    // attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentWeatherBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout parameters, while attaching is done separately below.
    // attachToParent true with a null parent ends in a NullPointerException from addView.
    View root = inflater.inflate(R.layout.fragment_weather, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentWeatherBinding bind(@NonNull View rootView) {
    // id always holds the id of the lookup in progress, so the code after the block can name the
    // view that failed.
    int id;
    missingId: {
      // Lookups search beneath the root in child order and return the first view with a matching
      // id. If btn_wx_city_search is missing, the message ends in ":id/btn_wx_city_search", and no
      // further ids are tried.
      id = R.id.btn_wx_city_search;
      ImageButton btnWxCitySearch = ViewBindings.findChildViewById(rootView, id);
      if (btnWxCitySearch == null) {
        break missingId;
      }

      id = R.id.scroll;
      NestedScrollView scroll = ViewBindings.findChildViewById(rootView, id);
      if (scroll == null) {
        break missingId;
      }

      id = R.id.wx_city_query;
      TextInputEditText wxCityQuery = ViewBindings.findChildViewById(rootView, id);
      if (wxCityQuery == null) {
        break missingId;
      }

      id = R.id.wx_daily;
      RecyclerView wxDaily = ViewBindings.findChildViewById(rootView, id);
      if (wxDaily == null) {
        break missingId;
      }

      id = R.id.wx_hourly;
      RecyclerView wxHourly = ViewBindings.findChildViewById(rootView, id);
      if (wxHourly == null) {
        break missingId;
      }

      id = R.id.wx_location;
      TextView wxLocation = ViewBindings.findChildViewById(rootView, id);
      if (wxLocation == null) {
        break missingId;
      }

      id = R.id.wx_now_desc;
      TextView wxNowDesc = ViewBindings.findChildViewById(rootView, id);
      if (wxNowDesc == null) {
        break missingId;
      }

      id = R.id.wx_now_icon;
      ImageView wxNowIcon = ViewBindings.findChildViewById(rootView, id);
      if (wxNowIcon == null) {
        break missingId;
      }

      id = R.id.wx_now_temp;
      TextView wxNowTemp = ViewBindings.findChildViewById(rootView, id);
      if (wxNowTemp == null) {
        break missingId;
      }

      id = R.id.wx_status;
      TextView wxStatus = ViewBindings.findChildViewById(rootView, id);
      if (wxStatus == null) {
        break missingId;
      }

      // Reached only after all ten lookups succeed. The cast throws ClassCastException if the
      // supplied root is not a ConstraintLayout.
      return new FragmentWeatherBinding((ConstraintLayout) rootView, btnWxCitySearch, scroll,
          wxCityQuery, wxDaily, wxHourly, wxLocation, wxNowDesc, wxNowIcon, wxNowTemp, wxStatus);
    }
    // Converts the numeric id into its readable package:type/entry name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
