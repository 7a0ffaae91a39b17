/*
 * Binds the ply_item_subscription_option_tv layout: one object keeps the root FrameLayout and five
 * typed children found under it. Inflation and binding are split, so a view hierarchy created
 * elsewhere can be wrapped by calling bind directly, while the inflate overloads build the
 * hierarchy first. Lookups run once, when the binding is made, and later reads of the public
 * fields do no searching.
 */
package io.fenteno.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.fenteno.R;

public final class PlyItemSubscriptionOptionTvBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LinearLayout layoutOptionDetail;

  @NonNull
  public final ImageView optionCheck;

  @NonNull
  public final TextView optionPrice;

  @NonNull
  public final TextView optionTitle;

  @NonNull
  public final ProgressBar progressBar;

  private PlyItemSubscriptionOptionTvBinding(@NonNull FrameLayout rootView,
      @NonNull LinearLayout layoutOptionDetail, @NonNull ImageView optionCheck,
      @NonNull TextView optionPrice, @NonNull TextView optionTitle,
      @NonNull ProgressBar progressBar) {
    this.rootView = rootView;
    this.layoutOptionDetail = layoutOptionDetail;
    this.optionCheck = optionCheck;
    this.optionPrice = optionPrice;
    this.optionTitle = optionTitle;
    this.progressBar = progressBar;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PlyItemSubscriptionOptionTvBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent, the root gets no layout params from a container and nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PlyItemSubscriptionOptionTvBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is not forwarded to the inflater. When it is true, parent.addView attaches
    // the root after inflation, which requires parent to be non-null.
    View root = inflater.inflate(R.layout.ply_item_subscription_option_tv, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PlyItemSubscriptionOptionTvBinding bind(@NonNull View rootView) {
    // When a view is missing, id holds the id that was not found.
    int id;
    missingId: {
      id = R.id.layoutOptionDetail;
      // The element type is taken from the assignment, so a view under this id that is not a
      // LinearLayout fails with a ClassCastException rather than returning null.
      LinearLayout layoutOptionDetail = ViewBindings.findChildViewById(rootView, id);
      if (layoutOptionDetail == null) {
        break missingId;
      }

      id = R.id.optionCheck;
      ImageView optionCheck = ViewBindings.findChildViewById(rootView, id);
      if (optionCheck == null) {
        break missingId;
      }

      id = R.id.optionPrice;
      TextView optionPrice = ViewBindings.findChildViewById(rootView, id);
      if (optionPrice == null) {
        break missingId;
      }

      id = R.id.optionTitle;
      TextView optionTitle = ViewBindings.findChildViewById(rootView, id);
      if (optionTitle == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      return new PlyItemSubscriptionOptionTvBinding((FrameLayout) rootView, layoutOptionDetail,
          optionCheck, optionPrice, optionTitle, progressBar);
    }
    // Only a lookup that returned null reaches this point, with id still set to that view's id;
    // the NullPointerException carries its resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
