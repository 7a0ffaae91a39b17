/*
 * Binds the ply_flow_dialog_fragment layout, a LinearLayout root that also serves as
 * plyDialogBackground and holds two FrameLayouts, the dialog container and the push container.
 * bind takes the background from the root without lookup, then finds the two containers in order
 * and throws a NullPointerException naming the first one missing.
 */
package io.fenteno.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.fenteno.R;

public final class PlyFlowDialogFragmentBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout plyDialogBackground;

  @NonNull
  public final FrameLayout plyDialogContainer;

  @NonNull
  public final FrameLayout plyPushContainer;

  private PlyFlowDialogFragmentBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout plyDialogBackground, @NonNull FrameLayout plyDialogContainer,
      @NonNull FrameLayout plyPushContainer) {
    this.rootView = rootView;
    this.plyDialogBackground = plyDialogBackground;
    this.plyDialogContainer = plyDialogContainer;
    this.plyPushContainer = plyPushContainer;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PlyFlowDialogFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PlyFlowDialogFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.ply_flow_dialog_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PlyFlowDialogFragmentBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that was not found.
    int id;
    missingId: {
      // Taken from the root itself before id is ever set, so it can never be the id named in the
      // error; only the two containers below can fail.
      LinearLayout plyDialogBackground = (LinearLayout) rootView;

      // When both containers are missing, the message names ply_dialog_container, since the search
      // stops at the first failure.
      id = R.id.ply_dialog_container;
      FrameLayout plyDialogContainer = ViewBindings.findChildViewById(rootView, id);
      if (plyDialogContainer == null) {
        break missingId;
      }

      id = R.id.ply_push_container;
      FrameLayout plyPushContainer = ViewBindings.findChildViewById(rootView, id);
      if (plyPushContainer == null) {
        break missingId;
      }

      // rootView is passed twice, as the root and as plyDialogBackground, so both fields hold the
      // same LinearLayout.
      return new PlyFlowDialogFragmentBinding((LinearLayout) rootView, plyDialogBackground,
          plyDialogContainer, plyPushContainer);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
