/*
 * Wraps the ply_web_checkout_dialog_fragment layout, whose LinearLayout root holds two Buttons,
 * two TextViews and a ProgressBar. inflate builds the hierarchy and optionally attaches it. bind
 * looks up the five children one by one and either returns a binding with every field set or
 * throws, naming the first child it could not find.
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
    // The return type is LinearLayout because the constructor takes the root as that type.
    return rootView;
  }

  @NonNull
  public static PlyWebCheckoutDialogFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PlyWebCheckoutDialogFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attach false lets the inflater create layout params for that container.
    // A true attachToParent then calls addView, so parent must not be null in that case.
    View root = inflater.inflate(R.layout.ply_web_checkout_dialog_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PlyWebCheckoutDialogFragmentBinding bind(@NonNull View rootView) {
    // When a view is missing, id holds the id that was not found.
    int id;
    // id is rewritten before each lookup, so when a break exits the block it still names the view
    // that failed. A missing web_checkout_message, for instance, ends the search before the
    // progress bar and title.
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

      // This is reached only when all five lookups succeeded. rootView must be a LinearLayout or
      // this cast throws.
      return new PlyWebCheckoutDialogFragmentBinding((LinearLayout) rootView,
          webCheckoutCancelButton, webCheckoutContinueButton, webCheckoutMessage, webCheckoutProgress,
          webCheckoutTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // A missing child is reported as a NullPointerException whose text is the fixed prefix
    // followed by the id's resource name.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
