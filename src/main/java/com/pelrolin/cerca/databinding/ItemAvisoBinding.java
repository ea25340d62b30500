/*
 * Finds the views of the item_aviso layout, whose root is a CardView, and keeps them as final,
 * non-null fields. The root is exposed twice, as getRoot and as avisoCard, because that card is
 * the layout's top view. Bind looks up the other six ids beneath the root and reports the first
 * missing one by name through a NullPointerException.
 */
package com.pelrolin.cerca.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelrolin.cerca.R;

/** Vista de binding para {@code R.layout.item_aviso}. */
public final class ItemAvisoBinding implements ViewBinding {
  @NonNull
  private final CardView rootView;

  @NonNull
  public final TextView avisoBody;

  @NonNull
  public final CardView avisoCard;

  @NonNull
  public final TextView avisoIcon;

  /**
   * Typed as plain View because any view class placed under this id satisfies the lookup.
   */
  @NonNull
  public final View avisoSeverityBar;

  @NonNull
  public final TextView avisoTime;

  @NonNull
  public final TextView avisoTitle;

  @NonNull
  public final View avisoUnreadDot;

  /**
   * Only bind calls this. rootView and avisoCard receive the same object.
   */
  private ItemAvisoBinding(@NonNull CardView rootView, @NonNull TextView avisoBody,
      @NonNull CardView avisoCard, @NonNull TextView avisoIcon, @NonNull View avisoSeverityBar,
      @NonNull TextView avisoTime, @NonNull TextView avisoTitle, @NonNull View avisoUnreadDot) {
    this.rootView = rootView;
    this.avisoBody = avisoBody;
    this.avisoCard = avisoCard;
    this.avisoIcon = avisoIcon;
    this.avisoSeverityBar = avisoSeverityBar;
    this.avisoTime = avisoTime;
    this.avisoTitle = avisoTitle;
    this.avisoUnreadDot = avisoUnreadDot;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemAvisoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemAvisoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is never delegated to the inflater but done by addView below. A null parent with
    // attachToParent true throws there.
    View root = inflater.inflate(R.layout.item_aviso, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemAvisoBinding bind(@NonNull View rootView) {
    // id records the lookup in progress so that a break reports the right view.
    int id;
    missingId: {
      id = R.id.aviso_body;
      TextView avisoBody = ViewBindings.findChildViewById(rootView, id);
      if (avisoBody == null) {
        break missingId;
      }

      // The lookup helper searches only the root's children, not the root itself. So the card that
      // is the root is taken by cast instead of by id. No failure can occur here, and id still
      // names aviso_body.
      CardView avisoCard = (CardView) rootView;

      id = R.id.aviso_icon;
      TextView avisoIcon = ViewBindings.findChildViewById(rootView, id);
      if (avisoIcon == null) {
        break missingId;
      }

      id = R.id.aviso_severity_bar;
      View avisoSeverityBar = ViewBindings.findChildViewById(rootView, id);
      if (avisoSeverityBar == null) {
        break missingId;
      }

      id = R.id.aviso_time;
      TextView avisoTime = ViewBindings.findChildViewById(rootView, id);
      if (avisoTime == null) {
        break missingId;
      }

      id = R.id.aviso_title;
      TextView avisoTitle = ViewBindings.findChildViewById(rootView, id);
      if (avisoTitle == null) {
        break missingId;
      }

      id = R.id.aviso_unread_dot;
      View avisoUnreadDot = ViewBindings.findChildViewById(rootView, id);
      if (avisoUnreadDot == null) {
        break missingId;
      }

      // Both casts of the same root succeed or fail together. A non-CardView root would already
      // have thrown at the earlier cast.
      return new ItemAvisoBinding((CardView) rootView, avisoBody, avisoCard, avisoIcon,
          avisoSeverityBar, avisoTime, avisoTitle, avisoUnreadDot);
    }
    // Produces a readable name such as one ending in ":id/aviso_time" for the exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
