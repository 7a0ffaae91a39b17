/*
 * Binds the ply_fragment_tv_subscriptions layout: a ConstraintLayout root holding a restore
 * Button, a detail FragmentContainerView, an empty label, an image, several TextViews and a
 * leanback VerticalGridView. Either inflate overload builds the tree and passes its root to bind,
 * which finds all nine children by id in a fixed order. bind then returns an instance wrapping
 * them or throws a NullPointerException naming the first missing id. The field names match the ids
 * even where the type differs, so code written against another binding with the same ids cannot
 * assume the same view types.
 */
package io.fenteno.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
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

public final class PlyFragmentTvSubscriptionsBinding implements ViewBinding {
  /**
   * Root of the tree; bind casts its argument to ConstraintLayout, so a root of any other type
   * fails with a ClassCastException.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Typed as Button; if the view carrying this id is a plain TextView, the assignment in bind
   * throws a ClassCastException instead of reporting a missing view.
   */
  @NonNull
  public final Button buttonRestore;

  @NonNull
  public final FragmentContainerView detailFragment;

  @NonNull
  public final TextView emptyLabel;

  @NonNull
  public final ImageView imageSubscription;

  @NonNull
  public final TextView poweredByFenteno;

  /**
   * Named recyclerView after its id but typed as VerticalGridView, which extends RecyclerView, so
   * RecyclerView adapters still attach while grid-specific calls are also available.
   */
  @NonNull
  public final VerticalGridView recyclerView;

  @NonNull
  public final TextView subscriptionDescription;

  @NonNull
  public final TextView subscriptionRenewDate;

  @NonNull
  public final TextView title;

  /**
   * Private, so instances come only from bind after every reference has been checked for null.
   */
  private PlyFragmentTvSubscriptionsBinding(@NonNull ConstraintLayout rootView,
      @NonNull Button buttonRestore, @NonNull FragmentContainerView detailFragment,
      @NonNull TextView emptyLabel, @NonNull ImageView imageSubscription,
      @NonNull TextView poweredByFenteno, @NonNull VerticalGridView recyclerView,
      @NonNull TextView subscriptionDescription, @NonNull TextView subscriptionRenewDate,
      @NonNull TextView title) {
    this.rootView = rootView;
    this.buttonRestore = buttonRestore;
    this.detailFragment = detailFragment;
    this.emptyLabel = emptyLabel;
    this.imageSubscription = imageSubscription;
    this.poweredByFenteno = poweredByFenteno;
    this.recyclerView = recyclerView;
    this.subscriptionDescription = subscriptionDescription;
    this.subscriptionRenewDate = subscriptionRenewDate;
    this.title = title;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PlyFragmentTvSubscriptionsBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and no attachment; the caller must add the root to a hierarchy
    // itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PlyFragmentTvSubscriptionsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params during inflation; the root is added to it afterwards
    // and only when attachToParent is true, which then needs a non-null parent.
    View root = inflater.inflate(R.layout.ply_fragment_tv_subscriptions, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PlyFragmentTvSubscriptionsBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      // Each id is assigned before its lookup, so when a lookup returns null the break leaves id
      // naming that view, for example recyclerView when every earlier view was found.
      id = R.id.buttonRestore;
      Button buttonRestore = ViewBindings.findChildViewById(rootView, id);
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

      id = R.id.imageSubscription;
      ImageView imageSubscription = ViewBindings.findChildViewById(rootView, id);
      if (imageSubscription == null) {
        break missingId;
      }

      id = R.id.poweredByFenteno;
      TextView poweredByFenteno = ViewBindings.findChildViewById(rootView, id);
      if (poweredByFenteno == null) {
        break missingId;
      }

      id = R.id.recyclerView;
      VerticalGridView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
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

      return new PlyFragmentTvSubscriptionsBinding((ConstraintLayout) rootView, buttonRestore,
          detailFragment, emptyLabel, imageSubscription, poweredByFenteno, recyclerView,
          subscriptionDescription, subscriptionRenewDate, title);
    }
    // getResourceName converts the retained id into its package:type/entry name for the exception
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
