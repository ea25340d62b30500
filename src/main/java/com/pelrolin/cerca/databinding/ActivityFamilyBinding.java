/*
 * Gives typed, non-null access to the nineteen child views of the activity_family layout. Among
 * them are three LinearLayouts named as states, four text inputs and eight buttons. Both inflate
 * overloads inflate the layout and pass its root to bind. bind looks up each child by id in a
 * fixed order, then either builds the binding through the private constructor or throws, naming
 * the first id it could not find. Every field is required, so the layout must contain all nineteen
 * views at once. The binding only exposes them; it never changes their visibility or content.
 */
package com.pelrolin.cerca.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.pelrolin.cerca.R;

public final class ActivityFamilyBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialButton btnAddMore;

  @NonNull
  public final MaterialButton btnCreateCircle;

  @NonNull
  public final MaterialButton btnJoinCircle;

  @NonNull
  public final MaterialButton btnJoinWithCode;

  @NonNull
  public final MaterialButton btnNocircleScanQr;

  @NonNull
  public final MaterialButton btnRegister;

  @NonNull
  public final MaterialButton btnScanMoreQr;

  @NonNull
  public final MaterialButton btnSetupScanQr;

  @NonNull
  public final LinearLayout circlesContainer;

  @NonNull
  public final TextView greeting;

  @NonNull
  public final TextInputEditText inputDisplayName;

  @NonNull
  public final TextInputEditText inputJoinCode;

  @NonNull
  public final TextInputEditText inputNewCircleName;

  @NonNull
  public final TextInputEditText inputSetupJoinCode;

  @NonNull
  public final ProgressBar loading;

  /**
   * This and the next two containers are ordinary required views, so bind throws if any of them is
   * absent from the layout.
   */
  @NonNull
  public final LinearLayout stateInCircle;

  @NonNull
  public final LinearLayout stateNoCircle;

  @NonNull
  public final LinearLayout stateSetup;

  @NonNull
  public final MaterialToolbar toolbar;

  /**
   * Private so that instances come only from bind, which ensures that each of the twenty arguments
   * (the root plus nineteen children) is non-null.
   */
  private ActivityFamilyBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialButton btnAddMore, @NonNull MaterialButton btnCreateCircle,
      @NonNull MaterialButton btnJoinCircle, @NonNull MaterialButton btnJoinWithCode,
      @NonNull MaterialButton btnNocircleScanQr, @NonNull MaterialButton btnRegister,
      @NonNull MaterialButton btnScanMoreQr, @NonNull MaterialButton btnSetupScanQr,
      @NonNull LinearLayout circlesContainer, @NonNull TextView greeting,
      @NonNull TextInputEditText inputDisplayName, @NonNull TextInputEditText inputJoinCode,
      @NonNull TextInputEditText inputNewCircleName, @NonNull TextInputEditText inputSetupJoinCode,
      @NonNull ProgressBar loading, @NonNull LinearLayout stateInCircle,
      @NonNull LinearLayout stateNoCircle, @NonNull LinearLayout stateSetup,
      @NonNull MaterialToolbar toolbar) {
    // Each field is assigned once, here, and is final, so the binding cannot be pointed at other
    // views after it is built.
    this.rootView = rootView;
    this.btnAddMore = btnAddMore;
    this.btnCreateCircle = btnCreateCircle;
    this.btnJoinCircle = btnJoinCircle;
    this.btnJoinWithCode = btnJoinWithCode;
    this.btnNocircleScanQr = btnNocircleScanQr;
    this.btnRegister = btnRegister;
    this.btnScanMoreQr = btnScanMoreQr;
    this.btnSetupScanQr = btnSetupScanQr;
    this.circlesContainer = circlesContainer;
    this.greeting = greeting;
    this.inputDisplayName = inputDisplayName;
    this.inputJoinCode = inputJoinCode;
    this.inputNewCircleName = inputNewCircleName;
    this.inputSetupJoinCode = inputSetupJoinCode;
    this.loading = loading;
    this.stateInCircle = stateInCircle;
    this.stateNoCircle = stateNoCircle;
    this.stateSetup = stateSetup;
    this.toolbar = toolbar;
  }

  /**
   * Returns the same ConstraintLayout that bind cast from its argument.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Shorthand for inflating with no parent and no attachment; the root then gets no layout params
   * from a container.
   */
  @NonNull
  public static ActivityFamilyBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityFamilyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false, so the call returns the layout's own root, while a given
    // parent still supplies layout params. When attachToParent is true, parent must not be null
    // because addView is called on it.
    View root = inflater.inflate(R.layout.activity_family, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Lookups run in alphabetical field order, from btn_add_more to toolbar, so when several views
   * are missing, only the earliest in that order is reported. Only rootView's children are
   * searched, so a matching id on rootView itself is not found.
   */
  @NonNull
  public static ActivityFamilyBinding bind(@NonNull View rootView) {
    // Each lookup leaves the block with the id of the first missing view, reported below.
    int id;
    missingId: {
      id = R.id.btn_add_more;
      MaterialButton btnAddMore = ViewBindings.findChildViewById(rootView, id);
      if (btnAddMore == null) {
        break missingId;
      }

      id = R.id.btn_create_circle;
      MaterialButton btnCreateCircle = ViewBindings.findChildViewById(rootView, id);
      if (btnCreateCircle == null) {
        break missingId;
      }

      id = R.id.btn_join_circle;
      MaterialButton btnJoinCircle = ViewBindings.findChildViewById(rootView, id);
      if (btnJoinCircle == null) {
        break missingId;
      }

      id = R.id.btn_join_with_code;
      MaterialButton btnJoinWithCode = ViewBindings.findChildViewById(rootView, id);
      if (btnJoinWithCode == null) {
        break missingId;
      }

      id = R.id.btn_nocircle_scan_qr;
      MaterialButton btnNocircleScanQr = ViewBindings.findChildViewById(rootView, id);
      if (btnNocircleScanQr == null) {
        break missingId;
      }

      id = R.id.btn_register;
      MaterialButton btnRegister = ViewBindings.findChildViewById(rootView, id);
      if (btnRegister == null) {
        break missingId;
      }

      id = R.id.btn_scan_more_qr;
      MaterialButton btnScanMoreQr = ViewBindings.findChildViewById(rootView, id);
      if (btnScanMoreQr == null) {
        break missingId;
      }

      id = R.id.btn_setup_scan_qr;
      MaterialButton btnSetupScanQr = ViewBindings.findChildViewById(rootView, id);
      if (btnSetupScanQr == null) {
        break missingId;
      }

      id = R.id.circles_container;
      LinearLayout circlesContainer = ViewBindings.findChildViewById(rootView, id);
      if (circlesContainer == null) {
        break missingId;
      }

      id = R.id.greeting;
      TextView greeting = ViewBindings.findChildViewById(rootView, id);
      if (greeting == null) {
        break missingId;
      }

      id = R.id.input_display_name;
      TextInputEditText inputDisplayName = ViewBindings.findChildViewById(rootView, id);
      if (inputDisplayName == null) {
        break missingId;
      }

      id = R.id.input_join_code;
      TextInputEditText inputJoinCode = ViewBindings.findChildViewById(rootView, id);
      if (inputJoinCode == null) {
        break missingId;
      }

      id = R.id.input_new_circle_name;
      TextInputEditText inputNewCircleName = ViewBindings.findChildViewById(rootView, id);
      if (inputNewCircleName == null) {
        break missingId;
      }

      id = R.id.input_setup_join_code;
      TextInputEditText inputSetupJoinCode = ViewBindings.findChildViewById(rootView, id);
      if (inputSetupJoinCode == null) {
        break missingId;
      }

      // loading and toolbar use the same id constants as the other layout bindings; the search
      // stays inside this rootView, so it never picks up a view from another tree.
      id = R.id.loading;
      ProgressBar loading = ViewBindings.findChildViewById(rootView, id);
      if (loading == null) {
        break missingId;
      }

      id = R.id.state_in_circle;
      LinearLayout stateInCircle = ViewBindings.findChildViewById(rootView, id);
      if (stateInCircle == null) {
        break missingId;
      }

      id = R.id.state_no_circle;
      LinearLayout stateNoCircle = ViewBindings.findChildViewById(rootView, id);
      if (stateNoCircle == null) {
        break missingId;
      }

      id = R.id.state_setup;
      LinearLayout stateSetup = ViewBindings.findChildViewById(rootView, id);
      if (stateSetup == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // The cast to ConstraintLayout happens only after all nineteen lookups pass, so a root of
      // another type fails with a ClassCastException rather than the missing-view error.
      return new ActivityFamilyBinding((ConstraintLayout) rootView, btnAddMore, btnCreateCircle,
          btnJoinCircle, btnJoinWithCode, btnNocircleScanQr, btnRegister, btnScanMoreQr,
          btnSetupScanQr, circlesContainer, greeting, inputDisplayName, inputJoinCode,
          inputNewCircleName, inputSetupJoinCode, loading, stateInCircle, stateNoCircle, stateSetup,
          toolbar);
    }
    // The name is looked up only when a view is missing. For example, it gives
    // "com.pelrolin.cerca:id/btn_add_more" when the first lookup fails.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
