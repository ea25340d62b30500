/*
 * Binds the dialog_rain_controls layout. inflate produces the LinearLayout tree, bind locates the
 * two image buttons, the text input, the seek bar and the time label by id, and the private
 * constructor stores them in public final fields. The binding is all or nothing: a missing view
 * stops bind with a NullPointerException that names it, so code using the fields never needs null
 * checks.
 */
package com.pelrolin.cerca.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textfield.TextInputEditText;
import com.pelrolin.cerca.R;

public final class DialogRainControlsBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final ImageButton btnRainCitySearch;

    @NonNull
    public final ImageButton btnRainPlay;

    @NonNull
    public final TextInputEditText rainCityQuery;

    @NonNull
    public final SeekBar rainSeek;

    @NonNull
    public final TextView rainTime;

    /**
     * Private, so the only way to get an instance is through bind, which passes the five found
     * children plus the root.
     */
    private DialogRainControlsBinding(@NonNull final LinearLayout rootView,
                                      @NonNull final ImageButton btnRainCitySearch,
                                      @NonNull final ImageButton btnRainPlay,
                                      @NonNull final TextInputEditText rainCityQuery,
                                      @NonNull final SeekBar rainSeek,
                                      @NonNull final TextView rainTime) {
        this.rootView = rootView;
        this.btnRainCitySearch = btnRainCitySearch;
        this.btnRainPlay = btnRainPlay;
        this.rainCityQuery = rainCityQuery;
        this.rainSeek = rainSeek;
        this.rainTime = rainTime;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static DialogRainControlsBinding inflate(@NonNull final LayoutInflater inflater) {
        // Delegates with a null parent and no attaching, so the caller decides where the returned
        // root goes.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static DialogRainControlsBinding inflate(@NonNull final LayoutInflater inflater,
                                                    @Nullable final ViewGroup parent, final boolean attachToParent) {
        // Inflating with attachToRoot false always returns the layout's own root, which is the
        // view bind expects. Passing parent still lets the root take layout parameters from it.
        final View root = inflater.inflate(R.layout.dialog_rain_controls, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static DialogRainControlsBinding bind(@NonNull final View rootView) {
        int id;
        missingId: {
            // Each id is written to the shared local before its lookup, so the failure path below
            // can read which view was absent.
            id = R.id.btn_rain_city_search;
            final ImageButton btnRainCitySearch = ViewBindings.findChildViewById(rootView, id);
            if (btnRainCitySearch != null) {
                id = R.id.btn_rain_play;
                final ImageButton btnRainPlay = ViewBindings.findChildViewById(rootView, id);
                if (btnRainPlay != null) {
                    id = R.id.rain_city_query;
                    final TextInputEditText rainCityQuery = ViewBindings.findChildViewById(rootView, id);
                    if (rainCityQuery != null) {
                        id = R.id.rain_seek;
                        final SeekBar rainSeek = ViewBindings.findChildViewById(rootView, id);
                        if (rainSeek != null) {
                            id = R.id.rain_time;
                            final TextView rainTime = ViewBindings.findChildViewById(rootView, id);
                            if (rainTime != null) {
                                return new DialogRainControlsBinding((LinearLayout) rootView, btnRainCitySearch,
                                        btnRainPlay, rainCityQuery, rainSeek, rainTime);
                            }
                        }
                    }
                }
            }
            // Only reached when some lookup returned null. The success path returns from inside
            // the nested checks and never gets here.
            break missingId;
        }
        // With rain_seek missing, for instance, the first three lookups pass and id equals
        // R.id.rain_seek. getResourceName turns that integer into the readable name used in the
        // message.
        final String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
