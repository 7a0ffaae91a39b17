/*
 * Wraps the ply_template_view layout, whose FrameLayout root holds five required children: a
 * LinearLayout, an AppCompatImageView, a TextView, a nested FrameLayout and a ProgressBar. inflate
 * creates the hierarchy, and bind resolves the five children in a fixed order, failing on the
 * first absent one. Each field of a returned binding is therefore a found view, and content is
 * searched for among the root's descendants, not taken from the root itself.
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
  public final LinearLayout buttonContainer;

  @NonNull
  public final AppCompatImageView buttonIcon;

  @NonNull
  public final TextView buttonText;

  @NonNull
  public final FrameLayout content;

  @NonNull
  public final ProgressBar contentLoadingProgress;

  private PlyTemplateViewBinding(@NonNull FrameLayout rootView,
      @NonNull LinearLayout buttonContainer, @NonNull AppCompatImageView buttonIcon,
      @NonNull TextView buttonText, @NonNull FrameLayout content,
      @NonNull ProgressBar contentLoadingProgress) {
    this.rootView = rootView;
    this.buttonContainer = buttonContainer;
    this.buttonIcon = buttonIcon;
    this.buttonText = buttonText;
    this.content = content;
    this.contentLoadingProgress = contentLoadingProgress;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    // Returns the FrameLayout handed to the constructor, which is the view bind was given.
    return rootView;
  }

  @NonNull
  public static PlyTemplateViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PlyTemplateViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against parent without attaching lets the root take layout params from parent. The
    // root is added separately below when attachToParent is true.
    View root = inflater.inflate(R.layout.ply_template_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PlyTemplateViewBinding bind(@NonNull View rootView) {
    // When a view is missing, id holds the id that was not found.
    int id;
    // The labeled block lets any failed lookup jump straight to the error path, with id holding
    // that lookup's id. For example, a missing button_text leaves id set to R.id.button_text and
    // skips content and contentLoadingProgress.
    missingId: {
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

      // All five children exist here, but the cast still fails if bind was given a root that is
      // not a FrameLayout.
      return new PlyTemplateViewBinding((FrameLayout) rootView, buttonContainer, buttonIcon,
          buttonText, content, contentLoadingProgress);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // The message ends with the resource name of the absent view, not its numeric id.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
