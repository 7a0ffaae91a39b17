/*
 * Binds the ply_template_tv_view layout, a FrameLayout root with a content frame and a loading
 * progress bar. bind looks up content and then contentLoadingProgress by id, and throws a
 * NullPointerException with the resource name of the first one that is missing, so a returned
 * binding holds both views.
 */
package io.fenteno.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.fenteno.R;

public final class PlyTemplateTvViewBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout content;

  @NonNull
  public final ProgressBar contentLoadingProgress;

  private PlyTemplateTvViewBinding(@NonNull FrameLayout rootView, @NonNull FrameLayout content,
      @NonNull ProgressBar contentLoadingProgress) {
    this.rootView = rootView;
    this.content = content;
    this.contentLoadingProgress = contentLoadingProgress;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PlyTemplateTvViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PlyTemplateTvViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated detached; the view is added to parent only when attachToParent is true.
    View root = inflater.inflate(R.layout.ply_template_tv_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PlyTemplateTvViewBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that was not found.
    int id;
    missingId: {
      id = R.id.content;
      FrameLayout content = ViewBindings.findChildViewById(rootView, id);
      if (content == null) {
        break missingId;
      }

      id = R.id.contentLoadingProgress;
      // A view with this id that is not a ProgressBar throws ClassCastException on assignment
      // instead of reaching the null check.
      ProgressBar contentLoadingProgress = ViewBindings.findChildViewById(rootView, id);
      if (contentLoadingProgress == null) {
        break missingId;
      }

      return new PlyTemplateTvViewBinding((FrameLayout) rootView, content, contentLoadingProgress);
    }
    // Reached only through a break; e.g. with content present and the bar absent, id is
    // R.id.contentLoadingProgress.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
