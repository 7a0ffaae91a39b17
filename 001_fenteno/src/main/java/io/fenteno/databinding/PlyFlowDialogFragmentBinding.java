/*
 * Wraps the flow dialog layout, a LinearLayout root with a FrameLayout container inside it. Unlike
 * the other bindings, the background field is not looked up: it is the root view itself, so only
 * the container can be reported missing. The inflate methods inflate the layout and pass the root
 * to bind, which builds the binding.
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

  /**
   * Same object as rootView, so getRoot and this field return one view.
   */
  @NonNull
  public final LinearLayout plyDialogBackground;

  @NonNull
  public final FrameLayout plyDialogContainer;

  private PlyFlowDialogFragmentBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout plyDialogBackground, @NonNull FrameLayout plyDialogContainer) {
    this.rootView = rootView;
    this.plyDialogBackground = plyDialogBackground;
    this.plyDialogContainer = plyDialogContainer;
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
    // Leaving the block means a view is missing; id then holds its resource id.
    int id;
    missingId: {
      // This cast comes before id is first set, so a root of the wrong class fails with
      // ClassCastException rather than the missing-view message. Every break below follows an
      // assignment to id, which keeps id definitely set at the message lookup.
      LinearLayout plyDialogBackground = (LinearLayout) rootView;

      id = R.id.ply_dialog_container;
      FrameLayout plyDialogContainer = ViewBindings.findChildViewById(rootView, id);
      if (plyDialogContainer == null) {
        break missingId;
      }

      return new PlyFlowDialogFragmentBinding((LinearLayout) rootView, plyDialogBackground,
          plyDialogContainer);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
