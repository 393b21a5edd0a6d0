/*
 * Binds the token input dialog layout, a LinearLayout with one EditText, so callers can read and
 * write editToken directly. inflate creates the views, and bind checks the single required child
 * before building the holder.
 */
package com.prisafen.frpc.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.prisafen.frpc.R;

public final class DialogTokenInputBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final EditText editToken;

  /**
   * Private; bind is the only way to create an instance, and only after the EditText was found.
   */
  private DialogTokenInputBinding(@NonNull LinearLayout rootView, @NonNull EditText editToken) {
    this.rootView = rootView;
    this.editToken = editToken;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogTokenInputBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogTokenInputBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Returns the inflated root, not the parent; attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.dialog_token_input, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogTokenInputBinding bind(@NonNull View rootView) {
    // id holds the last looked-up view id, reported if that view is missing.
    int id;
    missingId: {
      id = R.id.editToken;
      EditText editToken = ViewBindings.findChildViewById(rootView, id);
      if (editToken == null) {
        break missingId;
      }

      // Requires the root to be a LinearLayout, otherwise the cast throws ClassCastException.
      return new DialogTokenInputBinding((LinearLayout) rootView, editToken);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
