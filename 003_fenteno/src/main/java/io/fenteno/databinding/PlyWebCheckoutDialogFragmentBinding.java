/*
 * Binds the views of the ply_web_checkout_dialog_fragment layout, which has a title, a message, a
 * progress bar and cancel and continue buttons, to typed final fields. inflate builds the view
 * tree from the layout and passes its root to bind. bind finds each of the five required children
 * by id and throws, naming the first one missing, rather than return a partial binding.
 */
package io.fenteno.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.fenteno.R;

public final class PlyWebCheckoutDialogFragmentBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button webCheckoutCancelButton;

  @NonNull
  public final Button webCheckoutContinueButton;

  @NonNull
  public final TextView webCheckoutMessage;

  @NonNull
  public final ProgressBar webCheckoutProgress;

  @NonNull
  public final TextView webCheckoutTitle;

  private PlyWebCheckoutDialogFragmentBinding(@NonNull LinearLayout rootView,
      @NonNull Button webCheckoutCancelButton, @NonNull Button webCheckoutContinueButton,
      @NonNull TextView webCheckoutMessage, @NonNull ProgressBar webCheckoutProgress,
      @NonNull TextView webCheckoutTitle) {
    this.rootView = rootView;
    this.webCheckoutCancelButton = webCheckoutCancelButton;
    this.webCheckoutContinueButton = webCheckoutContinueButton;
    this.webCheckoutMessage = webCheckoutMessage;
    this.webCheckoutProgress = webCheckoutProgress;
    this.webCheckoutTitle = webCheckoutTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PlyWebCheckoutDialogFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    // Uses no parent and does not attach, so the caller must add the returned root to a container
    // itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PlyWebCheckoutDialogFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the inflater from attaching the root. A parent, if given, only supplies
    // LayoutParams for it.
    View root = inflater.inflate(R.layout.ply_web_checkout_dialog_fragment, parent, false);
    if (attachToParent) {
      // A true attachToParent with a null parent fails here with a NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PlyWebCheckoutDialogFragmentBinding bind(@NonNull View rootView) {
    // Each lookup records its id so the first missing view can be reported by name.
    int id;
    // Lookups run in field order, and the first null breaks to the throw below, so only one
    // missing view is ever reported.
    missingId: {
      id = R.id.web_checkout_cancel_button;
      Button webCheckoutCancelButton = ViewBindings.findChildViewById(rootView, id);
      if (webCheckoutCancelButton == null) {
        break missingId;
      }

      id = R.id.web_checkout_continue_button;
      Button webCheckoutContinueButton = ViewBindings.findChildViewById(rootView, id);
      if (webCheckoutContinueButton == null) {
        break missingId;
      }

      id = R.id.web_checkout_message;
      TextView webCheckoutMessage = ViewBindings.findChildViewById(rootView, id);
      if (webCheckoutMessage == null) {
        break missingId;
      }

      id = R.id.web_checkout_progress;
      ProgressBar webCheckoutProgress = ViewBindings.findChildViewById(rootView, id);
      if (webCheckoutProgress == null) {
        break missingId;
      }

      id = R.id.web_checkout_title;
      TextView webCheckoutTitle = ViewBindings.findChildViewById(rootView, id);
      if (webCheckoutTitle == null) {
        break missingId;
      }

      // This is reached only after all five lookups succeed. A root that is not a LinearLayout
      // makes this cast throw ClassCastException.
      return new PlyWebCheckoutDialogFragmentBinding((LinearLayout) rootView,
          webCheckoutCancelButton, webCheckoutContinueButton, webCheckoutMessage,
          webCheckoutProgress, webCheckoutTitle);
    }
    // getResourceName turns the numeric id into its full resource name, so the message names the
    // missing view rather than a bare number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
