/*
 * Holds a root FrameLayout and the ImageButton in it, both fixed at construction. getRoot hands
 * back the root for code that works on any ViewBinding, and the tests open the more menu by
 * clicking button.
 */
package app.layout;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

/**
 * Binding for the player's "more" menu, rooted at a FrameLayout.
 */
public final class PlayerMoreMenuBinding implements ViewBinding {
  @NonNull
  public final FrameLayout rootView;

  @NonNull
  public final ImageButton button;

  public PlayerMoreMenuBinding(@NonNull FrameLayout rootView, @NonNull ImageButton button) {
    this.rootView = rootView;
    this.button = button;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }
}
