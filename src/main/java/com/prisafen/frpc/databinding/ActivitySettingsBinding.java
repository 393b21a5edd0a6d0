/*
 * Binds the settings screen layout to typed view references. inflate loads the layout and hands
 * its root to bind. bind looks up each required child by id, builds one holder, and fails on the
 * first child it cannot find. Callers read the public final fields to reach the buttons, the
 * switch, the toolbar and the status text views, and call getRoot for the LinearLayout to display.
 * Every reference is fixed at construction, so a binding stays tied to the one view tree it was
 * built from.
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
import com.google.android.material.materialswitch.MaterialSwitch;
import com.prisafen.frpc.R;

public final class ActivitySettingsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnBatterySetting;

  @NonNull
  public final MaterialButton btnNotificationSetting;

  @NonNull
  public final MaterialButton btnRomSetting;

  @NonNull
  public final MaterialCardView cardKeepScreenOn;

  @NonNull
  public final MaterialSwitch switchFloatingWindow;

  @NonNull
  public final MaterialToolbar toolbar;

  @NonNull
  public final TextView tvAdbStatus;

  @NonNull
  public final TextView tvBatteryStatus;

  @NonNull
  public final TextView tvFloatingHint;

  @NonNull
  public final TextView tvNotificationStatus;

  /**
   * Private, so instances only come from bind, which has already checked every child reference for
   * null before calling here.
   */
  private ActivitySettingsBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton btnBatterySetting, @NonNull MaterialButton btnNotificationSetting,
      @NonNull MaterialButton btnRomSetting, @NonNull MaterialCardView cardKeepScreenOn,
      @NonNull MaterialSwitch switchFloatingWindow, @NonNull MaterialToolbar toolbar,
      @NonNull TextView tvAdbStatus, @NonNull TextView tvBatteryStatus,
      @NonNull TextView tvFloatingHint, @NonNull TextView tvNotificationStatus) {
    this.rootView = rootView;
    this.btnBatterySetting = btnBatterySetting;
    this.btnNotificationSetting = btnNotificationSetting;
    this.btnRomSetting = btnRomSetting;
    this.cardKeepScreenOn = cardKeepScreenOn;
    this.switchFloatingWindow = switchFloatingWindow;
    this.toolbar = toolbar;
    this.tvAdbStatus = tvAdbStatus;
    this.tvBatteryStatus = tvBatteryStatus;
    this.tvFloatingHint = tvFloatingHint;
    this.tvNotificationStatus = tvNotificationStatus;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no layout params from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is always false here, so the call returns the layout's own root rather than the
    // parent; the root is added by hand afterwards only when asked. attachToParent true requires a
    // non-null parent.
    View root = inflater.inflate(R.layout.activity_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySettingsBinding bind(@NonNull View rootView) {
    // id holds the last looked-up view id, reported if that view is missing.
    int id;
    // Every successful path returns inside this block; the code after it runs only when a break
    // left a lookup null.
    missingId: {
      id = R.id.btnBatterySetting;
      MaterialButton btnBatterySetting = ViewBindings.findChildViewById(rootView, id);
      if (btnBatterySetting == null) {
        break missingId;
      }

      id = R.id.btnNotificationSetting;
      MaterialButton btnNotificationSetting = ViewBindings.findChildViewById(rootView, id);
      if (btnNotificationSetting == null) {
        break missingId;
      }

      id = R.id.btnRomSetting;
      MaterialButton btnRomSetting = ViewBindings.findChildViewById(rootView, id);
      if (btnRomSetting == null) {
        break missingId;
      }

      id = R.id.cardKeepScreenOn;
      MaterialCardView cardKeepScreenOn = ViewBindings.findChildViewById(rootView, id);
      if (cardKeepScreenOn == null) {
        break missingId;
      }

      id = R.id.switchFloatingWindow;
      MaterialSwitch switchFloatingWindow = ViewBindings.findChildViewById(rootView, id);
      if (switchFloatingWindow == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.tvAdbStatus;
      TextView tvAdbStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvAdbStatus == null) {
        break missingId;
      }

      id = R.id.tvBatteryStatus;
      TextView tvBatteryStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvBatteryStatus == null) {
        break missingId;
      }

      id = R.id.tvFloatingHint;
      TextView tvFloatingHint = ViewBindings.findChildViewById(rootView, id);
      if (tvFloatingHint == null) {
        break missingId;
      }

      id = R.id.tvNotificationStatus;
      TextView tvNotificationStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvNotificationStatus == null) {
        break missingId;
      }

      // The cast throws ClassCastException instead of the missing-view error if the bound view is
      // not a LinearLayout.
      return new ActivitySettingsBinding((LinearLayout) rootView, btnBatterySetting,
          btnNotificationSetting, btnRomSetting, cardKeepScreenOn, switchFloatingWindow, toolbar,
          tvAdbStatus, tvBatteryStatus, tvFloatingHint, tvNotificationStatus);
    }
    // Converts the numeric id into its resource name, so the message identifies the view by name
    // rather than by number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
