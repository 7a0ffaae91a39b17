/*
 * Binds the ply_activity layout, whose root view is itself the FragmentContainerView, so getRoot
 * and plyFragment return the same object. Both inflate overloads end in bind, which does no id
 * lookup and only casts the view it is given.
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

public final class PlyActivityBinding implements ViewBinding {
  @NonNull
  private final FragmentContainerView rootView;

  @NonNull
  public final FragmentContainerView plyFragment;

  private PlyActivityBinding(@NonNull FragmentContainerView rootView,
      @NonNull FragmentContainerView plyFragment) {
    this.rootView = rootView;
    this.plyFragment = plyFragment;
  }

  @Override
  @NonNull
  public FragmentContainerView getRoot() {
    return rootView;
  }

  @NonNull
  public static PlyActivityBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PlyActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches here; parent only supplies layout params, and adding the view is
    // left to the check below.
    View root = inflater.inflate(R.layout.ply_activity, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PlyActivityBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // A root of another type makes this cast throw ClassCastException.
    FragmentContainerView plyFragment = (FragmentContainerView) rootView;
    return new PlyActivityBinding((FragmentContainerView) rootView, plyFragment);
  }
}
