/*
 * Wraps the flow modal layout, whose CoordinatorLayout root holds a bottom sheet container and a
 * scrim view. inflate turns the layout resource into views, attaching to a parent only when asked.
 * bind finds the two children and returns them as final fields, or throws naming the first one
 * that is absent.
 */
package io.fenteno.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.fenteno.R;

public final class PlyFlowModalFragmentBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final FrameLayout plyBottomSheetContainer;

  /**
   * Typed as plain View, so a view of any class with this id satisfies the lookup.
   */
  @NonNull
  public final View plyBottomSheetScrim;

  private PlyFlowModalFragmentBinding(@NonNull CoordinatorLayout rootView,
      @NonNull FrameLayout plyBottomSheetContainer, @NonNull View plyBottomSheetScrim) {
    this.rootView = rootView;
    this.plyBottomSheetContainer = plyBottomSheetContainer;
    this.plyBottomSheetScrim = plyBottomSheetScrim;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PlyFlowModalFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Calls addView itself after inflating unattached, so attachToParent true needs a non-null
   * parent. With false the parent may be null and the root is returned detached.
   */
  @NonNull
  public static PlyFlowModalFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.ply_flow_modal_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PlyFlowModalFragmentBinding bind(@NonNull View rootView) {
    // Leaving the block means a view is missing; id then holds its resource id.
    int id;
    // The container is checked before the scrim; with both missing, the exception names
    // ply_bottom_sheet_container.
    missingId: {
      id = R.id.ply_bottom_sheet_container;
      FrameLayout plyBottomSheetContainer = ViewBindings.findChildViewById(rootView, id);
      if (plyBottomSheetContainer == null) {
        break missingId;
      }

      id = R.id.ply_bottom_sheet_scrim;
      View plyBottomSheetScrim = ViewBindings.findChildViewById(rootView, id);
      if (plyBottomSheetScrim == null) {
        break missingId;
      }

      return new PlyFlowModalFragmentBinding((CoordinatorLayout) rootView, plyBottomSheetContainer,
          plyBottomSheetScrim);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
