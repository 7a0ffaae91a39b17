/*
 * Wraps the TV variant of the cancellation layout: a LinearLayout root with three text views, a
 * nested LinearLayout and a leanback VerticalGridView, each exposed as a final field. The inflate
 * methods feed the inflated root into bind. bind looks the five children up one after another and
 * throws a NullPointerException naming the first id it cannot find.
 */
package io.fenteno.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.leanback.widget.VerticalGridView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.fenteno.R;

public final class PlyFragmentSubscriptionCancellationTvBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView buttonCancelContent;

  @NonNull
  public final TextView buttonCancelTitle;

  @NonNull
  public final TextView buttonOk;

  @NonNull
  public final LinearLayout explainBlock;

  /**
   * The lookup result is cast to VerticalGridView on assignment, so a view with this id of another
   * class throws ClassCastException instead of the missing-view error.
   */
  @NonNull
  public final VerticalGridView recyclerView;

  private PlyFragmentSubscriptionCancellationTvBinding(@NonNull LinearLayout rootView,
      @NonNull TextView buttonCancelContent, @NonNull TextView buttonCancelTitle,
      @NonNull TextView buttonOk, @NonNull LinearLayout explainBlock,
      @NonNull VerticalGridView recyclerView) {
    this.rootView = rootView;
    this.buttonCancelContent = buttonCancelContent;
    this.buttonCancelTitle = buttonCancelTitle;
    this.buttonOk = buttonOk;
    this.explainBlock = explainBlock;
    this.recyclerView = recyclerView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root gets no layout params from a container and is not
   * attached.
   */
  @NonNull
  public static PlyFragmentSubscriptionCancellationTvBinding inflate(
      @NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PlyFragmentSubscriptionCancellationTvBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.ply_fragment_subscription_cancellation_tv, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PlyFragmentSubscriptionCancellationTvBinding bind(@NonNull View rootView) {
    // Leaving the block means a view is missing; id then holds its resource id.
    int id;
    // Order is buttonCancelContent, buttonCancelTitle, buttonOk, explainBlock, recyclerView; a
    // missing buttonOk masks any later absences.
    missingId: {
      id = R.id.buttonCancelContent;
      TextView buttonCancelContent = ViewBindings.findChildViewById(rootView, id);
      if (buttonCancelContent == null) {
        break missingId;
      }

      id = R.id.buttonCancelTitle;
      TextView buttonCancelTitle = ViewBindings.findChildViewById(rootView, id);
      if (buttonCancelTitle == null) {
        break missingId;
      }

      id = R.id.buttonOk;
      TextView buttonOk = ViewBindings.findChildViewById(rootView, id);
      if (buttonOk == null) {
        break missingId;
      }

      id = R.id.explainBlock;
      LinearLayout explainBlock = ViewBindings.findChildViewById(rootView, id);
      if (explainBlock == null) {
        break missingId;
      }

      id = R.id.recyclerView;
      VerticalGridView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      // The same rootView is cast once here and stored, so getRoot returns the exact view passed
      // to bind.
      return new PlyFragmentSubscriptionCancellationTvBinding((LinearLayout) rootView,
          buttonCancelContent, buttonCancelTitle, buttonOk, explainBlock, recyclerView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
