/*
 * Maps the item_wx_day layout, with a LinearLayout root, to five typed children: the TextViews
 * wxDay, wxMax, wxMin and wxProb, and the ImageView wxIcon. Either inflate overload creates the
 * tree and passes it to bind. bind looks up the children in declaration order and either returns a
 * fully populated binding or throws naming the first absent ID. Nothing is cached, so each call
 * yields a separate binding for the given view.
 */
package com.pelrolin.cerca.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelrolin.cerca.R;

public final class ItemWxDayBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView wxDay;

  @NonNull
  public final ImageView wxIcon;

  @NonNull
  public final TextView wxMax;

  @NonNull
  public final TextView wxMin;

  @NonNull
  public final TextView wxProb;

  /**
   * The constructor is private and only stores references. All checking has already happened in
   * bind.
   */
  private ItemWxDayBinding(@NonNull LinearLayout rootView, @NonNull TextView wxDay,
      @NonNull ImageView wxIcon, @NonNull TextView wxMax, @NonNull TextView wxMin,
      @NonNull TextView wxProb) {
    this.rootView = rootView;
    this.wxDay = wxDay;
    this.wxIcon = wxIcon;
    this.wxMax = wxMax;
    this.wxMin = wxMin;
    this.wxProb = wxProb;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemWxDayBinding inflate(@NonNull LayoutInflater inflater) {
    // Uses a null parent and no attachment, so the caller decides where the root ends up.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemWxDayBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is never forwarded to the inflater. The parent only shapes layout params, and
    // the optional addView below does the attaching.
    View root = inflater.inflate(R.layout.item_wx_day, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemWxDayBinding bind(@NonNull View rootView) {
    // Looks up each required child in order; the first missing one breaks out to report its ID.
    int id;
    // Each lookup overwrites id before it runs, so a break from any of the five checks reports the
    // right view.
    missingId: {
      id = R.id.wx_day;
      TextView wxDay = ViewBindings.findChildViewById(rootView, id);
      if (wxDay == null) {
        break missingId;
      }

      id = R.id.wx_icon;
      ImageView wxIcon = ViewBindings.findChildViewById(rootView, id);
      if (wxIcon == null) {
        break missingId;
      }

      id = R.id.wx_max;
      TextView wxMax = ViewBindings.findChildViewById(rootView, id);
      if (wxMax == null) {
        break missingId;
      }

      id = R.id.wx_min;
      TextView wxMin = ViewBindings.findChildViewById(rootView, id);
      if (wxMin == null) {
        break missingId;
      }

      id = R.id.wx_prob;
      TextView wxProb = ViewBindings.findChildViewById(rootView, id);
      if (wxProb == null) {
        break missingId;
      }

      // The cast requires a LinearLayout root, matching the layout's top-level element.
      return new ItemWxDayBinding((LinearLayout) rootView, wxDay, wxIcon, wxMax, wxMin, wxProb);
    }
    // getResourceName converts the leftover ID into a readable name for the exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
