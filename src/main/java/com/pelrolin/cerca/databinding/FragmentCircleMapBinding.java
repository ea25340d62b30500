/*
 * Binds the fragment_circle_map layout. inflate builds the ConstraintLayout tree, then bind looks
 * up nine children by id and passes them to the private constructor: an osmdroid MapView, three
 * FloatingActionButtons, a FrameLayout and four TextViews. The resulting fields give typed,
 * non-null access to these views for as long as the binding is kept. Any id not found under the
 * root ends bind with a NullPointerException naming that id, so no partial binding exists.
 */
package com.pelrolin.cerca.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.pelrolin.cerca.R;

import org.osmdroid.views.MapView;

public final class FragmentCircleMapBinding implements ViewBinding {
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final FrameLayout edgeBubbles;

    @NonNull
    public final TextView empty;

    @NonNull
    public final FloatingActionButton fabLayers;

    @NonNull
    public final FloatingActionButton fabLight;

    @NonNull
    public final FloatingActionButton fabRain;

    /**
     * Stored exactly as found. The binding calls no methods on the MapView.
     */
    @NonNull
    public final MapView map;

    @NonNull
    public final TextView rainOffsetLabel;

    @NonNull
    public final TextView status;

    @NonNull
    public final TextView stepsChip;

    /**
     * Four of the arguments are TextViews, so the compiler cannot catch a swapped order. bind must
     * pass them in the same order as these parameters.
     */
    private FragmentCircleMapBinding(@NonNull final ConstraintLayout rootView,
                                     @NonNull final FrameLayout edgeBubbles,
                                     @NonNull final TextView empty,
                                     @NonNull final FloatingActionButton fabLayers,
                                     @NonNull final FloatingActionButton fabLight,
                                     @NonNull final FloatingActionButton fabRain,
                                     @NonNull final MapView map,
                                     @NonNull final TextView rainOffsetLabel,
                                     @NonNull final TextView status,
                                     @NonNull final TextView stepsChip) {
        this.rootView = rootView;
        this.edgeBubbles = edgeBubbles;
        this.empty = empty;
        this.fabLayers = fabLayers;
        this.fabLight = fabLight;
        this.fabRain = fabRain;
        this.map = map;
        this.rainOffsetLabel = rainOffsetLabel;
        this.status = status;
        this.stepsChip = stepsChip;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static FragmentCircleMapBinding inflate(@NonNull final LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FragmentCircleMapBinding inflate(@NonNull final LayoutInflater inflater,
                                                   @Nullable final ViewGroup parent, final boolean attachToParent) {
        // Returns the fragment's own root because attachToRoot is false. The given parent, if any,
        // only supplies layout parameters; attaching happens just below.
        final View root = inflater.inflate(R.layout.fragment_circle_map, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FragmentCircleMapBinding bind(@NonNull final View rootView) {
        int id;
        missingId: {
            // Searches run from edge_bubbles to steps_chip in this order and end at the first id
            // with no matching view.
            id = R.id.edge_bubbles;
            final FrameLayout edgeBubbles = ViewBindings.findChildViewById(rootView, id);
            if (edgeBubbles != null) {
                id = R.id.empty;
                final TextView empty = ViewBindings.findChildViewById(rootView, id);
                if (empty != null) {
                    id = R.id.fab_layers;
                    final FloatingActionButton fabLayers = ViewBindings.findChildViewById(rootView, id);
                    if (fabLayers != null) {
                        id = R.id.fab_light;
                        final FloatingActionButton fabLight = ViewBindings.findChildViewById(rootView, id);
                        if (fabLight != null) {
                            id = R.id.fab_rain;
                            final FloatingActionButton fabRain = ViewBindings.findChildViewById(rootView, id);
                            if (fabRain != null) {
                                // The map view is found by the same generic lookup. The assignment
                                // infers MapView, so a view with this id but of another class
                                // fails with ClassCastException.
                                id = R.id.map;
                                final MapView map = ViewBindings.findChildViewById(rootView, id);
                                if (map != null) {
                                    id = R.id.rain_offset_label;
                                    final TextView rainOffsetLabel = ViewBindings.findChildViewById(rootView, id);
                                    if (rainOffsetLabel != null) {
                                        id = R.id.status;
                                        final TextView status = ViewBindings.findChildViewById(rootView, id);
                                        if (status != null) {
                                            id = R.id.steps_chip;
                                            final TextView stepsChip = ViewBindings.findChildViewById(rootView, id);
                                            if (stepsChip != null) {
                                                // Every lookup succeeded at this point. The cast
                                                // requires the inflated root to be a
                                                // ConstraintLayout.
                                                return new FragmentCircleMapBinding((ConstraintLayout) rootView,
                                                        edgeBubbles, empty, fabLayers, fabLight, fabRain, map,
                                                        rainOffsetLabel, status, stepsChip);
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
        // Example: if fab_rain is missing, the four earlier views are found and id is
        // R.id.fab_rain when the break runs. The exception message then ends with that id's full
        // resource name.
        final String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
