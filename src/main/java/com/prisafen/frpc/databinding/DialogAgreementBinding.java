/*
 * Binds the agreement dialog layout to typed references: a ScrollView root holding title and
 * content text views for the terms and the privacy sections. inflate loads the layout and passes
 * its root to bind. bind resolves the four text views by id and throws on the first one missing.
 * The resulting holder keeps the same references for its whole lifetime.
 */
package com.prisafen.frpc.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.prisafen.frpc.R;

public final class DialogAgreementBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final TextView tvAgreementPrivacyContent;

  @NonNull
  public final TextView tvAgreementPrivacyTitle;

  @NonNull
  public final TextView tvAgreementTermsContent;

  @NonNull
  public final TextView tvAgreementTermsTitle;

  /**
   * Private; it is reached only through bind, after all four lookups have returned non-null views.
   */
  private DialogAgreementBinding(@NonNull ScrollView rootView,
      @NonNull TextView tvAgreementPrivacyContent, @NonNull TextView tvAgreementPrivacyTitle,
      @NonNull TextView tvAgreementTermsContent, @NonNull TextView tvAgreementTermsTitle) {
    this.rootView = rootView;
    this.tvAgreementPrivacyContent = tvAgreementPrivacyContent;
    this.tvAgreementPrivacyTitle = tvAgreementPrivacyTitle;
    this.tvAgreementTermsContent = tvAgreementTermsContent;
    this.tvAgreementTermsTitle = tvAgreementTermsTitle;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogAgreementBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogAgreementBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is always false, so the inflated ScrollView comes back rather than the parent. It is
    // added to parent afterwards only when attachToParent is true, which then needs a non-null
    // parent.
    View root = inflater.inflate(R.layout.dialog_agreement, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogAgreementBinding bind(@NonNull View rootView) {
    // id holds the last looked-up view id, reported if that view is missing.
    int id;
    missingId: {
      id = R.id.tvAgreementPrivacyContent;
      TextView tvAgreementPrivacyContent = ViewBindings.findChildViewById(rootView, id);
      if (tvAgreementPrivacyContent == null) {
        break missingId;
      }

      id = R.id.tvAgreementPrivacyTitle;
      TextView tvAgreementPrivacyTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvAgreementPrivacyTitle == null) {
        break missingId;
      }

      id = R.id.tvAgreementTermsContent;
      TextView tvAgreementTermsContent = ViewBindings.findChildViewById(rootView, id);
      if (tvAgreementTermsContent == null) {
        break missingId;
      }

      id = R.id.tvAgreementTermsTitle;
      TextView tvAgreementTermsTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvAgreementTermsTitle == null) {
        break missingId;
      }

      // The root must be a ScrollView, or this cast throws ClassCastException rather than the
      // missing-view error.
      return new DialogAgreementBinding((ScrollView) rootView, tvAgreementPrivacyContent,
          tvAgreementPrivacyTitle, tvAgreementTermsContent, tvAgreementTermsTitle);
    }
    // Reached only through a break, so id names the first absent view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
