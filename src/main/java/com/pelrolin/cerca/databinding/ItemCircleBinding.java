/*
 * Binds the item_circle layout: a ConstraintLayout root plus an ImageView and three TextViews
 * reached through final fields. The inflate overloads create the tree and hand it to bind, which
 * finds each child by id and builds the binding only when all four are present. A returned binding
 * therefore never has a null field, and it keeps the same views for its whole life.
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

import com.pelrolin.cerca.R;

public final class ItemCircleBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView chevron;

  @NonNull
  public final TextView circleName;

  @NonNull
  public final TextView memberCount;

  @NonNull
  public final TextView roleBadge;

  private ItemCircleBinding(@NonNull ConstraintLayout rootView, @NonNull ImageView chevron,
      @NonNull TextView circleName, @NonNull TextView memberCount, @NonNull TextView roleBadge) {
    this.rootView = rootView;
    this.chevron = chevron;
    this.circleName = circleName;
    this.memberCount = memberCount;
    this.roleBadge = roleBadge;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemCircleBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemCircleBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attachment is never delegated to the inflater; with attachToParent true the view is added to
    // parent afterwards, which requires parent to be non-null.
    View root = inflater.inflate(R.layout.item_circle, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemCircleBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Lookups run in the order chevron, circle_name, member_count, role_badge and stop at the
    // first null, so if both member_count and role_badge are absent the message names member_count
    // only.
    missingId: {
      id = R.id.chevron;
      // The assignment casts to the declared type, so a child with the right id but a different
      // view class throws ClassCastException rather than breaking out.
      ImageView chevron = ViewBindings.findChildViewById(rootView, id);
      if (chevron == null) {
        break missingId;
      }

      id = R.id.circle_name;
      TextView circleName = ViewBindings.findChildViewById(rootView, id);
      if (circleName == null) {
        break missingId;
      }

      id = R.id.member_count;
      TextView memberCount = ViewBindings.findChildViewById(rootView, id);
      if (memberCount == null) {
        break missingId;
      }

      id = R.id.role_badge;
      TextView roleBadge = ViewBindings.findChildViewById(rootView, id);
      if (roleBadge == null) {
        break missingId;
      }

      return new ItemCircleBinding((ConstraintLayout) rootView, chevron, circleName, memberCount,
          roleBadge);
    }
    // getResourceName yields the full package:type/name form, e.g.
    // "com.pelrolin.cerca:id/role_badge".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
