/*
 * Ties the item_weekly_report layout's ConstraintLayout root to three TextViews: keptBadge,
 * summary and weekRange. inflate produces the tree and bind validates it. bind looks up each child
 * once, fails with an exception on the first missing one, and otherwise builds a binding whose
 * fields all refer to views inside that root.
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

import com.pelrolin.cerca.R;

public final class ItemWeeklyReportBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView keptBadge;

  @NonNull
  public final TextView summary;

  @NonNull
  public final TextView weekRange;

  /**
   * The constructor is reached only from bind, after all three views have been found.
   */
  private ItemWeeklyReportBinding(@NonNull ConstraintLayout rootView, @NonNull TextView keptBadge,
      @NonNull TextView summary, @NonNull TextView weekRange) {
    this.rootView = rootView;
    this.keptBadge = keptBadge;
    this.summary = summary;
    this.weekRange = weekRange;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemWeeklyReportBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemWeeklyReportBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against the parent without attaching gives the root the parent's layout params. A
    // true attachToParent then adds it manually, which requires a non-null parent.
    View root = inflater.inflate(R.layout.item_weekly_report, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemWeeklyReportBinding bind(@NonNull View rootView) {
    // Looks up each required child in order; the first missing one breaks out to report its ID.
    int id;
    // The order here, kept_badge then summary then week_range, decides which ID the exception
    // names when several are missing.
    missingId: {
      id = R.id.kept_badge;
      TextView keptBadge = ViewBindings.findChildViewById(rootView, id);
      if (keptBadge == null) {
        break missingId;
      }

      id = R.id.summary;
      TextView summary = ViewBindings.findChildViewById(rootView, id);
      if (summary == null) {
        break missingId;
      }

      id = R.id.week_range;
      TextView weekRange = ViewBindings.findChildViewById(rootView, id);
      if (weekRange == null) {
        break missingId;
      }

      // Throws ClassCastException if the root is not a ConstraintLayout.
      return new ItemWeeklyReportBinding((ConstraintLayout) rootView, keptBadge, summary,
          weekRange);
    }
    // Resolves the ID left in id after the break to a resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
