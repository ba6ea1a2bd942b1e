package app.layout;

import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;

import com.google.android.exoplayer2.ui.StyledPlayerView;

/**
 * Binding for the player screen. All three view fields are final, marked non-null and set once by
 * the constructor.
 */
public final class PlayerActivityBinding implements ViewBinding {
  @NonNull
  public final LinearLayout rootView;

  @NonNull
  public final StyledPlayerView playerView;

  @NonNull
  public final Toolbar toolbar;

  // contentLayout is accepted but not stored
  public PlayerActivityBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout contentLayout,
      @NonNull StyledPlayerView playerView, @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.playerView = playerView;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public View getRoot() {
    // The root is the LinearLayout passed in as rootView.
    return rootView;
  }

}
