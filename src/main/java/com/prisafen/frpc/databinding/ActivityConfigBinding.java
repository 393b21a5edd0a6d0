/*
 * Gives typed access to the views of the activity_config layout so callers reach them without
 * repeated lookups. Both inflate overloads end in bind, and bind can also be handed a tree that is
 * already inflated. bind finds every required view under the root and builds the binding only when
 * all of them exist. Otherwise it throws, naming the first id it could not find. The private
 * constructor is reached only from bind.
 */
package com.prisafen.frpc.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.prisafen.frpc.R;

/**
 * Every field is final and set once, so a binding stays tied to the single view tree it was built
 * from.
 */
public final class ActivityConfigBinding implements ViewBinding {
  /**
   * Kept private and exposed through getRoot. bind casts it to LinearLayout, so a layout whose
   * root is another type fails at that cast.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Each public view field is non-null in any constructed binding, because bind returns only after
   * every lookup has succeeded.
   */
  @NonNull
  public final TextView btnClearIcon;

  @NonNull
  public final MaterialButton btnCopy;

  @NonNull
  public final TextView btnRefresh;

  @NonNull
  public final MaterialButton btnSetToken;

  @NonNull
  public final MaterialCardView cardTokenInfo;

  @NonNull
  public final LinearLayout layoutStatus;

  @NonNull
  public final LinearLayout layoutTokenEmpty;

  @NonNull
  public final MaterialToolbar toolbar;

  @NonNull
  public final TextView tvInfoBandwidth;

  @NonNull
  public final TextView tvInfoExpire;

  @NonNull
  public final TextView tvInfoTraffic;

  @NonNull
  public final TextView tvStatusIndicator;

  @NonNull
  public final TextView tvTokenDesc;

  @NonNull
  public final TextView tvTokenValue;

  private ActivityConfigBinding(@NonNull LinearLayout rootView, @NonNull TextView btnClearIcon,
      @NonNull MaterialButton btnCopy, @NonNull TextView btnRefresh,
      @NonNull MaterialButton btnSetToken, @NonNull MaterialCardView cardTokenInfo,
      @NonNull LinearLayout layoutStatus, @NonNull LinearLayout layoutTokenEmpty,
      @NonNull MaterialToolbar toolbar, @NonNull TextView tvInfoBandwidth,
      @NonNull TextView tvInfoExpire, @NonNull TextView tvInfoTraffic,
      @NonNull TextView tvStatusIndicator, @NonNull TextView tvTokenDesc,
      @NonNull TextView tvTokenValue) {
    // These are plain copies with no lookup or check, which is why only bind, after validating,
    // calls this constructor.
    this.rootView = rootView;
    this.btnClearIcon = btnClearIcon;
    this.btnCopy = btnCopy;
    this.btnRefresh = btnRefresh;
    this.btnSetToken = btnSetToken;
    this.cardTokenInfo = cardTokenInfo;
    this.layoutStatus = layoutStatus;
    this.layoutTokenEmpty = layoutTokenEmpty;
    this.toolbar = toolbar;
    this.tvInfoBandwidth = tvInfoBandwidth;
    this.tvInfoExpire = tvInfoExpire;
    this.tvInfoTraffic = tvInfoTraffic;
    this.tvStatusIndicator = tvStatusIndicator;
    this.tvTokenDesc = tvTokenDesc;
    this.tvTokenValue = tvTokenValue;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Returns exactly the root that bind received, typed as LinearLayout rather than View.
    return rootView;
  }

  @NonNull
  public static ActivityConfigBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflated root gets no layout params from a container and is attached
    // nowhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityConfigBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so that the layout's own root comes back instead of parent, since bind
    // needs that root. parent still supplies layout params, and attaching happens separately
    // below.
    View root = inflater.inflate(R.layout.activity_config, parent, false);
    if (attachToParent) {
      // A true attachToParent needs a non-null parent; with null, addView throws
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityConfigBinding bind(@NonNull View rootView) {
    // id always holds the id of the lookup in progress, so after a break it names the view that
    // was not found.
    int id;
    // A failed lookup leaves this labeled block at once. The first missing view in this order is
    // the one reported, and later views are not checked.
    missingId: {
      id = R.id.btnClearIcon;
      // The result type is inferred from the variable, so a view with this id but a different
      // class throws ClassCastException at this assignment instead of yielding null.
      TextView btnClearIcon = ViewBindings.findChildViewById(rootView, id);
      if (btnClearIcon == null) {
        break missingId;
      }

      id = R.id.btnCopy;
      MaterialButton btnCopy = ViewBindings.findChildViewById(rootView, id);
      if (btnCopy == null) {
        break missingId;
      }

      id = R.id.btnRefresh;
      TextView btnRefresh = ViewBindings.findChildViewById(rootView, id);
      if (btnRefresh == null) {
        break missingId;
      }

      id = R.id.btnSetToken;
      MaterialButton btnSetToken = ViewBindings.findChildViewById(rootView, id);
      if (btnSetToken == null) {
        break missingId;
      }

      id = R.id.cardTokenInfo;
      MaterialCardView cardTokenInfo = ViewBindings.findChildViewById(rootView, id);
      if (cardTokenInfo == null) {
        break missingId;
      }

      id = R.id.layoutStatus;
      LinearLayout layoutStatus = ViewBindings.findChildViewById(rootView, id);
      if (layoutStatus == null) {
        break missingId;
      }

      id = R.id.layoutTokenEmpty;
      LinearLayout layoutTokenEmpty = ViewBindings.findChildViewById(rootView, id);
      if (layoutTokenEmpty == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.tvInfoBandwidth;
      TextView tvInfoBandwidth = ViewBindings.findChildViewById(rootView, id);
      if (tvInfoBandwidth == null) {
        break missingId;
      }

      id = R.id.tvInfoExpire;
      TextView tvInfoExpire = ViewBindings.findChildViewById(rootView, id);
      if (tvInfoExpire == null) {
        break missingId;
      }

      id = R.id.tvInfoTraffic;
      TextView tvInfoTraffic = ViewBindings.findChildViewById(rootView, id);
      if (tvInfoTraffic == null) {
        break missingId;
      }

      id = R.id.tvStatusIndicator;
      TextView tvStatusIndicator = ViewBindings.findChildViewById(rootView, id);
      if (tvStatusIndicator == null) {
        break missingId;
      }

      id = R.id.tvTokenDesc;
      TextView tvTokenDesc = ViewBindings.findChildViewById(rootView, id);
      if (tvTokenDesc == null) {
        break missingId;
      }

      id = R.id.tvTokenValue;
      TextView tvTokenValue = ViewBindings.findChildViewById(rootView, id);
      if (tvTokenValue == null) {
        break missingId;
      }

      // Reached only when all fourteen lookups found a view.
      return new ActivityConfigBinding((LinearLayout) rootView, btnClearIcon, btnCopy, btnRefresh,
          btnSetToken, cardTokenInfo, layoutStatus, layoutTokenEmpty, toolbar, tvInfoBandwidth,
          tvInfoExpire, tvInfoTraffic, tvStatusIndicator, tvTokenDesc, tvTokenValue);
    }
    // getResourceName gives the package:type/entry form. For example, if btnCopy is absent, id
    // still equals R.id.btnCopy and the message ends in id/btnCopy.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
