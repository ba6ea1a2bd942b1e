/*
 * Holds the inflated root FrameLayout and the speed TextView found in it. PlaybackSpeedMenu builds
 * it only after checking that the text view exists, and both references stay fixed.
 */
package app.layout;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

/**
 * Binding for the playback speed menu, rooted at a FrameLayout.
 */
public final class PlaybackSpeedMenuBinding implements ViewBinding {
  @NonNull
  public final FrameLayout rootView;

  @NonNull
  public final TextView speed;

  public PlaybackSpeedMenuBinding(@NonNull FrameLayout rootView, @NonNull TextView speed) {
    this.rootView = rootView;
    this.speed = speed;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }
}
