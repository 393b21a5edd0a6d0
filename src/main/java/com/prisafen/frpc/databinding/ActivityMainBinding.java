/*
 * Binds the activity_main layout to typed fields: two cards, several list rows, a title bar and
 * four text views. Inflation always goes through bind. bind checks the required ids one by one in
 * a fixed order and throws on the first one that is absent, so a binding never exists with a view
 * missing. Nothing here holds state beyond the references captured at construction.
 */
package com.prisafen.frpc.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.prisafen.frpc.R;

public final class ActivityMainBinding implements ViewBinding {
  /**
   * The root is held privately and given out through getRoot. It must be a LinearLayout, because
   * bind casts it.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * The public fields are final and never null once the constructor has run.
   */
  @NonNull
  public final MaterialCardView cardConfig;

  @NonNull
  public final MaterialCardView cardStartStop;

  @NonNull
  public final LinearLayout layoutAbout;

  @NonNull
  public final LinearLayout layoutBuyService;

  @NonNull
  public final LinearLayout layoutContact;

  @NonNull
  public final LinearLayout layoutSettings;

  /**
   * This is the only FrameLayout field. Its lookup must find a FrameLayout, or the assignment
   * throws ClassCastException.
   */
  @NonNull
  public final FrameLayout layoutTitleBar;

  @NonNull
  public final LinearLayout layoutTutorial;

  @NonNull
  public final TextView tvConfigSub;

  @NonNull
  public final TextView tvStartMain;

  @NonNull
  public final TextView tvStartSub;

  @NonNull
  public final TextView tvTitle;

  private ActivityMainBinding(@NonNull LinearLayout rootView, @NonNull MaterialCardView cardConfig,
      @NonNull MaterialCardView cardStartStop, @NonNull LinearLayout layoutAbout,
      @NonNull LinearLayout layoutBuyService, @NonNull LinearLayout layoutContact,
      @NonNull LinearLayout layoutSettings, @NonNull FrameLayout layoutTitleBar,
      @NonNull LinearLayout layoutTutorial, @NonNull TextView tvConfigSub,
      @NonNull TextView tvStartMain, @NonNull TextView tvStartSub, @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.cardConfig = cardConfig;
    this.cardStartStop = cardStartStop;
    this.layoutAbout = layoutAbout;
    this.layoutBuyService = layoutBuyService;
    this.layoutContact = layoutContact;
    this.layoutSettings = layoutSettings;
    this.layoutTitleBar = layoutTitleBar;
    this.layoutTutorial = layoutTutorial;
    this.tvConfigSub = tvConfigSub;
    this.tvStartMain = tvStartMain;
    this.tvStartSub = tvStartSub;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and no attaching, so the result is a free-standing tree.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the inflated root as the return value, while parent, if given, still
    // shapes its layout params.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      // Attaching is done by hand here, and only on request. A null parent with attachToParent
      // true fails in addView.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Updated before each lookup so the error path below can name the exact view that failed.
    int id;
    // break skips the construction at the end. Control then falls through to the throw.
    missingId: {
      id = R.id.cardConfig;
      // Searches below rootView for this id. A null result means the layout lacks the view.
      MaterialCardView cardConfig = ViewBindings.findChildViewById(rootView, id);
      if (cardConfig == null) {
        break missingId;
      }

      id = R.id.cardStartStop;
      MaterialCardView cardStartStop = ViewBindings.findChildViewById(rootView, id);
      if (cardStartStop == null) {
        break missingId;
      }

      id = R.id.layoutAbout;
      LinearLayout layoutAbout = ViewBindings.findChildViewById(rootView, id);
      if (layoutAbout == null) {
        break missingId;
      }

      id = R.id.layoutBuyService;
      LinearLayout layoutBuyService = ViewBindings.findChildViewById(rootView, id);
      if (layoutBuyService == null) {
        break missingId;
      }

      id = R.id.layoutContact;
      LinearLayout layoutContact = ViewBindings.findChildViewById(rootView, id);
      if (layoutContact == null) {
        break missingId;
      }

      id = R.id.layoutSettings;
      LinearLayout layoutSettings = ViewBindings.findChildViewById(rootView, id);
      if (layoutSettings == null) {
        break missingId;
      }

      id = R.id.layoutTitleBar;
      FrameLayout layoutTitleBar = ViewBindings.findChildViewById(rootView, id);
      if (layoutTitleBar == null) {
        break missingId;
      }

      id = R.id.layoutTutorial;
      LinearLayout layoutTutorial = ViewBindings.findChildViewById(rootView, id);
      if (layoutTutorial == null) {
        break missingId;
      }

      id = R.id.tvConfigSub;
      TextView tvConfigSub = ViewBindings.findChildViewById(rootView, id);
      if (tvConfigSub == null) {
        break missingId;
      }

      id = R.id.tvStartMain;
      TextView tvStartMain = ViewBindings.findChildViewById(rootView, id);
      if (tvStartMain == null) {
        break missingId;
      }

      id = R.id.tvStartSub;
      TextView tvStartSub = ViewBindings.findChildViewById(rootView, id);
      if (tvStartSub == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // Runs only when all twelve views were found. The LinearLayout cast is the last requirement
      // on the tree.
      return new ActivityMainBinding((LinearLayout) rootView, cardConfig, cardStartStop, layoutAbout,
          layoutBuyService, layoutContact, layoutSettings, layoutTitleBar, layoutTutorial,
          tvConfigSub, tvStartMain, tvStartSub, tvTitle);
    }
    // The id from the failed lookup is turned into its resource name, so the exception says which
    // view the layout lacks, for example one ending in id/tvTitle.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
