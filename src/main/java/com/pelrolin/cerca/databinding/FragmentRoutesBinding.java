/*
 * Finds the views of the fragment_routes layout, thirty children plus the root, and holds them as
 * final, non-null fields. Callers either inflate the layout through one of the inflate methods or
 * pass an existing root to bind. Either way bind runs one lookup per field and builds the object
 * only after all thirty succeed. The first id that cannot be found ends the lookups and is
 * reported by name in a NullPointerException. The binding only keeps references; it sets no
 * listeners, text or state on any view.
 */
package com.pelrolin.cerca.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.tabs.TabLayout;
import com.pelrolin.cerca.R;

import org.osmdroid.views.MapView;

/** Vista de binding para {@code R.layout.fragment_routes}. */
public final class FragmentRoutesBinding implements ViewBinding {
  /**
   * The inflated root returned by getRoot; every public field below is a view found somewhere
   * beneath it.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Each public field is assigned once in the constructor from a lookup that already rejected
   * null, so it stays non-null for the life of the binding.
   */
  @NonNull
  public final CheckBox checkAll;

  @NonNull
  public final TextView dayLabel;

  @NonNull
  public final ImageButton dayNext;

  @NonNull
  public final ImageButton dayPrev;

  @NonNull
  public final TextView daySummary;

  @NonNull
  public final TextView empty;

  @NonNull
  public final ChipGroup modeChips;

  @NonNull
  public final ChipGroup personChips;

  @NonNull
  public final ImageButton play3d;

  @NonNull
  public final LinearLayout playBar;

  @NonNull
  public final TextView playClock;

  @NonNull
  public final ImageButton playClose;

  @NonNull
  public final TextView playElapsed;

  @NonNull
  public final MaterialButton playFollow;

  @NonNull
  public final TextView playKmh;

  @NonNull
  public final TextView playKmhUnit;

  @NonNull
  public final ImageButton playLight;

  @NonNull
  public final CheckBox playLimit;

  @NonNull
  public final ChipGroup playMults;

  @NonNull
  public final TextView playNote;

  @NonNull
  public final ImageButton playRecord;

  @NonNull
  public final SeekBar playSeek;

  @NonNull
  public final CheckBox playSkip;

  @NonNull
  public final ImageButton playToggle;

  @NonNull
  public final RecyclerView recycler;

  /**
   * Map view from the osmdroid library. It is found and stored like the others, and the binding
   * does not configure it.
   */
  @NonNull
  public final MapView routesMap;

  @NonNull
  public final LinearLayout routesPanel;

  @NonNull
  public final RecyclerView segments;

  @NonNull
  public final TextView segmentsEmpty;

  @NonNull
  public final TabLayout tabs;

  /**
   * The arguments follow the field order, and bind is the only caller. Adding or removing a view
   * means changing the field, this signature and the final call in bind together.
   */
  private FragmentRoutesBinding(@NonNull ConstraintLayout rootView, @NonNull CheckBox checkAll,
      @NonNull TextView dayLabel, @NonNull ImageButton dayNext, @NonNull ImageButton dayPrev,
      @NonNull TextView daySummary, @NonNull TextView empty, @NonNull ChipGroup modeChips,
      @NonNull ChipGroup personChips, @NonNull ImageButton play3d, @NonNull LinearLayout playBar,
      @NonNull TextView playClock, @NonNull ImageButton playClose, @NonNull TextView playElapsed,
      @NonNull MaterialButton playFollow, @NonNull TextView playKmh, @NonNull TextView playKmhUnit,
      @NonNull ImageButton playLight, @NonNull CheckBox playLimit, @NonNull ChipGroup playMults,
      @NonNull TextView playNote, @NonNull ImageButton playRecord, @NonNull SeekBar playSeek,
      @NonNull CheckBox playSkip, @NonNull ImageButton playToggle, @NonNull RecyclerView recycler,
      @NonNull MapView routesMap, @NonNull LinearLayout routesPanel,
      @NonNull RecyclerView segments, @NonNull TextView segmentsEmpty, @NonNull TabLayout tabs) {
    this.rootView = rootView;
    this.checkAll = checkAll;
    this.dayLabel = dayLabel;
    this.dayNext = dayNext;
    this.dayPrev = dayPrev;
    this.daySummary = daySummary;
    this.empty = empty;
    this.modeChips = modeChips;
    this.personChips = personChips;
    this.play3d = play3d;
    this.playBar = playBar;
    this.playClock = playClock;
    this.playClose = playClose;
    this.playElapsed = playElapsed;
    this.playFollow = playFollow;
    this.playKmh = playKmh;
    this.playKmhUnit = playKmhUnit;
    this.playLight = playLight;
    this.playLimit = playLimit;
    this.playMults = playMults;
    this.playNote = playNote;
    this.playRecord = playRecord;
    this.playSeek = playSeek;
    this.playSkip = playSkip;
    this.playToggle = playToggle;
    this.recycler = recycler;
    this.routesMap = routesMap;
    this.routesPanel = routesPanel;
    this.segments = segments;
    this.segmentsEmpty = segmentsEmpty;
    this.tabs = tabs;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentRoutesBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent the root gets no container layout parameters and stays unattached until the
    // caller adds it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentRoutesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is never forwarded to the inflater, and attaching is done by hand below.
    // Passing true with a null parent therefore fails with a NullPointerException at addView.
    View root = inflater.inflate(R.layout.fragment_routes, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentRoutesBinding bind(@NonNull View rootView) {
    // id tracks the current lookup so the code after the labelled block knows which view was
    // missing. The block exits either by returning a finished binding or by breaking with id set.
    int id;
    missingId: {
      // The lookup helper searches the root's children in child order and returns the first match.
      // A duplicated id therefore binds the view in the earliest subtree. If the root is not a
      // ViewGroup, every lookup returns null and check_all is the id reported.
      id = R.id.check_all;
      CheckBox checkAll = ViewBindings.findChildViewById(rootView, id);
      if (checkAll == null) {
        break missingId;
      }

      // Lookups run in field-name order, and that order only decides which id is named when
      // several are absent. With day_label and tabs both missing, only day_label appears in the
      // message.
      id = R.id.day_label;
      TextView dayLabel = ViewBindings.findChildViewById(rootView, id);
      if (dayLabel == null) {
        break missingId;
      }

      id = R.id.day_next;
      ImageButton dayNext = ViewBindings.findChildViewById(rootView, id);
      if (dayNext == null) {
        break missingId;
      }

      id = R.id.day_prev;
      ImageButton dayPrev = ViewBindings.findChildViewById(rootView, id);
      if (dayPrev == null) {
        break missingId;
      }

      id = R.id.day_summary;
      TextView daySummary = ViewBindings.findChildViewById(rootView, id);
      if (daySummary == null) {
        break missingId;
      }

      // R.id.empty is the same resource id used by the places layout. Lookup is confined to this
      // root's descendants, so only the view under this root is bound.
      id = R.id.empty;
      TextView empty = ViewBindings.findChildViewById(rootView, id);
      if (empty == null) {
        break missingId;
      }

      id = R.id.mode_chips;
      ChipGroup modeChips = ViewBindings.findChildViewById(rootView, id);
      if (modeChips == null) {
        break missingId;
      }

      id = R.id.person_chips;
      ChipGroup personChips = ViewBindings.findChildViewById(rootView, id);
      if (personChips == null) {
        break missingId;
      }

      id = R.id.play_3d;
      ImageButton play3d = ViewBindings.findChildViewById(rootView, id);
      if (play3d == null) {
        break missingId;
      }

      id = R.id.play_bar;
      LinearLayout playBar = ViewBindings.findChildViewById(rootView, id);
      if (playBar == null) {
        break missingId;
      }

      id = R.id.play_clock;
      TextView playClock = ViewBindings.findChildViewById(rootView, id);
      if (playClock == null) {
        break missingId;
      }

      id = R.id.play_close;
      ImageButton playClose = ViewBindings.findChildViewById(rootView, id);
      if (playClose == null) {
        break missingId;
      }

      id = R.id.play_elapsed;
      TextView playElapsed = ViewBindings.findChildViewById(rootView, id);
      if (playElapsed == null) {
        break missingId;
      }

      id = R.id.play_follow;
      MaterialButton playFollow = ViewBindings.findChildViewById(rootView, id);
      if (playFollow == null) {
        break missingId;
      }

      id = R.id.play_kmh;
      TextView playKmh = ViewBindings.findChildViewById(rootView, id);
      if (playKmh == null) {
        break missingId;
      }

      id = R.id.play_kmh_unit;
      TextView playKmhUnit = ViewBindings.findChildViewById(rootView, id);
      if (playKmhUnit == null) {
        break missingId;
      }

      id = R.id.play_light;
      ImageButton playLight = ViewBindings.findChildViewById(rootView, id);
      if (playLight == null) {
        break missingId;
      }

      id = R.id.play_limit;
      CheckBox playLimit = ViewBindings.findChildViewById(rootView, id);
      if (playLimit == null) {
        break missingId;
      }

      id = R.id.play_mults;
      ChipGroup playMults = ViewBindings.findChildViewById(rootView, id);
      if (playMults == null) {
        break missingId;
      }

      id = R.id.play_note;
      TextView playNote = ViewBindings.findChildViewById(rootView, id);
      if (playNote == null) {
        break missingId;
      }

      id = R.id.play_record;
      ImageButton playRecord = ViewBindings.findChildViewById(rootView, id);
      if (playRecord == null) {
        break missingId;
      }

      id = R.id.play_seek;
      SeekBar playSeek = ViewBindings.findChildViewById(rootView, id);
      if (playSeek == null) {
        break missingId;
      }

      id = R.id.play_skip;
      CheckBox playSkip = ViewBindings.findChildViewById(rootView, id);
      if (playSkip == null) {
        break missingId;
      }

      id = R.id.play_toggle;
      ImageButton playToggle = ViewBindings.findChildViewById(rootView, id);
      if (playToggle == null) {
        break missingId;
      }

      id = R.id.recycler;
      RecyclerView recycler = ViewBindings.findChildViewById(rootView, id);
      if (recycler == null) {
        break missingId;
      }

      // Like every other lookup here, a null result jumps straight to the exception, and the
      // remaining ids are not checked.
      id = R.id.routes_map;
      MapView routesMap = ViewBindings.findChildViewById(rootView, id);
      if (routesMap == null) {
        break missingId;
      }

      id = R.id.routes_panel;
      LinearLayout routesPanel = ViewBindings.findChildViewById(rootView, id);
      if (routesPanel == null) {
        break missingId;
      }

      id = R.id.segments;
      RecyclerView segments = ViewBindings.findChildViewById(rootView, id);
      if (segments == null) {
        break missingId;
      }

      id = R.id.segments_empty;
      TextView segmentsEmpty = ViewBindings.findChildViewById(rootView, id);
      if (segmentsEmpty == null) {
        break missingId;
      }

      id = R.id.tabs;
      TabLayout tabs = ViewBindings.findChildViewById(rootView, id);
      if (tabs == null) {
        break missingId;
      }

      // Reached only when all thirty lookups returned non-null views. The cast to ConstraintLayout
      // still throws ClassCastException if bind was handed a root of another type.
      return new FragmentRoutesBinding((ConstraintLayout) rootView, checkAll, dayLabel, dayNext,
          dayPrev, daySummary, empty, modeChips, personChips, play3d, playBar, playClock, playClose,
          playElapsed, playFollow, playKmh, playKmhUnit, playLight, playLimit, playMults, playNote,
          playRecord, playSeek, playSkip, playToggle, recycler, routesMap, routesPanel, segments,
          segmentsEmpty, tabs);
    }
    // getResourceName turns the numeric id into its package:type/entry name. The message then
    // reads like "Missing required view with ID: …:id/play_seek" rather than a bare number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
