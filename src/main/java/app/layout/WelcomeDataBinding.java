/*
 * Keeps the ConstraintLayout root and the LinearLayout container, both fixed at construction.
 * WelcomeActivity adds its video view into container, and the tests read that view back as the
 * container's first child.
 */
package app.layout;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

/**
 * Binding for the welcome data, rooted at a ConstraintLayout.
 */
public final class WelcomeDataBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final LinearLayout container;

  // close is accepted but not stored
  public WelcomeDataBinding(@NonNull ConstraintLayout rootView, @NonNull ImageView close,
      @NonNull LinearLayout container) {
    this.rootView = rootView;
    this.container = container;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }
}
