/*
 * Wraps the subscription cancellation layout: a LinearLayout root with one image and seven text
 * views for reasons, all exposed as final fields. Inflating goes through the two inflate methods
 * into bind. bind alone checks that the children exist, looking each up in a fixed order and
 * stopping at the first gap, and only then calls the private constructor. Binding an existing view
 * tree skips inflation and goes straight to bind.
 */
package io.fenteno.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.fenteno.R;

public final class PlyFragmentSubscriptionCancellationBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView image;

  /**
   * The seven reason views are separate fields with no shared list, so code that walks them has to
   * name each one.
   */
  @NonNull
  public final TextView reason1;

  @NonNull
  public final TextView reason2;

  @NonNull
  public final TextView reason3;

  @NonNull
  public final TextView reason4;

  @NonNull
  public final TextView reason5;

  @NonNull
  public final TextView reason6;

  @NonNull
  public final TextView reason7;

  /**
   * Private, so every instance comes from bind, which has already found all eight children.
   */
  private PlyFragmentSubscriptionCancellationBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView image, @NonNull TextView reason1, @NonNull TextView reason2,
      @NonNull TextView reason3, @NonNull TextView reason4, @NonNull TextView reason5,
      @NonNull TextView reason6, @NonNull TextView reason7) {
    this.rootView = rootView;
    this.image = image;
    this.reason1 = reason1;
    this.reason2 = reason2;
    this.reason3 = reason3;
    this.reason4 = reason4;
    this.reason5 = reason5;
    this.reason6 = reason6;
    this.reason7 = reason7;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PlyFragmentSubscriptionCancellationBinding inflate(
      @NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PlyFragmentSubscriptionCancellationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated detached; the parent, when given, supplies layout params, and attachment happens
    // below.
    View root = inflater.inflate(R.layout.ply_fragment_subscription_cancellation, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PlyFragmentSubscriptionCancellationBinding bind(@NonNull View rootView) {
    // Leaving the block means a view is missing; id then holds its resource id.
    int id;
    // Order is image, then reason1 through reason7. With reason3 and reason5 both missing, id
    // still holds R.id.reason3 at the break, so the message names reason3 alone.
    missingId: {
      id = R.id.image;
      ImageView image = ViewBindings.findChildViewById(rootView, id);
      if (image == null) {
        break missingId;
      }

      id = R.id.reason1;
      TextView reason1 = ViewBindings.findChildViewById(rootView, id);
      if (reason1 == null) {
        break missingId;
      }

      id = R.id.reason2;
      TextView reason2 = ViewBindings.findChildViewById(rootView, id);
      if (reason2 == null) {
        break missingId;
      }

      id = R.id.reason3;
      TextView reason3 = ViewBindings.findChildViewById(rootView, id);
      if (reason3 == null) {
        break missingId;
      }

      id = R.id.reason4;
      TextView reason4 = ViewBindings.findChildViewById(rootView, id);
      if (reason4 == null) {
        break missingId;
      }

      id = R.id.reason5;
      TextView reason5 = ViewBindings.findChildViewById(rootView, id);
      if (reason5 == null) {
        break missingId;
      }

      id = R.id.reason6;
      TextView reason6 = ViewBindings.findChildViewById(rootView, id);
      if (reason6 == null) {
        break missingId;
      }

      id = R.id.reason7;
      TextView reason7 = ViewBindings.findChildViewById(rootView, id);
      if (reason7 == null) {
        break missingId;
      }

      return new PlyFragmentSubscriptionCancellationBinding((LinearLayout) rootView, image, reason1,
          reason2, reason3, reason4, reason5, reason6, reason7);
    }
    // getResourceName returns the full package:type/entry form, so the message shows the resource
    // name rather than the number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
