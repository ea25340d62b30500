/*
 * Holds the views of the item_coche_card layout, whose CardView root carries five buttons, ten
 * TextViews, a LinearLayout and a plain View. Either inflate overload leads to bind, which
 * resolves the children by id one after another and builds the binding only after every lookup
 * succeeds. The first missing id aborts with an exception naming it. The root appears twice, as
 * rootView for getRoot and as the public cocheCard field, both set from the same object. Instances
 * are immutable and bound to a single tree, so a new tree needs a new bind call.
 */
package com.pelrolin.cerca.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.pelrolin.cerca.R;

public final class ItemCocheCardBinding implements ViewBinding {
  @NonNull
  private final CardView rootView;

  @NonNull
  public final MaterialButton btnConfirmKm;

  @NonNull
  public final MaterialButton btnDiscardKm;

  @NonNull
  public final MaterialButton btnEdit;

  /**
   * Unlike the other four buttons this one is an ImageButton, so MaterialButton methods are not
   * available on it.
   */
  @NonNull
  public final ImageButton btnMore;

  @NonNull
  public final MaterialButton btnService;

  /**
   * The same object as rootView: bind assigns it from the root itself rather than from a lookup,
   * so it is never a separate child card.
   */
  @NonNull
  public final CardView cocheCard;

  @NonNull
  public final TextView cocheConsumo;

  @NonNull
  public final TextView cocheFuelChip;

  @NonNull
  public final TextView cocheInsuranceBanner;

  @NonNull
  public final TextView cocheItvBanner;

  @NonNull
  public final TextView cocheKm;

  @NonNull
  public final TextView cocheMakeYear;

  @NonNull
  public final TextView cocheMant;

  @NonNull
  public final TextView cocheMantLabel;

  @NonNull
  public final TextView cocheNick;

  @NonNull
  public final TextView cochePendingText;

  @NonNull
  public final LinearLayout cochePendingWrap;

  /**
   * Typed as plain View, so only View methods apply without a cast.
   */
  @NonNull
  public final View severityBar;

  /**
   * Arguments are positional and many share the TextView or MaterialButton type, so swapping two
   * in the call from bind still compiles but wires the wrong views; keep this order in step with
   * that call.
   */
  private ItemCocheCardBinding(@NonNull CardView rootView, @NonNull MaterialButton btnConfirmKm,
      @NonNull MaterialButton btnDiscardKm, @NonNull MaterialButton btnEdit,
      @NonNull ImageButton btnMore, @NonNull MaterialButton btnService, @NonNull CardView cocheCard,
      @NonNull TextView cocheConsumo, @NonNull TextView cocheFuelChip,
      @NonNull TextView cocheInsuranceBanner, @NonNull TextView cocheItvBanner,
      @NonNull TextView cocheKm, @NonNull TextView cocheMakeYear, @NonNull TextView cocheMant,
      @NonNull TextView cocheMantLabel, @NonNull TextView cocheNick,
      @NonNull TextView cochePendingText, @NonNull LinearLayout cochePendingWrap,
      @NonNull View severityBar) {
    this.rootView = rootView;
    this.btnConfirmKm = btnConfirmKm;
    this.btnDiscardKm = btnDiscardKm;
    this.btnEdit = btnEdit;
    this.btnMore = btnMore;
    this.btnService = btnService;
    this.cocheCard = cocheCard;
    this.cocheConsumo = cocheConsumo;
    this.cocheFuelChip = cocheFuelChip;
    this.cocheInsuranceBanner = cocheInsuranceBanner;
    this.cocheItvBanner = cocheItvBanner;
    this.cocheKm = cocheKm;
    this.cocheMakeYear = cocheMakeYear;
    this.cocheMant = cocheMant;
    this.cocheMantLabel = cocheMantLabel;
    this.cocheNick = cocheNick;
    this.cochePendingText = cochePendingText;
    this.cochePendingWrap = cochePendingWrap;
    this.severityBar = severityBar;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemCocheCardBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemCocheCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attachment is done explicitly after inflation; attachToParent true with a null parent throws
    // at addView.
    View root = inflater.inflate(R.layout.item_coche_card, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemCocheCardBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Every failed lookup breaks out with id left at the failing id; lookups follow field order,
    // so the first absent child in that order is the one reported.
    missingId: {
      id = R.id.btn_confirm_km;
      MaterialButton btnConfirmKm = ViewBindings.findChildViewById(rootView, id);
      if (btnConfirmKm == null) {
        break missingId;
      }

      id = R.id.btn_discard_km;
      MaterialButton btnDiscardKm = ViewBindings.findChildViewById(rootView, id);
      if (btnDiscardKm == null) {
        break missingId;
      }

      id = R.id.btn_edit;
      MaterialButton btnEdit = ViewBindings.findChildViewById(rootView, id);
      if (btnEdit == null) {
        break missingId;
      }

      id = R.id.btn_more;
      ImageButton btnMore = ViewBindings.findChildViewById(rootView, id);
      if (btnMore == null) {
        break missingId;
      }

      id = R.id.btn_service;
      MaterialButton btnService = ViewBindings.findChildViewById(rootView, id);
      if (btnService == null) {
        break missingId;
      }

      // The root is used directly, with no lookup and so no null check. The cast throws
      // ClassCastException if the layout root is not a CardView, and because it sits after
      // btn_service, a missing button earlier is reported first.
      CardView cocheCard = (CardView) rootView;

      id = R.id.coche_consumo;
      TextView cocheConsumo = ViewBindings.findChildViewById(rootView, id);
      if (cocheConsumo == null) {
        break missingId;
      }

      id = R.id.coche_fuel_chip;
      TextView cocheFuelChip = ViewBindings.findChildViewById(rootView, id);
      if (cocheFuelChip == null) {
        break missingId;
      }

      id = R.id.coche_insurance_banner;
      TextView cocheInsuranceBanner = ViewBindings.findChildViewById(rootView, id);
      if (cocheInsuranceBanner == null) {
        break missingId;
      }

      id = R.id.coche_itv_banner;
      TextView cocheItvBanner = ViewBindings.findChildViewById(rootView, id);
      if (cocheItvBanner == null) {
        break missingId;
      }

      id = R.id.coche_km;
      TextView cocheKm = ViewBindings.findChildViewById(rootView, id);
      if (cocheKm == null) {
        break missingId;
      }

      id = R.id.coche_make_year;
      TextView cocheMakeYear = ViewBindings.findChildViewById(rootView, id);
      if (cocheMakeYear == null) {
        break missingId;
      }

      id = R.id.coche_mant;
      TextView cocheMant = ViewBindings.findChildViewById(rootView, id);
      if (cocheMant == null) {
        break missingId;
      }

      id = R.id.coche_mant_label;
      TextView cocheMantLabel = ViewBindings.findChildViewById(rootView, id);
      if (cocheMantLabel == null) {
        break missingId;
      }

      id = R.id.coche_nick;
      TextView cocheNick = ViewBindings.findChildViewById(rootView, id);
      if (cocheNick == null) {
        break missingId;
      }

      id = R.id.coche_pending_text;
      TextView cochePendingText = ViewBindings.findChildViewById(rootView, id);
      if (cochePendingText == null) {
        break missingId;
      }

      id = R.id.coche_pending_wrap;
      // The cast to LinearLayout happens at this assignment, so a view with this id of another
      // class throws ClassCastException instead of breaking out.
      LinearLayout cochePendingWrap = ViewBindings.findChildViewById(rootView, id);
      if (cochePendingWrap == null) {
        break missingId;
      }

      id = R.id.severity_bar;
      View severityBar = ViewBindings.findChildViewById(rootView, id);
      if (severityBar == null) {
        break missingId;
      }

      // Reaching here means all seventeen lookups succeeded; the root is passed both as rootView
      // and as cocheCard.
      return new ItemCocheCardBinding((CardView) rootView, btnConfirmKm, btnDiscardKm, btnEdit,
          btnMore, btnService, cocheCard, cocheConsumo, cocheFuelChip, cocheInsuranceBanner,
          cocheItvBanner, cocheKm, cocheMakeYear, cocheMant, cocheMantLabel, cocheNick,
          cochePendingText, cochePendingWrap, severityBar);
    }
    // The message names the id in package:type/name form, e.g. "com.pelrolin.cerca:id/coche_km".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
