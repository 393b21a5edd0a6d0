/*
 * Binds the floating window layout to typed references: a FrameLayout root that contains an
 * ImageView icon. inflate loads the layout, and bind resolves the icon by id. The root is exposed
 * both through getRoot and through the floatingRoot field.
 */
package com.prisafen.frpc.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.prisafen.frpc.R;

public final class FloatingWindowBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView floatingIcon;

  /**
   * Refers to the same FrameLayout object as rootView, since bind sets both from one cast.
   */
  @NonNull
  public final FrameLayout floatingRoot;

  private FloatingWindowBinding(@NonNull FrameLayout rootView, @NonNull ImageView floatingIcon,
      @NonNull FrameLayout floatingRoot) {
    this.rootView = rootView;
    this.floatingIcon = floatingIcon;
    this.floatingRoot = floatingRoot;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FloatingWindowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FloatingWindowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Returns the FrameLayout root rather than the parent; attaching is done separately and needs
    // a non-null parent.
    View root = inflater.inflate(R.layout.floating_window, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FloatingWindowBinding bind(@NonNull View rootView) {
    // id holds the last looked-up view id, reported if that view is missing.
    int id;
    missingId: {
      id = R.id.floatingIcon;
      ImageView floatingIcon = ViewBindings.findChildViewById(rootView, id);
      if (floatingIcon == null) {
        break missingId;
      }

      // Taken from the root directly rather than by id, because the child search does not include
      // the root view itself.
      FrameLayout floatingRoot = (FrameLayout) rootView;

      // Both casts need the root to be a FrameLayout, or ClassCastException is thrown.
      return new FloatingWindowBinding((FrameLayout) rootView, floatingIcon, floatingRoot);
    }
    // Runs only when the icon lookup broke out, so the message names floatingIcon's id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
