/*
 * Binds the item_wallapop_alert layout, whose root is a ConstraintLayout, to typed fields for a
 * MaterialButton and three TextViews. Callers either inflate a fresh copy or hand an existing view
 * to bind. Every path that returns a binding goes through bind, which resolves all four children
 * and throws if any is absent. The caller owns the returned object and reads its public final
 * fields directly.
 */
package com.pelrolin.cerca.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.pelrolin.cerca.R;

public final class ItemWallapopAlertBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialButton btnDelete;

  @NonNull
  public final TextView filters;

  @NonNull
  public final TextView keywords;

  @NonNull
  public final TextView state;

  /**
   * The constructor is private, so bind is the only way to obtain an instance, and every field it
   * receives has already been null-checked.
   */
  private ItemWallapopAlertBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialButton btnDelete, @NonNull TextView filters, @NonNull TextView keywords,
      @NonNull TextView state) {
    this.rootView = rootView;
    this.btnDelete = btnDelete;
    this.filters = filters;
    this.keywords = keywords;
    this.state = state;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemWallapopAlertBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent, the inflated root gets no layout params from a container and is not
    // attached anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemWallapopAlertBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_wallapop_alert, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemWallapopAlertBinding bind(@NonNull View rootView) {
    // Looks up each required child in order; the first missing one breaks out to report its ID.
    int id;
    // Lookups run in a fixed order: btn_delete, filters, keywords, state. If several views are
    // missing, only the first in that order is reported.
    missingId: {
      id = R.id.btn_delete;
      MaterialButton btnDelete = ViewBindings.findChildViewById(rootView, id);
      if (btnDelete == null) {
        break missingId;
      }

      id = R.id.filters;
      TextView filters = ViewBindings.findChildViewById(rootView, id);
      if (filters == null) {
        break missingId;
      }

      id = R.id.keywords;
      TextView keywords = ViewBindings.findChildViewById(rootView, id);
      if (keywords == null) {
        break missingId;
      }

      id = R.id.state;
      TextView state = ViewBindings.findChildViewById(rootView, id);
      if (state == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the bound root is not a ConstraintLayout, even when
      // all four children were found.
      return new ItemWallapopAlertBinding((ConstraintLayout) rootView, btnDelete, filters,
          keywords, state);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // The failure is reported as a NullPointerException carrying the resource name, not as a null
    // return.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
