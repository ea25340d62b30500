/*
 * Gives typed access to the item_fitness_row layout, a ConstraintLayout root holding four
 * TextViews. inflate creates the tree, optionally adds it to parent, and passes it to bind. bind
 * looks each TextView up by id and returns a binding only once all four are found; otherwise it
 * throws naming the missing id. The fields are final, so a binding always points at the views it
 * was built with.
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

public final class ItemFitnessRowBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView breakdown;

  @NonNull
  public final TextView name;

  @NonNull
  public final TextView rank;

  @NonNull
  public final TextView steps;

  private ItemFitnessRowBinding(@NonNull ConstraintLayout rootView, @NonNull TextView breakdown,
      @NonNull TextView name, @NonNull TextView rank, @NonNull TextView steps) {
    this.rootView = rootView;
    this.breakdown = breakdown;
    this.name = name;
    this.rank = rank;
    this.steps = steps;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemFitnessRowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemFitnessRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches; parent is only used for layout params, and a true
    // attachToParent with a null parent fails at addView.
    View root = inflater.inflate(R.layout.item_fitness_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemFitnessRowBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Lookup order is breakdown, name, rank, steps; with rank and steps both absent, only rank is
    // reported because the block is left at the first null.
    missingId: {
      id = R.id.breakdown;
      TextView breakdown = ViewBindings.findChildViewById(rootView, id);
      if (breakdown == null) {
        break missingId;
      }

      id = R.id.name;
      TextView name = ViewBindings.findChildViewById(rootView, id);
      if (name == null) {
        break missingId;
      }

      id = R.id.rank;
      TextView rank = ViewBindings.findChildViewById(rootView, id);
      if (rank == null) {
        break missingId;
      }

      id = R.id.steps;
      TextView steps = ViewBindings.findChildViewById(rootView, id);
      if (steps == null) {
        break missingId;
      }

      return new ItemFitnessRowBinding((ConstraintLayout) rootView, breakdown, name, rank, steps);
    }
    // id still holds the failing lookup's id here, since each assignment to id comes right before
    // its lookup.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
