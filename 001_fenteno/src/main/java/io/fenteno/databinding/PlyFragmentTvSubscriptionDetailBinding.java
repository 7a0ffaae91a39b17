/*
 * Binds the ply_fragment_tv_subscription_detail layout, whose ConstraintLayout root holds a
 * cancellation FragmentContainerView, an ImageView, five TextViews (one of them the title) and a
 * leanback VerticalGridView. inflate builds the view tree and passes its root to bind. bind
 * resolves the eight children by id in a fixed order and either returns an instance wrapping them
 * or throws a NullPointerException naming the first id it could not find. getRoot returns the same
 * root view that bind received, so the fields and the root always belong to one tree.
 */
package io.fenteno.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentContainerView;
import androidx.leanback.widget.VerticalGridView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.fenteno.R;

public final class PlyFragmentTvSubscriptionDetailBinding implements ViewBinding {
  /**
   * Root of the tree; bind casts its argument to ConstraintLayout, so a layout whose root is
   * another type fails with a ClassCastException before any instance exists.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final FragmentContainerView cancellationFragment;

  @NonNull
  public final ImageView imageSubscription;

  @NonNull
  public final TextView labelOptions;

  @NonNull
  public final TextView poweredByFenteno;

  @NonNull
  public final TextView subscriptionDescription;

  @NonNull
  public final TextView subscriptionRenewDate;

  @NonNull
  public final TextView title;

  @NonNull
  public final VerticalGridView verticalGridView;

  /**
   * Private, so instances come only from bind, which has already checked every reference for null.
   */
  private PlyFragmentTvSubscriptionDetailBinding(@NonNull ConstraintLayout rootView,
      @NonNull FragmentContainerView cancellationFragment, @NonNull ImageView imageSubscription,
      @NonNull TextView labelOptions, @NonNull TextView poweredByFenteno,
      @NonNull TextView subscriptionDescription, @NonNull TextView subscriptionRenewDate,
      @NonNull TextView title, @NonNull VerticalGridView verticalGridView) {
    this.rootView = rootView;
    this.cancellationFragment = cancellationFragment;
    this.imageSubscription = imageSubscription;
    this.labelOptions = labelOptions;
    this.poweredByFenteno = poweredByFenteno;
    this.subscriptionDescription = subscriptionDescription;
    this.subscriptionRenewDate = subscriptionRenewDate;
    this.title = title;
    this.verticalGridView = verticalGridView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PlyFragmentTvSubscriptionDetailBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the root's layout params from the layout file are not applied through
    // a parent, and the view is left unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PlyFragmentTvSubscriptionDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so it can generate layout params; attachment happens afterwards
    // through addView and only when attachToParent is true, which then requires a non-null parent.
    View root = inflater.inflate(R.layout.ply_fragment_tv_subscription_detail, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PlyFragmentTvSubscriptionDetailBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      // Each id is assigned before its lookup, so a break leaves id holding the failed one; the
      // checks run in this order, so if both labelOptions and title are absent, only labelOptions
      // is reported.
      id = R.id.cancellationFragment;
      FragmentContainerView cancellationFragment = ViewBindings.findChildViewById(rootView, id);
      if (cancellationFragment == null) {
        break missingId;
      }

      id = R.id.imageSubscription;
      ImageView imageSubscription = ViewBindings.findChildViewById(rootView, id);
      if (imageSubscription == null) {
        break missingId;
      }

      id = R.id.labelOptions;
      TextView labelOptions = ViewBindings.findChildViewById(rootView, id);
      if (labelOptions == null) {
        break missingId;
      }

      id = R.id.poweredByFenteno;
      TextView poweredByFenteno = ViewBindings.findChildViewById(rootView, id);
      if (poweredByFenteno == null) {
        break missingId;
      }

      id = R.id.subscriptionDescription;
      TextView subscriptionDescription = ViewBindings.findChildViewById(rootView, id);
      if (subscriptionDescription == null) {
        break missingId;
      }

      id = R.id.subscriptionRenewDate;
      TextView subscriptionRenewDate = ViewBindings.findChildViewById(rootView, id);
      if (subscriptionRenewDate == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.verticalGridView;
      VerticalGridView verticalGridView = ViewBindings.findChildViewById(rootView, id);
      if (verticalGridView == null) {
        break missingId;
      }

      return new PlyFragmentTvSubscriptionDetailBinding((ConstraintLayout) rootView,
          cancellationFragment, imageSubscription, labelOptions, poweredByFenteno,
          subscriptionDescription, subscriptionRenewDate, title, verticalGridView);
    }
    // getResourceName turns the retained numeric id into its package:type/entry name, so the
    // message carries a readable id instead of an integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
