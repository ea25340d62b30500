/*
 * Wraps one inflated item_challenge view tree and exposes its five required children as typed
 * final fields next to the LinearLayout root. Both inflate overloads end in bind, and bind can
 * also be called on a root inflated elsewhere. bind looks each child up by id and either returns a
 * complete binding or throws, so a returned binding never holds a null view. Fields are set only
 * in the private constructor, so each instance stays tied to the one tree it was built from.
 */
package com.pelrolin.cerca.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelrolin.cerca.R;

public final class ItemChallengeBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView btnDelete;

  @NonNull
  public final TextView meta;

  @NonNull
  public final LinearLayout progressContainer;

  @NonNull
  public final TextView title;

  @NonNull
  public final TextView winner;

  private ItemChallengeBinding(@NonNull LinearLayout rootView, @NonNull TextView btnDelete,
      @NonNull TextView meta, @NonNull LinearLayout progressContainer, @NonNull TextView title,
      @NonNull TextView winner) {
    this.rootView = rootView;
    this.btnDelete = btnDelete;
    this.meta = meta;
    this.progressContainer = progressContainer;
    this.title = title;
    this.winner = winner;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemChallengeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemChallengeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach, so parent only supplies layout params. Attaching
    // happens explicitly below, and attachToParent true with a null parent fails at addView.
    View root = inflater.inflate(R.layout.item_challenge, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemChallengeBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // A null lookup breaks out of this labeled block while id still holds the id that failed, and
    // the code after the block reports it.
    missingId: {
      id = R.id.btn_delete;
      TextView btnDelete = ViewBindings.findChildViewById(rootView, id);
      if (btnDelete == null) {
        break missingId;
      }

      id = R.id.meta;
      TextView meta = ViewBindings.findChildViewById(rootView, id);
      if (meta == null) {
        break missingId;
      }

      id = R.id.progress_container;
      LinearLayout progressContainer = ViewBindings.findChildViewById(rootView, id);
      if (progressContainer == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.winner;
      TextView winner = ViewBindings.findChildViewById(rootView, id);
      if (winner == null) {
        break missingId;
      }

      // The root must itself be a LinearLayout; any other root type throws ClassCastException here
      // instead of the missing-view error.
      return new ItemChallengeBinding((LinearLayout) rootView, btnDelete, meta, progressContainer,
          title, winner);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
