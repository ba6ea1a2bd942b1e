/*
 * Holds direct references to a player item's views, with a card as root plus a player view,
 * caption and container, so callers use fields instead of lookups.
 */
package app.layout;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;

import com.google.android.exoplayer2.ui.StyledPlayerView;

public final class ItemPlayerBinding implements ViewBinding {
  @NonNull
  public final CardView rootView;

  @NonNull
  public final TextView caption;

  @NonNull
  public final StyledPlayerView playerView;

  @NonNull
  public final RelativeLayout container;

  /**
   * Takes the player view before the caption, unlike the field order, so positional callers must
   * match this order.
   */
  public ItemPlayerBinding(@NonNull CardView rootView, @NonNull StyledPlayerView playerView,
      @NonNull TextView caption, @NonNull RelativeLayout container) {
    this.rootView = rootView;
    this.playerView = playerView;
    this.caption = caption;
    this.container = container;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

}
