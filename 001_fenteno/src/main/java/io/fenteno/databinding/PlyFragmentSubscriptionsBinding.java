/*
 * Holds typed references to the views of the ply_fragment_subscriptions layout, whose
 * ConstraintLayout root contains a restore TextView, a detail FragmentContainerView, an empty
 * label, a RecyclerView and a Toolbar. Both inflate overloads build the view tree and hand its
 * root to bind. bind looks up each child by id and either returns an instance wrapping them or
 * throws, naming the first view it could not find. After construction every field is final and
 * points into the one tree that getRoot returns.
 */
package io.fenteno.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentContainerView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.fenteno.R;

public final class PlyFragmentSubscriptionsBinding implements ViewBinding {
  /**
   * Root of the inflated tree; bind casts the view it is given to ConstraintLayout, so a root of
   * any other type fails there with a ClassCastException.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView buttonRestore;

  @NonNull
  public final FragmentContainerView detailFragment;

  @NonNull
  public final TextView emptyLabel;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final Toolbar toolbar;

  private PlyFragmentSubscriptionsBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView buttonRestore, @NonNull FragmentContainerView detailFragment,
      @NonNull TextView emptyLabel, @NonNull RecyclerView recyclerView,
      @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.buttonRestore = buttonRestore;
    this.detailFragment = detailFragment;
    this.emptyLabel = emptyLabel;
    this.recyclerView = recyclerView;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PlyFragmentSubscriptionsBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no layout params from a parent during inflation and is
    // attached to nothing.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PlyFragmentSubscriptionsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates against parent with attach set to false so the parent can still supply layout
    // params, then attaches by hand only when asked; passing attachToParent true requires a
    // non-null parent.
    View root = inflater.inflate(R.layout.ply_fragment_subscriptions, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PlyFragmentSubscriptionsBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      // id is set before each lookup so that a break leaves it naming the view that failed; with
      // buttonRestore present and detailFragment absent, the exception reports detailFragment.
      id = R.id.buttonRestore;
      TextView buttonRestore = ViewBindings.findChildViewById(rootView, id);
      if (buttonRestore == null) {
        break missingId;
      }

      id = R.id.detailFragment;
      FragmentContainerView detailFragment = ViewBindings.findChildViewById(rootView, id);
      if (detailFragment == null) {
        break missingId;
      }

      id = R.id.emptyLabel;
      TextView emptyLabel = ViewBindings.findChildViewById(rootView, id);
      if (emptyLabel == null) {
        break missingId;
      }

      id = R.id.recyclerView;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      return new PlyFragmentSubscriptionsBinding((ConstraintLayout) rootView, buttonRestore,
          detailFragment, emptyLabel, recyclerView, toolbar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
