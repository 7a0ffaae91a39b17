/*
 * Binds the ply_flow_activity layout, whose root is the FragmentContainerView named
 * flowFragmentContainer, so that field and getRoot return the same view. bind checks only for null
 * and casts, so no child has to exist.
 */
package io.fenteno.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBinding;

import io.fenteno.R;

public final class PlyFlowActivityBinding implements ViewBinding {
  @NonNull
  private final FragmentContainerView rootView;

  @NonNull
  public final FragmentContainerView flowFragmentContainer;

  private PlyFlowActivityBinding(@NonNull FragmentContainerView rootView,
      @NonNull FragmentContainerView flowFragmentContainer) {
    this.rootView = rootView;
    this.flowFragmentContainer = flowFragmentContainer;
  }

  @Override
  @NonNull
  public FragmentContainerView getRoot() {
    return rootView;
  }

  @NonNull
  public static PlyFlowActivityBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PlyFlowActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated without attaching so the root keeps layout params from parent; it is added to
    // parent only when attachToParent is true.
    View root = inflater.inflate(R.layout.ply_flow_activity, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PlyFlowActivityBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The root doubles as the container; a root of another type throws ClassCastException here.
    FragmentContainerView flowFragmentContainer = (FragmentContainerView) rootView;
    return new PlyFlowActivityBinding((FragmentContainerView) rootView, flowFragmentContainer);
  }
}
