/*
 * Relays the player's more-menu choices to the owning activity: download goes to the activity's
 * view model, and picture-in-picture goes to the activity with a null argument.
 */
package app.player;

import ai.lanromex.openbot.view.activities.ExoPlayerActivity;
import ai.lanromex.openbot.view.customviews.PlayerMoreMenuView;

public final class PlayerMenuListener implements PlayerMoreMenuView.PlayerMoreMenuListener {
    public final ExoPlayerActivity activity;

    @Override
    public void onDownloadClicked() {
        activity.getViewModel().startDownload();
    }

    @Override
    public void onPictureInPictureClicked() {
        activity.enterPictureInPicture(null);
    }

    public PlayerMenuListener(ExoPlayerActivity activity) {
        this.activity = activity;
    }
}
