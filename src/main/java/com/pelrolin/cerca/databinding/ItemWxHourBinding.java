/*
 * Binds the item_wx_hour layout's LinearLayout root to four typed children: the TextViews wxHour,
 * wxProb and wxTemp, and the ImageView wxIcon. inflate builds the views and optionally adds them
 * to a parent before calling bind. bind throws on the first child it cannot find, so any binding
 * it returns has all four references set.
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

public final class ItemWxHourBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView wxHour;

  @NonNull
  public final ImageView wxIcon;

  @NonNull
  public final TextView wxProb;

  @NonNull
  public final TextView wxTemp;

  private ItemWxHourBinding(@NonNull LinearLayout rootView, @NonNull TextView wxHour,
      @NonNull ImageView wxIcon, @NonNull TextView wxProb, @NonNull TextView wxTemp) {
    this.rootView = rootView;
    this.wxHour = wxHour;
    this.wxIcon = wxIcon;
    this.wxProb = wxProb;
    this.wxTemp = wxTemp;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemWxHourBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, no container layout params are applied and the root stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemWxHourBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation always passes false for attaching, so the returned view is this item's root, which
    // bind then expects to be a LinearLayout.
    View root = inflater.inflate(R.layout.item_wx_hour, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemWxHourBinding bind(@NonNull View rootView) {
    // Looks up each required child in order; the first missing one breaks out to report its ID.
    int id;
    // The labeled block lets any of the four failed lookups jump straight to the error path, with
    // id naming the view that was absent.
    missingId: {
      id = R.id.wx_hour;
      TextView wxHour = ViewBindings.findChildViewById(rootView, id);
      if (wxHour == null) {
        break missingId;
      }

      id = R.id.wx_icon;
      ImageView wxIcon = ViewBindings.findChildViewById(rootView, id);
      if (wxIcon == null) {
        break missingId;
      }

      id = R.id.wx_prob;
      TextView wxProb = ViewBindings.findChildViewById(rootView, id);
      if (wxProb == null) {
        break missingId;
      }

      id = R.id.wx_temp;
      TextView wxTemp = ViewBindings.findChildViewById(rootView, id);
      if (wxTemp == null) {
        break missingId;
      }

      // Throws ClassCastException if the bound root is not a LinearLayout.
      return new ItemWxHourBinding((LinearLayout) rootView, wxHour, wxIcon, wxProb, wxTemp);
    }
    // Turns the numeric ID into a resource name so the exception identifies the missing child.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
