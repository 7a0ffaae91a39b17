/*
 * Binds the ply_item_subscription_list_tv layout, a ConstraintLayout row holding only an arrow
 * ImageView and a title TextView. inflate builds the row and passes its root to bind. bind
 * resolves both children by id and either returns an instance or throws a NullPointerException
 * naming the first one missing.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.fenteno.R;

public final class PlyItemSubscriptionListTvBinding implements ViewBinding {
  /**
   * Root of the row; bind casts its argument to ConstraintLayout, so a root of another type fails
   * with a ClassCastException.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView subscriptionArrow;

  @NonNull
  public final TextView subscriptionTitle;

  private PlyItemSubscriptionListTvBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView subscriptionArrow, @NonNull TextView subscriptionTitle) {
    this.rootView = rootView;
    this.subscriptionArrow = subscriptionArrow;
    this.subscriptionTitle = subscriptionTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PlyItemSubscriptionListTvBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PlyItemSubscriptionListTvBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout params only; the row is added to it afterwards and only when
    // attachToParent is true, which then needs a non-null parent.
    View root = inflater.inflate(R.layout.ply_item_subscription_list_tv, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PlyItemSubscriptionListTvBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      // id is set before each lookup, so if the arrow is found but the title is not, id holds the
      // title's id when the block is left.
      id = R.id.subscriptionArrow;
      ImageView subscriptionArrow = ViewBindings.findChildViewById(rootView, id);
      if (subscriptionArrow == null) {
        break missingId;
      }

      id = R.id.subscriptionTitle;
      TextView subscriptionTitle = ViewBindings.findChildViewById(rootView, id);
      if (subscriptionTitle == null) {
        break missingId;
      }

      return new PlyItemSubscriptionListTvBinding((ConstraintLayout) rootView, subscriptionArrow,
          subscriptionTitle);
    }
    // getResourceName turns the retained id into its package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
