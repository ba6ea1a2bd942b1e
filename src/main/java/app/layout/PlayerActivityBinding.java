/*
 * Inflates the player screen layout and binds its player view and toolbar, failing fast if any of
 * the three expected children is absent. Callers use inflate rather than the constructor and must
 * attach getRoot themselves, since inflation passes no parent.
 */
package app.layout;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import ai.lanromex.openbot.R;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.exoplayer2.ui.StyledPlayerView;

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
    return rootView;
  }

  @NonNull
  public static PlayerActivityBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent and attachToRoot false, the result is the detached layout root, which the
    // caller adds to a window or parent.
    View root = inflater.inflate(R.layout.player_activity, null, false);
    LinearLayout contentLayout = ViewBindings.findChildViewById(root, R.id.contentLayout);
    StyledPlayerView playerView = ViewBindings.findChildViewById(root, R.id.playerView);
    Toolbar toolbar = ViewBindings.findChildViewById(root, R.id.toolbar);
    if (contentLayout == null || playerView == null || toolbar == null) {
      // Checks run in lookup order, so only the first absent view is named; with playerView and
      // toolbar both missing, the message names playerView.
      int missingId = contentLayout == null ? R.id.contentLayout
          : playerView == null ? R.id.playerView : R.id.toolbar;
      throw new NullPointerException(
          "Missing required view with ID: " + root.getResources().getResourceName(missingId));
    }
    // The cast relies on the layout's root element being a LinearLayout.
    return new PlayerActivityBinding((LinearLayout) root, contentLayout, playerView, toolbar);
  }
}
