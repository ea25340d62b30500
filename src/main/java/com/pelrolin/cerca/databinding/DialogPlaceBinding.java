/*
 * Binds the dialog_place layout to typed fields. inflate turns the layout into views, then bind
 * looks up ten child views by id and hands them, with the LinearLayout root, to the private
 * constructor. Callers read the buttons, image, text input, slider, switches and labels through
 * the public final fields, and reach the whole tree through getRoot. Either every lookup succeeds
 * and a complete binding is returned, or bind throws before any object exists, so a binding never
 * holds a null view.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.slider.Slider;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.textfield.TextInputEditText;
import com.pelrolin.cerca.R;

public final class DialogPlaceBinding implements ViewBinding {
    /**
     * The view passed to bind, held as a LinearLayout because bind casts it to that type. getRoot
     * returns it unchanged so callers can attach or show the inflated tree.
     */
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final MaterialButton btnChangeIcon;

    @NonNull
    public final MaterialButton btnChangeSound;

    @NonNull
    public final MaterialButton btnPreviewSound;

    @NonNull
    public final ImageView iconPreview;

    @NonNull
    public final TextInputEditText inputName;

    @NonNull
    public final TextView labelRadius;

    @NonNull
    public final Slider sliderRadius;

    @NonNull
    public final SwitchMaterial switchIgnore;

    @NonNull
    public final SwitchMaterial switchNotify;

    @NonNull
    public final TextView textSound;

    private DialogPlaceBinding(@NonNull final LinearLayout rootView,
                               @NonNull final MaterialButton btnChangeIcon,
                               @NonNull final MaterialButton btnChangeSound,
                               @NonNull final MaterialButton btnPreviewSound,
                               @NonNull final ImageView iconPreview,
                               @NonNull final TextInputEditText inputName,
                               @NonNull final TextView labelRadius,
                               @NonNull final Slider sliderRadius,
                               @NonNull final SwitchMaterial switchIgnore,
                               @NonNull final SwitchMaterial switchNotify,
                               @NonNull final TextView textSound) {
        this.rootView = rootView;
        this.btnChangeIcon = btnChangeIcon;
        this.btnChangeSound = btnChangeSound;
        this.btnPreviewSound = btnPreviewSound;
        this.iconPreview = iconPreview;
        this.inputName = inputName;
        this.labelRadius = labelRadius;
        this.sliderRadius = sliderRadius;
        this.switchIgnore = switchIgnore;
        this.switchNotify = switchNotify;
        this.textSound = textSound;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static DialogPlaceBinding inflate(@NonNull final LayoutInflater inflater) {
        // A null parent means no container supplies layout parameters for the root. The root's own
        // layout size attributes are therefore dropped at inflation.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static DialogPlaceBinding inflate(@NonNull final LayoutInflater inflater,
                                             @Nullable final ViewGroup parent, final boolean attachToParent) {
        // The parent, when given, is used only to build layout parameters for the root.
        // attachToRoot stays false so inflate returns the root itself rather than the parent,
        // which is the view bind needs.
        final View root = inflater.inflate(R.layout.dialog_place, parent, false);
        // Attaching is done by hand after inflation. It requires a non-null parent whenever
        // attachToParent is true, since addView is called on it directly.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static DialogPlaceBinding bind(@NonNull final View rootView) {
        // Holds the id being looked up. Each step assigns it before searching, so a failed lookup
        // leaves it naming the view that was not found.
        int id;
        // The labelled block gives a single exit for every missing-view case. Any null result
        // falls out of the nested ifs to the break below, while success returns from inside.
        missingId: {
            // Lookups run in a fixed order and stop at the first miss. When several views are
            // absent, only the first in this order is reported.
            id = R.id.btn_change_icon;
            final MaterialButton btnChangeIcon = ViewBindings.findChildViewById(rootView, id);
            if (btnChangeIcon != null) {
                id = R.id.btn_change_sound;
                final MaterialButton btnChangeSound = ViewBindings.findChildViewById(rootView, id);
                if (btnChangeSound != null) {
                    id = R.id.btn_preview_sound;
                    final MaterialButton btnPreviewSound = ViewBindings.findChildViewById(rootView, id);
                    if (btnPreviewSound != null) {
                        id = R.id.icon_preview;
                        final ImageView iconPreview = ViewBindings.findChildViewById(rootView, id);
                        if (iconPreview != null) {
                            id = R.id.input_name;
                            final TextInputEditText inputName = ViewBindings.findChildViewById(rootView, id);
                            if (inputName != null) {
                                id = R.id.label_radius;
                                final TextView labelRadius = ViewBindings.findChildViewById(rootView, id);
                                if (labelRadius != null) {
                                    id = R.id.slider_radius;
                                    final Slider sliderRadius = ViewBindings.findChildViewById(rootView, id);
                                    if (sliderRadius != null) {
                                        id = R.id.switch_ignore;
                                        final SwitchMaterial switchIgnore = ViewBindings.findChildViewById(rootView, id);
                                        if (switchIgnore != null) {
                                            id = R.id.switch_notify;
                                            final SwitchMaterial switchNotify = ViewBindings.findChildViewById(rootView, id);
                                            if (switchNotify != null) {
                                                id = R.id.text_sound;
                                                final TextView textSound = ViewBindings.findChildViewById(rootView, id);
                                                if (textSound != null) {
                                                    // The root is cast only after all children are
                                                    // found. A root of another type fails here with
                                                    // ClassCastException rather than with the
                                                    // missing-view error.
                                                    return new DialogPlaceBinding((LinearLayout) rootView, btnChangeIcon,
                                                            btnChangeSound, btnPreviewSound, iconPreview, inputName,
                                                            labelRadius, sliderRadius, switchIgnore, switchNotify,
                                                            textSound);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            break missingId;
        }
        // For example, if the layout has the first eight views but no switch_notify, id still
        // equals R.id.switch_notify here. The message then carries that id's full resource name in
        // package:type/entry form.
        final String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
