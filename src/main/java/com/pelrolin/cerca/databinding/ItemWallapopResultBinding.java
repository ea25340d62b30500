/*
 * Binds the item_wallapop_result layout, which has a ConstraintLayout root, to seven typed child
 * views: a share MaterialButton, four TextViews, an ImageView thumb, and the MaterialCardView
 * named thumbCard. inflate creates the views and optionally adds them to a parent, then defers to
 * bind. bind finds each child by ID in turn, and the first one missing aborts with an exception.
 * Only a complete set of children reaches the private constructor, so none of the public fields is
 * ever null.
 */
package com.pelrolin.cerca.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.pelrolin.cerca.R;

public final class ItemWallapopResultBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialButton btnShare;

  @NonNull
  public final TextView imageCount;

  @NonNull
  public final TextView meta;

  @NonNull
  public final TextView price;

  @NonNull
  public final ImageView thumb;

  @NonNull
  public final MaterialCardView thumbCard;

  @NonNull
  public final TextView title;

  private ItemWallapopResultBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialButton btnShare, @NonNull TextView imageCount, @NonNull TextView meta,
      @NonNull TextView price, @NonNull ImageView thumb, @NonNull MaterialCardView thumbCard,
      @NonNull TextView title) {
    this.rootView = rootView;
    this.btnShare = btnShare;
    this.imageCount = imageCount;
    this.meta = meta;
    this.price = price;
    this.thumb = thumb;
    this.thumbCard = thumbCard;
    this.title = title;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemWallapopResultBinding inflate(@NonNull LayoutInflater inflater) {
    // This overload delegates with a null parent and no attachment, leaving the caller to place
    // the root.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemWallapopResultBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToParent forced to false returns the item's own root rather than the
    // parent, which is why the add happens explicitly afterwards.
    View root = inflater.inflate(R.layout.item_wallapop_result, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemWallapopResultBinding bind(@NonNull View rootView) {
    // Looks up each required child in order; the first missing one breaks out to report its ID.
    int id;
    // Seven lookups share the single id variable. When a break leaves the block, id holds exactly
    // the ID of the first child that returned null, for example thumb_card if btn_share through
    // thumb were all found.
    missingId: {
      id = R.id.btn_share;
      // The generic return type is inferred from the local variable. A view of a different class
      // under this ID would throw ClassCastException here rather than being reported as missing.
      MaterialButton btnShare = ViewBindings.findChildViewById(rootView, id);
      if (btnShare == null) {
        break missingId;
      }

      id = R.id.image_count;
      TextView imageCount = ViewBindings.findChildViewById(rootView, id);
      if (imageCount == null) {
        break missingId;
      }

      id = R.id.meta;
      TextView meta = ViewBindings.findChildViewById(rootView, id);
      if (meta == null) {
        break missingId;
      }

      id = R.id.price;
      TextView price = ViewBindings.findChildViewById(rootView, id);
      if (price == null) {
        break missingId;
      }

      id = R.id.thumb;
      ImageView thumb = ViewBindings.findChildViewById(rootView, id);
      if (thumb == null) {
        break missingId;
      }

      id = R.id.thumb_card;
      MaterialCardView thumbCard = ViewBindings.findChildViewById(rootView, id);
      if (thumbCard == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // The root must actually be a ConstraintLayout, or this cast throws.
      return new ItemWallapopResultBinding((ConstraintLayout) rootView, btnShare, imageCount, meta,
          price, thumb, thumbCard, title);
    }
    // The numeric ID is resolved back to its resource name, so the message identifies which child
    // was absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
