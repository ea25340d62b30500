/*
 * Binds the dialog_qr layout. inflate builds the view tree, and bind finds the three children by
 * id and returns a binding whose TextView, ImageView and TextView fields and LinearLayout root are
 * all non-null. If any child is absent, bind throws a NullPointerException naming it and no
 * binding is created.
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

import com.pelrolin.cerca.R;

public final class DialogQrBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final TextView qrCodeText;

    @NonNull
    public final ImageView qrImage;

    @NonNull
    public final TextView qrTitle;

    private DialogQrBinding(@NonNull final LinearLayout rootView,
                            @NonNull final TextView qrCodeText,
                            @NonNull final ImageView qrImage,
                            @NonNull final TextView qrTitle) {
        this.rootView = rootView;
        this.qrCodeText = qrCodeText;
        this.qrImage = qrImage;
        this.qrTitle = qrTitle;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static DialogQrBinding inflate(@NonNull final LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static DialogQrBinding inflate(@NonNull final LayoutInflater inflater,
                                          @Nullable final ViewGroup parent, final boolean attachToParent) {
        // attachToRoot is passed as false so inflate returns the dialog_qr root itself. Attaching,
        // when asked for, is done by addView and needs a non-null parent.
        final View root = inflater.inflate(R.layout.dialog_qr, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static DialogQrBinding bind(@NonNull final View rootView) {
        int id;
        missingId: {
            // Checked in the order qr_code_text, qr_image, qr_title. If both qr_image and qr_title
            // are missing, id stays at qr_image and only that one is reported.
            id = R.id.qr_code_text;
            final TextView qrCodeText = ViewBindings.findChildViewById(rootView, id);
            if (qrCodeText != null) {
                id = R.id.qr_image;
                final ImageView qrImage = ViewBindings.findChildViewById(rootView, id);
                if (qrImage != null) {
                    id = R.id.qr_title;
                    final TextView qrTitle = ViewBindings.findChildViewById(rootView, id);
                    if (qrTitle != null) {
                        // Reached only with all three views found. The cast requires the inflated
                        // root to be a LinearLayout.
                        return new DialogQrBinding((LinearLayout) rootView, qrCodeText, qrImage, qrTitle);
                    }
                }
            }
            break missingId;
        }
        final String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
