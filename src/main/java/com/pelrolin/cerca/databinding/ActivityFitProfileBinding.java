/*
 * Holds typed references to the views of R.layout.activity_fit_profile so an activity can reach
 * them without repeated ID lookups. A caller gets an instance in one of two ways: inflate builds
 * the view tree and hands it to bind, or bind is called directly on a tree that already exists.
 * bind finds each required view under the root in a fixed order and stops at the first one it
 * cannot find, throwing an exception that names that view. Only when all eighteen views are
 * present does bind build the instance, so after construction every field is final and non-null.
 */
package com.pelrolin.cerca.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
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

public final class ActivityFitProfileBinding implements ViewBinding {
  /**
   * The top of the inflated tree. It is private, exposed only through getRoot, and is the same
   * object that bind received.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialButton btnCalibrate;

  @NonNull
  public final MaterialButton btnChatSound;

  @NonNull
  public final MaterialButton btnHcConnect;

  @NonNull
  public final MaterialButton btnSave;

  @NonNull
  public final TextView chatSoundStatus;

  @NonNull
  public final Spinner chatVibration;

  @NonNull
  public final RadioGroup groupSex;

  @NonNull
  public final TextView hcStatus;

  @NonNull
  public final TextInputEditText inputBirthYear;

  @NonNull
  public final TextInputEditText inputGoal;

  @NonNull
  public final TextInputEditText inputHeight;

  @NonNull
  public final TextInputEditText inputWeight;

  @NonNull
  public final RadioButton sexF;

  @NonNull
  public final RadioButton sexM;

  @NonNull
  public final RadioButton sexX;

  @NonNull
  public final TextView stepLengthValue;

  @NonNull
  public final SwitchMaterial switchHidePlaces;

  @NonNull
  public final MaterialToolbar toolbar;

  /**
   * Private, so instances come only from bind, which has already checked that every argument was
   * found; the constructor itself checks nothing.
   */
  private ActivityFitProfileBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialButton btnCalibrate, @NonNull MaterialButton btnChatSound,
      @NonNull MaterialButton btnHcConnect, @NonNull MaterialButton btnSave,
      @NonNull TextView chatSoundStatus, @NonNull Spinner chatVibration,
      @NonNull RadioGroup groupSex, @NonNull TextView hcStatus,
      @NonNull TextInputEditText inputBirthYear, @NonNull TextInputEditText inputGoal,
      @NonNull TextInputEditText inputHeight, @NonNull TextInputEditText inputWeight,
      @NonNull RadioButton sexF, @NonNull RadioButton sexM, @NonNull RadioButton sexX,
      @NonNull TextView stepLengthValue, @NonNull SwitchMaterial switchHidePlaces,
      @NonNull MaterialToolbar toolbar) {
    this.rootView = rootView;
    this.btnCalibrate = btnCalibrate;
    this.btnChatSound = btnChatSound;
    this.btnHcConnect = btnHcConnect;
    this.btnSave = btnSave;
    this.chatSoundStatus = chatSoundStatus;
    this.chatVibration = chatVibration;
    this.groupSex = groupSex;
    this.hcStatus = hcStatus;
    this.inputBirthYear = inputBirthYear;
    this.inputGoal = inputGoal;
    this.inputHeight = inputHeight;
    this.inputWeight = inputWeight;
    this.sexF = sexF;
    this.sexM = sexM;
    this.sexX = sexX;
    this.stepLengthValue = stepLengthValue;
    this.switchHidePlaces = switchHidePlaces;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityFitProfileBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityFitProfileBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_fit_profile, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after any attaching, so the returned binding refers to views that are already in
    // the parent.
    return bind(root);
  }

  @NonNull
  public static ActivityFitProfileBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its ID, which is reported below.
    int id;
    // Control leaves this block only by returning a finished binding or by break, so only a failed
    // lookup reaches the throw below.
    missingId: {
      // Each id is assigned before its lookup so that, on a break, id still names the view that
      // failed. For example, if btn_save were absent, the three buttons before it are found and
      // the message reports btn_save.
      id = R.id.btn_calibrate;
      MaterialButton btnCalibrate = ViewBindings.findChildViewById(rootView, id);
      if (btnCalibrate == null) {
        break missingId;
      }

      id = R.id.btn_chat_sound;
      MaterialButton btnChatSound = ViewBindings.findChildViewById(rootView, id);
      if (btnChatSound == null) {
        break missingId;
      }

      id = R.id.btn_hc_connect;
      MaterialButton btnHcConnect = ViewBindings.findChildViewById(rootView, id);
      if (btnHcConnect == null) {
        break missingId;
      }

      id = R.id.btn_save;
      MaterialButton btnSave = ViewBindings.findChildViewById(rootView, id);
      if (btnSave == null) {
        break missingId;
      }

      id = R.id.chat_sound_status;
      TextView chatSoundStatus = ViewBindings.findChildViewById(rootView, id);
      if (chatSoundStatus == null) {
        break missingId;
      }

      id = R.id.chat_vibration;
      Spinner chatVibration = ViewBindings.findChildViewById(rootView, id);
      if (chatVibration == null) {
        break missingId;
      }

      id = R.id.group_sex;
      // The group and its three buttons are looked up separately under the root, so each one must
      // carry its own ID in the layout for bind to succeed.
      RadioGroup groupSex = ViewBindings.findChildViewById(rootView, id);
      if (groupSex == null) {
        break missingId;
      }

      id = R.id.hc_status;
      TextView hcStatus = ViewBindings.findChildViewById(rootView, id);
      if (hcStatus == null) {
        break missingId;
      }

      id = R.id.input_birth_year;
      TextInputEditText inputBirthYear = ViewBindings.findChildViewById(rootView, id);
      if (inputBirthYear == null) {
        break missingId;
      }

      id = R.id.input_goal;
      TextInputEditText inputGoal = ViewBindings.findChildViewById(rootView, id);
      if (inputGoal == null) {
        break missingId;
      }

      id = R.id.input_height;
      TextInputEditText inputHeight = ViewBindings.findChildViewById(rootView, id);
      if (inputHeight == null) {
        break missingId;
      }

      id = R.id.input_weight;
      TextInputEditText inputWeight = ViewBindings.findChildViewById(rootView, id);
      if (inputWeight == null) {
        break missingId;
      }

      id = R.id.sex_f;
      RadioButton sexF = ViewBindings.findChildViewById(rootView, id);
      if (sexF == null) {
        break missingId;
      }

      id = R.id.sex_m;
      RadioButton sexM = ViewBindings.findChildViewById(rootView, id);
      if (sexM == null) {
        break missingId;
      }

      id = R.id.sex_x;
      RadioButton sexX = ViewBindings.findChildViewById(rootView, id);
      if (sexX == null) {
        break missingId;
      }

      id = R.id.step_length_value;
      TextView stepLengthValue = ViewBindings.findChildViewById(rootView, id);
      if (stepLengthValue == null) {
        break missingId;
      }

      id = R.id.switch_hide_places;
      SwitchMaterial switchHidePlaces = ViewBindings.findChildViewById(rootView, id);
      if (switchHidePlaces == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // The root is cast only after every lookup succeeds, so a layout with a different root type
      // fails here with ClassCastException rather than during the lookups.
      return new ActivityFitProfileBinding((ConstraintLayout) rootView, btnCalibrate,
          btnChatSound, btnHcConnect, btnSave, chatSoundStatus, chatVibration, groupSex,
          hcStatus, inputBirthYear, inputGoal, inputHeight, inputWeight, sexF, sexM, sexX,
          stepLengthValue, switchHidePlaces, toolbar);
    }
    // getResourceName turns the numeric ID into its full package, type and entry name, so the
    // message says which view the layout lacks; the exception type matches the null reference that
    // the field would otherwise hold.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
