/*
 * Connects the item_slash_hint layout to typed references for its four TextViews under a
 * LinearLayout root. Both inflate overloads build the view tree and pass it to bind. bind confirms
 * every required child is present before the private constructor stores them, so a returned
 * binding never holds a null view.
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

public final class ItemSlashHintBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView icon;

  @NonNull
  public final TextView summary;

  @NonNull
  public final TextView trigger;

  @NonNull
  public final TextView usage;

  private ItemSlashHintBinding(@NonNull LinearLayout rootView, @NonNull TextView icon,
      @NonNull TextView summary, @NonNull TextView trigger, @NonNull TextView usage) {
    this.rootView = rootView;
    this.icon = icon;
    this.summary = summary;
    this.trigger = trigger;
    this.usage = usage;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemSlashHintBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemSlashHintBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent goes to the inflater only so that the root gets layout params that suit that
    // container. Attaching is handled below, so the root is added to the parent at most once.
    View root = inflater.inflate(R.layout.item_slash_hint, parent, false);
    if (attachToParent) {
      // When attachToParent is true, parent must be non-null, because this call dereferences it.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemSlashHintBinding bind(@NonNull View rootView) {
    // Looks up each required child in order; the first missing one breaks out to report its ID.
    int id;
    // id is set before each lookup, so after a break it still holds the ID of the view that was
    // not found.
    missingId: {
      id = R.id.icon;
      TextView icon = ViewBindings.findChildViewById(rootView, id);
      if (icon == null) {
        break missingId;
      }

      id = R.id.summary;
      TextView summary = ViewBindings.findChildViewById(rootView, id);
      if (summary == null) {
        break missingId;
      }

      id = R.id.trigger;
      TextView trigger = ViewBindings.findChildViewById(rootView, id);
      if (trigger == null) {
        break missingId;
      }

      id = R.id.usage;
      TextView usage = ViewBindings.findChildViewById(rootView, id);
      if (usage == null) {
        break missingId;
      }

      return new ItemSlashHintBinding((LinearLayout) rootView, icon, summary, trigger, usage);
    }
    // getResourceName turns the numeric ID into its readable package:type/entry name for the
    // exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
