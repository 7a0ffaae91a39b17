/*
 * Wraps the subscription detail layout: a FrameLayout root with a cancel text view, a fragment
 * container, two linear layouts and a scroll view, exposed as final fields. inflate produces the
 * view tree, and bind checks all five children in a fixed order. It returns a binding only when
 * each child is found, and otherwise throws a NullPointerException naming the first missing id.
 * Code using these fields can rely on them staying non-null, since they are final and set once in
 * the private constructor.
 */
package io.fenteno.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.fenteno.R;

public final class PlyFragmentSubscriptionDetailBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView buttonCancelSubscription;

  /**
   * Holds the container view only; this class places no fragment in it.
   */
  @NonNull
  public final FragmentContainerView cancellationFragment;

  @NonNull
  public final LinearLayout layoutContent;

  @NonNull
  public final LinearLayout layoutOptions;

  @NonNull
  public final ScrollView scrollContent;

  private PlyFragmentSubscriptionDetailBinding(@NonNull FrameLayout rootView,
      @NonNull TextView buttonCancelSubscription,
      @NonNull FragmentContainerView cancellationFragment, @NonNull LinearLayout layoutContent,
      @NonNull LinearLayout layoutOptions, @NonNull ScrollView scrollContent) {
    this.rootView = rootView;
    this.buttonCancelSubscription = buttonCancelSubscription;
    this.cancellationFragment = cancellationFragment;
    this.layoutContent = layoutContent;
    this.layoutOptions = layoutOptions;
    this.scrollContent = scrollContent;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PlyFragmentSubscriptionDetailBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent with false means nothing is attached and no parent layout params are applied
    // to the root.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PlyFragmentSubscriptionDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.ply_fragment_subscription_detail, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PlyFragmentSubscriptionDetailBinding bind(@NonNull View rootView) {
    // Leaving the block means a view is missing; id then holds its resource id.
    int id;
    // Lookups run buttonCancelSubscription, cancellationFragment, layoutContent, layoutOptions,
    // scrollContent. Each failure breaks with id still holding the id just tried.
    missingId: {
      id = R.id.buttonCancelSubscription;
      TextView buttonCancelSubscription = ViewBindings.findChildViewById(rootView, id);
      if (buttonCancelSubscription == null) {
        break missingId;
      }

      id = R.id.cancellationFragment;
      FragmentContainerView cancellationFragment = ViewBindings.findChildViewById(rootView, id);
      if (cancellationFragment == null) {
        break missingId;
      }

      id = R.id.layoutContent;
      LinearLayout layoutContent = ViewBindings.findChildViewById(rootView, id);
      if (layoutContent == null) {
        break missingId;
      }

      id = R.id.layoutOptions;
      LinearLayout layoutOptions = ViewBindings.findChildViewById(rootView, id);
      if (layoutOptions == null) {
        break missingId;
      }

      id = R.id.scrollContent;
      ScrollView scrollContent = ViewBindings.findChildViewById(rootView, id);
      if (scrollContent == null) {
        break missingId;
      }

      // All five children are known non-null here, matching the @NonNull fields.
      return new PlyFragmentSubscriptionDetailBinding((FrameLayout) rootView,
          buttonCancelSubscription, cancellationFragment, layoutContent, layoutOptions,
          scrollContent);
    }
    // Reached only through a break; the normal path returns inside the block above.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
