/*
 * Binds the fragment_avisos layout, whose root is a ConstraintLayout, to two fields: the
 * LinearLayout avisosEmpty and the RecyclerView avisosRecycler. inflate creates the tree, and bind
 * checks both ids before building the binding. If either is missing, bind throws a
 * NullPointerException with that id's name.
 */
package com.pelrolin.cerca.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelrolin.cerca.R;

public final class FragmentAvisosBinding implements ViewBinding {
    /**
     * Typed as ConstraintLayout, so getRoot hands callers that type without a cast.
     */
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final LinearLayout avisosEmpty;

    @NonNull
    public final RecyclerView avisosRecycler;

    private FragmentAvisosBinding(@NonNull final ConstraintLayout rootView,
                                  @NonNull final LinearLayout avisosEmpty,
                                  @NonNull final RecyclerView avisosRecycler) {
        this.rootView = rootView;
        this.avisosEmpty = avisosEmpty;
        this.avisosRecycler = avisosRecycler;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static FragmentAvisosBinding inflate(@NonNull final LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FragmentAvisosBinding inflate(@NonNull final LayoutInflater inflater,
                                                @Nullable final ViewGroup parent, final boolean attachToParent) {
        final View root = inflater.inflate(R.layout.fragment_avisos, parent, false);
        if (attachToParent) {
            // When attachToParent is true, parent must be non-null because addView is called on
            // it.
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FragmentAvisosBinding bind(@NonNull final View rootView) {
        int id;
        missingId: {
            // avisos_empty is checked before avisos_recycler. If both are absent, the error names
            // avisos_empty.
            id = R.id.avisos_empty;
            final LinearLayout avisosEmpty = ViewBindings.findChildViewById(rootView, id);
            if (avisosEmpty != null) {
                id = R.id.avisos_recycler;
                final RecyclerView avisosRecycler = ViewBindings.findChildViewById(rootView, id);
                if (avisosRecycler != null) {
                    // Both views exist at this point. A root that is not a ConstraintLayout fails
                    // this cast with ClassCastException.
                    return new FragmentAvisosBinding((ConstraintLayout) rootView, avisosEmpty, avisosRecycler);
                }
            }
            break missingId;
        }
        // id still holds whichever of the two lookups failed, and its resource name goes into the
        // message.
        final String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
