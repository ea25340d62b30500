/*
 * Exposes the nine required children of the item_member layout, which has a ConstraintLayout root,
 * as typed final fields: five TextViews, an ImageView, two MaterialButtons and a LinearLayout.
 * Either inflate overload builds the tree and passes it to bind. bind resolves each child by id in
 * field order and throws at the first one missing, so a returned binding has no null field. All
 * fields are set once in the private constructor and keep pointing at the same tree.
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
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.pelrolin.cerca.R;

public final class ItemMemberBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final LinearLayout actionsRow;

  @NonNull
  public final TextView address;

  /**
   * avatar is a TextView while avatarPhoto is an ImageView; bind requires both to be present in
   * the layout.
   */
  @NonNull
  public final TextView avatar;

  @NonNull
  public final ImageView avatarPhoto;

  @NonNull
  public final TextView batteryPct;

  @NonNull
  public final MaterialButton btnChat;

  @NonNull
  public final MaterialButton btnRing;

  @NonNull
  public final TextView name;

  @NonNull
  public final TextView since;

  /**
   * Arguments are positional and five are TextViews, so a swap in the call from bind compiles yet
   * wires the wrong views; keep this order in step with that call.
   */
  private ItemMemberBinding(@NonNull ConstraintLayout rootView, @NonNull LinearLayout actionsRow,
      @NonNull TextView address, @NonNull TextView avatar, @NonNull ImageView avatarPhoto,
      @NonNull TextView batteryPct, @NonNull MaterialButton btnChat,
      @NonNull MaterialButton btnRing, @NonNull TextView name, @NonNull TextView since) {
    this.rootView = rootView;
    this.actionsRow = actionsRow;
    this.address = address;
    this.avatar = avatar;
    this.avatarPhoto = avatarPhoto;
    this.batteryPct = batteryPct;
    this.btnChat = btnChat;
    this.btnRing = btnRing;
    this.name = name;
    this.since = since;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemMemberBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemMemberBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches; adding to parent happens below and needs parent non-null when
    // attachToParent is true.
    View root = inflater.inflate(R.layout.item_member, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemMemberBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Nine lookups run from actions_row to since; for example, a layout missing both btn_chat and
    // since fails with btn_chat, the earlier of the two.
    missingId: {
      id = R.id.actions_row;
      LinearLayout actionsRow = ViewBindings.findChildViewById(rootView, id);
      if (actionsRow == null) {
        break missingId;
      }

      id = R.id.address;
      TextView address = ViewBindings.findChildViewById(rootView, id);
      if (address == null) {
        break missingId;
      }

      id = R.id.avatar;
      TextView avatar = ViewBindings.findChildViewById(rootView, id);
      if (avatar == null) {
        break missingId;
      }

      id = R.id.avatar_photo;
      ImageView avatarPhoto = ViewBindings.findChildViewById(rootView, id);
      if (avatarPhoto == null) {
        break missingId;
      }

      id = R.id.battery_pct;
      TextView batteryPct = ViewBindings.findChildViewById(rootView, id);
      if (batteryPct == null) {
        break missingId;
      }

      id = R.id.btn_chat;
      // A view with this id that is not a MaterialButton throws ClassCastException at this
      // assignment rather than breaking out.
      MaterialButton btnChat = ViewBindings.findChildViewById(rootView, id);
      if (btnChat == null) {
        break missingId;
      }

      id = R.id.btn_ring;
      MaterialButton btnRing = ViewBindings.findChildViewById(rootView, id);
      if (btnRing == null) {
        break missingId;
      }

      id = R.id.name;
      TextView name = ViewBindings.findChildViewById(rootView, id);
      if (name == null) {
        break missingId;
      }

      id = R.id.since;
      TextView since = ViewBindings.findChildViewById(rootView, id);
      if (since == null) {
        break missingId;
      }

      // The root must be a ConstraintLayout, or ClassCastException is thrown here after all nine
      // lookups have passed.
      return new ItemMemberBinding((ConstraintLayout) rootView, actionsRow, address, avatar,
          avatarPhoto, batteryPct, btnChat, btnRing, name, since);
    }
    // The message carries the package:type/name form, e.g. "com.pelrolin.cerca:id/btn_ring".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
