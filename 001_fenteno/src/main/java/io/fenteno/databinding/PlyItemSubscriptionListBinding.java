/*
 * Binds the ply_item_subscription_list layout, a ConstraintLayout row holding an arrow ImageView,
 * a subscription ImageView and three TextViews for description, renew date and title. inflate
 * builds the row and passes its root to bind. bind finds the five children by id in a fixed order
 * and either returns an instance wrapping them or throws a NullPointerException naming the first
 * missing id.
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

public final class PlyItemSubscriptionListBinding implements ViewBinding {
  /**
   * Root of the row; bind casts its argument to ConstraintLayout, so a root of another type fails
   * with a ClassCastException.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView subscriptionArrow;

  @NonNull
  public final TextView subscriptionDescription;

  @NonNull
  public final ImageView subscriptionImage;

  @NonNull
  public final TextView subscriptionRenewDate;

  @NonNull
  public final TextView subscriptionTitle;

  /**
   * Private, so instances come only from bind after each reference has been found.
   */
  private PlyItemSubscriptionListBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView subscriptionArrow, @NonNull TextView subscriptionDescription,
      @NonNull ImageView subscriptionImage, @NonNull TextView subscriptionRenewDate,
      @NonNull TextView subscriptionTitle) {
    this.rootView = rootView;
    this.subscriptionArrow = subscriptionArrow;
    this.subscriptionDescription = subscriptionDescription;
    this.subscriptionImage = subscriptionImage;
    this.subscriptionRenewDate = subscriptionRenewDate;
    this.subscriptionTitle = subscriptionTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PlyItemSubscriptionListBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so no parent-generated layout params are applied and the row stays
    // unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PlyItemSubscriptionListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against parent without attaching lets the parent supply layout params, which a
    // list container needs for the row, while leaving it detached until the container adds it;
    // attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.ply_item_subscription_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PlyItemSubscriptionListBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      // id is assigned before each lookup so a break leaves it naming the failed view; if only
      // subscriptionImage is missing, the checks for arrow and description pass and the exception
      // names subscriptionImage.
      id = R.id.subscriptionArrow;
      ImageView subscriptionArrow = ViewBindings.findChildViewById(rootView, id);
      if (subscriptionArrow == null) {
        break missingId;
      }

      id = R.id.subscriptionDescription;
      TextView subscriptionDescription = ViewBindings.findChildViewById(rootView, id);
      if (subscriptionDescription == null) {
        break missingId;
      }

      id = R.id.subscriptionImage;
      ImageView subscriptionImage = ViewBindings.findChildViewById(rootView, id);
      if (subscriptionImage == null) {
        break missingId;
      }

      id = R.id.subscriptionRenewDate;
      TextView subscriptionRenewDate = ViewBindings.findChildViewById(rootView, id);
      if (subscriptionRenewDate == null) {
        break missingId;
      }

      id = R.id.subscriptionTitle;
      TextView subscriptionTitle = ViewBindings.findChildViewById(rootView, id);
      if (subscriptionTitle == null) {
        break missingId;
      }

      return new PlyItemSubscriptionListBinding((ConstraintLayout) rootView, subscriptionArrow,
          subscriptionDescription, subscriptionImage, subscriptionRenewDate, subscriptionTitle);
    }
    // getResourceName converts the retained id into its package:type/entry name so the message
    // identifies the view by name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
