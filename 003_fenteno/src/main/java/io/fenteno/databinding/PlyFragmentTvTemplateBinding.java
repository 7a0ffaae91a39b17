/*
 * Binds the ply_fragment_tv_template layout: a FrameLayout root holding a child fragment
 * container, a content frame and a loading progress bar. inflate builds the tree detached and
 * attaches it only on request, then bind resolves childFragment, content and
 * contentLoadingProgress in that order. The first one not found ends the search, and its resource
 * name is put in the NullPointerException that bind throws.
 */
package io.fenteno.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.fenteno.R;

public final class PlyFragmentTvTemplateBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FragmentContainerView childFragment;

  @NonNull
  public final FrameLayout content;

  @NonNull
  public final ProgressBar contentLoadingProgress;

  private PlyFragmentTvTemplateBinding(@NonNull FrameLayout rootView,
      @NonNull FragmentContainerView childFragment, @NonNull FrameLayout content,
      @NonNull ProgressBar contentLoadingProgress) {
    this.rootView = rootView;
    this.childFragment = childFragment;
    this.content = content;
    this.contentLoadingProgress = contentLoadingProgress;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PlyFragmentTvTemplateBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PlyFragmentTvTemplateBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.ply_fragment_tv_template, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PlyFragmentTvTemplateBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that was not found.
    int id;
    missingId: {
      // The lookup order sets which id the error names: with both childFragment and content
      // absent, only childFragment is reported.
      id = R.id.childFragment;
      FragmentContainerView childFragment = ViewBindings.findChildViewById(rootView, id);
      if (childFragment == null) {
        break missingId;
      }

      id = R.id.content;
      // Unlike PlyFragmentTemplateBinding, content here is a child found by id rather than the
      // root itself.
      FrameLayout content = ViewBindings.findChildViewById(rootView, id);
      if (content == null) {
        break missingId;
      }

      id = R.id.contentLoadingProgress;
      ProgressBar contentLoadingProgress = ViewBindings.findChildViewById(rootView, id);
      if (contentLoadingProgress == null) {
        break missingId;
      }

      // Every field is set only here, after all three views were found, and the root must be a
      // FrameLayout or the cast throws.
      return new PlyFragmentTvTemplateBinding((FrameLayout) rootView, childFragment, content,
          contentLoadingProgress);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
