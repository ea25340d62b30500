/*
 * Gives typed, non-null access to the views of the activity_circle_settings layout. Either inflate
 * overload inflates that layout and hands the resulting root to bind, which looks up fourteen
 * child views by id and passes them with the root to the private constructor. A caller that
 * already has the inflated view tree can call bind directly. The fields are final and set once, so
 * an instance keeps pointing at the views it was bound to and is never re-bound to a new tree.
 */
package com.pelrolin.cerca.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.textfield.TextInputEditText;
import com.pelrolin.cerca.R;

public final class ActivityCircleSettingsBinding implements ViewBinding {
  /**
   * Root of the bound layout; bind gets it by casting the view it was given, so it is the same
   * object the caller passed in or inflate produced.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialButton btnCopyCode;

  @NonNull
  public final MaterialButton btnLeave;

  @NonNull
  public final MaterialButton btnPauseLocation;

  @NonNull
  public final MaterialButton btnSaveName;

  @NonNull
  public final MaterialButton btnShareInvite;

  @NonNull
  public final MaterialButton btnShowQr;

  @NonNull
  public final TextInputEditText inputName;

  @NonNull
  public final TextView joinCode;

  @NonNull
  public final ProgressBar loading;

  @NonNull
  public final TextView renameHint;

  @NonNull
  public final TextView shareLocationStatus;

  @NonNull
  public final SwitchMaterial switchShareLocation;

  @NonNull
  public final SwitchMaterial switchShowPlaces;

  @NonNull
  public final MaterialToolbar toolbar;

  /**
   * Only bind calls this, and only after every lookup has succeeded, so none of the arguments is
   * null when it runs.
   */
  private ActivityCircleSettingsBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialButton btnCopyCode, @NonNull MaterialButton btnLeave,
      @NonNull MaterialButton btnPauseLocation, @NonNull MaterialButton btnSaveName,
      @NonNull MaterialButton btnShareInvite, @NonNull MaterialButton btnShowQr,
      @NonNull TextInputEditText inputName, @NonNull TextView joinCode, @NonNull ProgressBar loading,
      @NonNull TextView renameHint, @NonNull TextView shareLocationStatus,
      @NonNull SwitchMaterial switchShareLocation, @NonNull SwitchMaterial switchShowPlaces,
      @NonNull MaterialToolbar toolbar) {
    this.rootView = rootView;
    this.btnCopyCode = btnCopyCode;
    this.btnLeave = btnLeave;
    this.btnPauseLocation = btnPauseLocation;
    this.btnSaveName = btnSaveName;
    this.btnShareInvite = btnShareInvite;
    this.btnShowQr = btnShowQr;
    this.inputName = inputName;
    this.joinCode = joinCode;
    this.loading = loading;
    this.renameHint = renameHint;
    this.shareLocationStatus = shareLocationStatus;
    this.switchShareLocation = switchShareLocation;
    this.switchShowPlaces = switchShowPlaces;
    this.toolbar = toolbar;
  }

  /**
   * Returns the root that bind received, not a wrapper around it, so adding this view somewhere
   * moves the whole bound tree.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates without a parent, so the root gets no layout params from a container and is not
   * attached anywhere.
   */
  @NonNull
  public static ActivityCircleSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityCircleSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here, so inflate returns the layout's own root rather than
    // parent; a non-null parent only supplies layout params, and attaching is done separately
    // below.
    View root = inflater.inflate(R.layout.activity_circle_settings, parent, false);
    // When attachToParent is true, parent must be non-null, because addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Lookups run in alphabetical field order, so when several views are missing, the first one in
   * that order is reported. rootView must be a ConstraintLayout because the constructor call casts
   * it; a root of another type fails with a ClassCastException once all lookups have succeeded.
   */
  @NonNull
  public static ActivityCircleSettingsBinding bind(@NonNull View rootView) {
    // Each lookup leaves the block with the id of the first missing view, reported below.
    int id;
    missingId: {
      id = R.id.btn_copy_code;
      // findChildViewById searches the children of rootView, not rootView itself, and returns null
      // when no child has the id.
      MaterialButton btnCopyCode = ViewBindings.findChildViewById(rootView, id);
      if (btnCopyCode == null) {
        break missingId;
      }

      id = R.id.btn_leave;
      MaterialButton btnLeave = ViewBindings.findChildViewById(rootView, id);
      if (btnLeave == null) {
        break missingId;
      }

      id = R.id.btn_pause_location;
      MaterialButton btnPauseLocation = ViewBindings.findChildViewById(rootView, id);
      if (btnPauseLocation == null) {
        break missingId;
      }

      id = R.id.btn_save_name;
      MaterialButton btnSaveName = ViewBindings.findChildViewById(rootView, id);
      if (btnSaveName == null) {
        break missingId;
      }

      id = R.id.btn_share_invite;
      MaterialButton btnShareInvite = ViewBindings.findChildViewById(rootView, id);
      if (btnShareInvite == null) {
        break missingId;
      }

      id = R.id.btn_show_qr;
      MaterialButton btnShowQr = ViewBindings.findChildViewById(rootView, id);
      if (btnShowQr == null) {
        break missingId;
      }

      id = R.id.input_name;
      TextInputEditText inputName = ViewBindings.findChildViewById(rootView, id);
      if (inputName == null) {
        break missingId;
      }

      id = R.id.join_code;
      TextView joinCode = ViewBindings.findChildViewById(rootView, id);
      if (joinCode == null) {
        break missingId;
      }

      id = R.id.loading;
      ProgressBar loading = ViewBindings.findChildViewById(rootView, id);
      if (loading == null) {
        break missingId;
      }

      id = R.id.rename_hint;
      TextView renameHint = ViewBindings.findChildViewById(rootView, id);
      if (renameHint == null) {
        break missingId;
      }

      id = R.id.share_location_status;
      TextView shareLocationStatus = ViewBindings.findChildViewById(rootView, id);
      if (shareLocationStatus == null) {
        break missingId;
      }

      id = R.id.switch_share_location;
      SwitchMaterial switchShareLocation = ViewBindings.findChildViewById(rootView, id);
      if (switchShareLocation == null) {
        break missingId;
      }

      id = R.id.switch_show_places;
      SwitchMaterial switchShowPlaces = ViewBindings.findChildViewById(rootView, id);
      if (switchShowPlaces == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // Reached only when all fourteen lookups succeeded, which is what lets every public field
      // carry @NonNull.
      return new ActivityCircleSettingsBinding((ConstraintLayout) rootView, btnCopyCode, btnLeave,
          btnPauseLocation, btnSaveName, btnShareInvite, btnShowQr, inputName, joinCode, loading,
          renameHint, shareLocationStatus, switchShareLocation, switchShowPlaces, toolbar);
    }
    // The id is resolved to a readable name only on this failure path. For example, it gives
    // "com.pelrolin.cerca:id/btn_copy_code" for the first missing button.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
