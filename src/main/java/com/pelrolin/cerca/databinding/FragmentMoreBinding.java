/*
 * Binds the fragment_more layout, rooted in a NestedScrollView, to thirteen TextView fields.
 * inflate creates the views, and bind looks each id up in turn. Only when none is missing does it
 * hand the root and all thirteen views to the private constructor. Since every field shares the
 * TextView type, the fields are told apart only by id and parameter position. A missing id makes
 * bind throw a NullPointerException that names it.
 */
package com.pelrolin.cerca.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelrolin.cerca.R;

public final class FragmentMoreBinding implements ViewBinding {
    /**
     * Kept as the NestedScrollView that bind cast it to, and returned by getRoot with that type.
     */
    @NonNull
    private final NestedScrollView rootView;

    @NonNull
    public final TextView moreAccount;

    @NonNull
    public final TextView moreChangelog;

    @NonNull
    public final TextView moreCheckUpdate;

    @NonNull
    public final TextView moreDeleteAll;

    @NonNull
    public final TextView moreFamily;

    @NonNull
    public final TextView moreFitProfile;

    @NonNull
    public final TextView moreLogout;

    @NonNull
    public final TextView moreLook;

    @NonNull
    public final TextView morePauseDetection;

    @NonNull
    public final TextView moreStartPage;

    @NonNull
    public final TextView moreVersion;

    @NonNull
    public final TextView moreWeatherMaps;

    @NonNull
    public final TextView moreWeeklyReports;

    /**
     * All thirteen parameters are TextViews, so a change to their order, or to the argument order
     * in bind, still compiles but wires views to the wrong fields. Both lists run alphabetically
     * by id and must stay matched.
     */
    private FragmentMoreBinding(@NonNull final NestedScrollView rootView,
                                @NonNull final TextView moreAccount,
                                @NonNull final TextView moreChangelog,
                                @NonNull final TextView moreCheckUpdate,
                                @NonNull final TextView moreDeleteAll,
                                @NonNull final TextView moreFamily,
                                @NonNull final TextView moreFitProfile,
                                @NonNull final TextView moreLogout,
                                @NonNull final TextView moreLook,
                                @NonNull final TextView morePauseDetection,
                                @NonNull final TextView moreStartPage,
                                @NonNull final TextView moreVersion,
                                @NonNull final TextView moreWeatherMaps,
                                @NonNull final TextView moreWeeklyReports) {
        this.rootView = rootView;
        this.moreAccount = moreAccount;
        this.moreChangelog = moreChangelog;
        this.moreCheckUpdate = moreCheckUpdate;
        this.moreDeleteAll = moreDeleteAll;
        this.moreFamily = moreFamily;
        this.moreFitProfile = moreFitProfile;
        this.moreLogout = moreLogout;
        this.moreLook = moreLook;
        this.morePauseDetection = morePauseDetection;
        this.moreStartPage = moreStartPage;
        this.moreVersion = moreVersion;
        this.moreWeatherMaps = moreWeatherMaps;
        this.moreWeeklyReports = moreWeeklyReports;
    }

    @Override
    @NonNull
    public NestedScrollView getRoot() {
        return rootView;
    }

    @NonNull
    public static FragmentMoreBinding inflate(@NonNull final LayoutInflater inflater) {
        // Shorthand for inflating with no parent and no attaching.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FragmentMoreBinding inflate(@NonNull final LayoutInflater inflater,
                                              @Nullable final ViewGroup parent, final boolean attachToParent) {
        // attachToRoot false makes inflate return the NestedScrollView root, which bind casts.
        // With true it would return parent, and bind would search and cast the parent instead.
        final View root = inflater.inflate(R.layout.fragment_more, parent, false);
        // attachToParent true with a null parent fails at addView, so callers that attach must
        // pass a container.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FragmentMoreBinding bind(@NonNull final View rootView) {
        // id is reassigned before each of the thirteen lookups. Whatever value it has when the
        // block is left is the id that was not found.
        int id;
        missingId: {
            // Lookups go from more_account to more_weekly_reports. The first missing one stops the
            // chain, so later ids are not checked at all.
            id = R.id.more_account;
            final TextView moreAccount = ViewBindings.findChildViewById(rootView, id);
            if (moreAccount != null) {
                id = R.id.more_changelog;
                final TextView moreChangelog = ViewBindings.findChildViewById(rootView, id);
                if (moreChangelog != null) {
                    id = R.id.more_check_update;
                    final TextView moreCheckUpdate = ViewBindings.findChildViewById(rootView, id);
                    if (moreCheckUpdate != null) {
                        id = R.id.more_delete_all;
                        final TextView moreDeleteAll = ViewBindings.findChildViewById(rootView, id);
                        if (moreDeleteAll != null) {
                            id = R.id.more_family;
                            final TextView moreFamily = ViewBindings.findChildViewById(rootView, id);
                            if (moreFamily != null) {
                                id = R.id.more_fit_profile;
                                final TextView moreFitProfile = ViewBindings.findChildViewById(rootView, id);
                                if (moreFitProfile != null) {
                                    id = R.id.more_logout;
                                    final TextView moreLogout = ViewBindings.findChildViewById(rootView, id);
                                    if (moreLogout != null) {
                                        id = R.id.more_look;
                                        final TextView moreLook = ViewBindings.findChildViewById(rootView, id);
                                        if (moreLook != null) {
                                            id = R.id.more_pause_detection;
                                            final TextView morePauseDetection = ViewBindings.findChildViewById(rootView, id);
                                            if (morePauseDetection != null) {
                                                id = R.id.more_start_page;
                                                final TextView moreStartPage = ViewBindings.findChildViewById(rootView, id);
                                                if (moreStartPage != null) {
                                                    id = R.id.more_version;
                                                    final TextView moreVersion = ViewBindings.findChildViewById(rootView, id);
                                                    if (moreVersion != null) {
                                                        id = R.id.more_weather_maps;
                                                        final TextView moreWeatherMaps = ViewBindings.findChildViewById(rootView, id);
                                                        if (moreWeatherMaps != null) {
                                                            id = R.id.more_weekly_reports;
                                                            final TextView moreWeeklyReports = ViewBindings.findChildViewById(rootView, id);
                                                            if (moreWeeklyReports != null) {
                                                                // Reached only when all thirteen views exist. The
                                                                // root must be a NestedScrollView or this cast
                                                                // throws ClassCastException.
                                                                return new FragmentMoreBinding((NestedScrollView) rootView, moreAccount,
                                                                        moreChangelog, moreCheckUpdate, moreDeleteAll, moreFamily,
                                                                        moreFitProfile, moreLogout, moreLook,
                                                                        morePauseDetection, moreStartPage, moreVersion,
                                                                        moreWeatherMaps, moreWeeklyReports);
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
                    }
                }
            }
            // Exits the labelled block on any failed lookup and reaches the shared error code
            // below.
            break missingId;
        }
        // If, say, more_logout is absent, six lookups pass and id holds R.id.more_logout.
        // getResourceName gives the readable name for the message, so the raw int is never shown.
        final String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
