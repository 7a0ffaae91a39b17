/*
 * Binds the views of the ply_template_view layout to typed final fields. The inflate methods build
 * the view tree from that layout and pass its root to bind. bind looks up each of the eight
 * required children by id and builds the binding only when all of them are found. Fields are set
 * once in the private constructor, so callers get instances only through inflate or bind, and
 * getRoot hands back the FrameLayout root.
 */
package io.fenteno.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.fenteno.R;

public final class PlyTemplateViewBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LinearLayout backButtonContainer;

  @NonNull
  public final AppCompatImageView backButtonIcon;

  @NonNull
  public final TextView backButtonText;

  @NonNull
  public final LinearLayout buttonContainer;

  @NonNull
  public final AppCompatImageView buttonIcon;

  @NonNull
  public final TextView buttonText;

  @NonNull
  public final FrameLayout content;

  @NonNull
  public final ProgressBar contentLoadingProgress;

  /**
   * Private, so every instance comes from bind, which has already checked that each argument is a
   * non-null view found under the root.
   */
  private PlyTemplateViewBinding(@NonNull FrameLayout rootView,
      @NonNull LinearLayout backButtonContainer, @NonNull AppCompatImageView backButtonIcon,
      @NonNull TextView backButtonText, @NonNull LinearLayout buttonContainer,
      @NonNull AppCompatImageView buttonIcon, @NonNull TextView buttonText,
      @NonNull FrameLayout content, @NonNull ProgressBar contentLoadingProgress) {
    this.rootView = rootView;
    this.backButtonContainer = backButtonContainer;
    this.backButtonIcon = backButtonIcon;
    this.backButtonText = backButtonText;
    this.buttonContainer = buttonContainer;
    this.buttonIcon = buttonIcon;
    this.buttonText = buttonText;
    this.content = content;
    this.contentLoadingProgress = contentLoadingProgress;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PlyTemplateViewBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no LayoutParams from a container and stays
    // detached until the caller adds it somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PlyTemplateViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is never passed to the inflater. With a parent given, the inflater uses it
    // only to build the root's LayoutParams, and attaching happens separately below.
    View root = inflater.inflate(R.layout.ply_template_view, parent, false);
    if (attachToParent) {
      // A true attachToParent requires a non-null parent, or this call fails with a
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PlyTemplateViewBinding bind(@NonNull View rootView) {
    // Each lookup records its id so the first missing view can be reported by name.
    int id;
    // Breaking out of this labeled block skips the constructor and falls through to the throw
    // below, with id still holding the id of the lookup that returned null.
    missingId: {
      id = R.id.back_button_container;
      LinearLayout backButtonContainer = ViewBindings.findChildViewById(rootView, id);
      if (backButtonContainer == null) {
        break missingId;
      }

      id = R.id.back_button_icon;
      AppCompatImageView backButtonIcon = ViewBindings.findChildViewById(rootView, id);
      if (backButtonIcon == null) {
        break missingId;
      }

      id = R.id.back_button_text;
      TextView backButtonText = ViewBindings.findChildViewById(rootView, id);
      if (backButtonText == null) {
        break missingId;
      }

      id = R.id.button_container;
      LinearLayout buttonContainer = ViewBindings.findChildViewById(rootView, id);
      if (buttonContainer == null) {
        break missingId;
      }

      id = R.id.button_icon;
      AppCompatImageView buttonIcon = ViewBindings.findChildViewById(rootView, id);
      if (buttonIcon == null) {
        break missingId;
      }

      id = R.id.button_text;
      TextView buttonText = ViewBindings.findChildViewById(rootView, id);
      if (buttonText == null) {
        break missingId;
      }

      id = R.id.content;
      FrameLayout content = ViewBindings.findChildViewById(rootView, id);
      if (content == null) {
        break missingId;
      }

      id = R.id.contentLoadingProgress;
      ProgressBar contentLoadingProgress = ViewBindings.findChildViewById(rootView, id);
      if (contentLoadingProgress == null) {
        break missingId;
      }

      // This is reached only after all eight lookups succeed. The cast throws ClassCastException
      // if the view given to bind is not a FrameLayout.
      return new PlyTemplateViewBinding((FrameLayout) rootView, backButtonContainer, backButtonIcon,
          backButtonText, buttonContainer, buttonIcon, buttonText, content, contentLoadingProgress);
    }
    // For example, if the back button container and icon are found but back_button_text is not, id
    // holds R.id.back_button_text and the message names that resource. The five lookups after it
    // are never tried.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
