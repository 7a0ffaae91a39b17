/*
 * Binds the ply_item_subscription_button_cancel_tv layout, whose root is itself the cancel
 * TextView, so bind performs no id lookup and only checks the root for null and casts it.
 */
package io.fenteno.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import io.fenteno.R;

public final class PlyItemSubscriptionButtonCancelTvBinding implements ViewBinding {
  /**
   * rootView and buttonCancelSubscription always reference the same TextView object.
   */
  @NonNull
  private final TextView rootView;

  @NonNull
  public final TextView buttonCancelSubscription;

  private PlyItemSubscriptionButtonCancelTvBinding(@NonNull TextView rootView,
      @NonNull TextView buttonCancelSubscription) {
    this.rootView = rootView;
    this.buttonCancelSubscription = buttonCancelSubscription;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static PlyItemSubscriptionButtonCancelTvBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PlyItemSubscriptionButtonCancelTvBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout params only; attachment happens afterwards and needs a non-null
    // parent when attachToParent is true.
    View root = inflater.inflate(R.layout.ply_item_subscription_button_cancel_tv, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PlyItemSubscriptionButtonCancelTvBinding bind(@NonNull View rootView) {
    // With no child lookup to report a missing view, a null root is rejected here with the message
    // rootView.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // Any TextView root is accepted; a root of another view type throws a ClassCastException.
    TextView buttonCancelSubscription = (TextView) rootView;

    return new PlyItemSubscriptionButtonCancelTvBinding((TextView) rootView,
        buttonCancelSubscription);
  }
}
