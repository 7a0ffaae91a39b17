/*
 * Binds the ply_flow_modal_fragment layout, a CoordinatorLayout root with a bottom-sheet
 * container, a scrim view and a push container. bind finds these three children in a fixed order;
 * the first one missing stops the search and its resource name goes into a NullPointerException,
 * so a returned binding always has all three.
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

  @NonNull
  public final View plyBottomSheetScrim;

  @NonNull
  public final FrameLayout plyPushContainer;

  private PlyFlowModalFragmentBinding(@NonNull CoordinatorLayout rootView,
      @NonNull FrameLayout plyBottomSheetContainer, @NonNull View plyBottomSheetScrim,
      @NonNull FrameLayout plyPushContainer) {
    this.rootView = rootView;
    this.plyBottomSheetContainer = plyBottomSheetContainer;
    this.plyBottomSheetScrim = plyBottomSheetScrim;
    this.plyPushContainer = plyPushContainer;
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

  @NonNull
  public static PlyFlowModalFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The view is built detached so it keeps layout params from parent, and added to parent only
    // when attachToParent is true.
    View root = inflater.inflate(R.layout.ply_flow_modal_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PlyFlowModalFragmentBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that was not found.
    int id;
    missingId: {
      id = R.id.ply_bottom_sheet_container;
      FrameLayout plyBottomSheetContainer = ViewBindings.findChildViewById(rootView, id);
      if (plyBottomSheetContainer == null) {
        break missingId;
      }

      id = R.id.ply_bottom_sheet_scrim;
      // Declared as plain View, so any view class with this id is accepted, unlike the two
      // FrameLayout lookups.
      View plyBottomSheetScrim = ViewBindings.findChildViewById(rootView, id);
      if (plyBottomSheetScrim == null) {
        break missingId;
      }

      id = R.id.ply_push_container;
      FrameLayout plyPushContainer = ViewBindings.findChildViewById(rootView, id);
      if (plyPushContainer == null) {
        break missingId;
      }

      // Reached only when all three lookups succeed; a root that is not a CoordinatorLayout throws
      // ClassCastException here.
      return new PlyFlowModalFragmentBinding((CoordinatorLayout) rootView, plyBottomSheetContainer,
          plyBottomSheetScrim, plyPushContainer);
    }
    // id still holds the value set just before the failed lookup, e.g. R.id.ply_push_container
    // when only that one is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
