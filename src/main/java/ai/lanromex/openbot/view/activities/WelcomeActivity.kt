/*
 * Hosts a welcome card whose embedded video view sends user actions to the shared
 * VideoPlayerViewModel and hands playback off to ExoPlayerActivity. onCreate adds the video view
 * to the card's container, registers the view model as a lifecycle observer and sets its URL
 * before the first start, so the player is created and prepared with that URL. LiveData observers
 * then push the player, the mute state and the speed back into the card. A local broadcast
 * receiver, live from onCreate to onDestroy, follows the player screen's picture-in-picture state.
 */
package ai.lanromex.openbot.view.activities

import ai.lanromex.openbot.R
import ai.lanromex.openbot.view.customviews.WelcomeDataView
import ai.lanromex.openbot.viewmodel.VideoPlayerViewModel
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.view.video.WelcomeVideoView

/**
 * The launcher: a [WelcomeDataView] holding one [WelcomeVideoView] that plays the intent's video
 * through [VideoPlayerViewModel], and opens [ExoPlayerActivity] for full-screen and picture-in-picture.
 */
class WelcomeActivity : AppCompatActivity() {

    lateinit var welcomeDataView: WelcomeDataView

    /**
     * Scoped to this activity through ViewModelProvider, so the same instance, with its URL,
     * position and speed, outlives a configuration change.
     */
    val viewModel: VideoPlayerViewModel by lazy { ViewModelProvider(this)[VideoPlayerViewModel::class.java] }

    /**
     * Shows the card's caption while the player screen is in picture-in-picture
     */
    private val pipEventReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // A missing extra counts as false; a null intent passes null on.
            welcomeDataView.setPlayerPIPMode(intent?.getBooleanExtra("ExoPlayer_Is_In_Picture_In_Picture_Mode", false))
        }
    }

    private val welcomeVideoListener = object : WelcomeVideoView.WelcomeVideoListener {
        override fun onFullScreenRequested() {
            startActivity(playerIntent())
        }

        override fun onVolumeToggleRequested() {
            viewModel.toggleVolume()
        }

        override fun onPlaybackSpeedChanged(speed: Float) {
            viewModel.changePlaybackSpeed(speed)
        }

        override fun onDownloadRequested() {
            viewModel.startDownload()
        }

        override fun onPictureInPictureRequested() {
            val size = welcomeDataView.getPlayerSize()
            // The extras are read before the pause below, so Is_Playing records whether the card
            // was playing when the request came; pausing first would always send false.
            val intent = playerIntent()
                .putExtra("ExoPlayer_Play_In_Picture_In_Picture_Mode", true)
                .putExtra("ExoPlayer_Picture_In_Picture_Is_Playing", viewModel.player?.isPlaying == true)
                .putExtra("ExoPlayer_Picture_In_Picture_Broadcast_Needed", true)
                .putExtra("ExoPlayer_Picture_In_Picture_Width", size?.width ?: 0)
                .putExtra("ExoPlayer_Picture_In_Picture_Height", size?.height ?: 0)
            // The picture-in-picture window takes over the playback.
            viewModel.player?.pause()
            startActivity(intent)
        }
    }

    /**
     * An intent for [ExoPlayerActivity] with this screen's video and playback state
     */
    private fun playerIntent() = Intent(this, ExoPlayerActivity::class.java)
        .putExtra("ExoPlayer_Video_Url", viewModel.videoUrl)
        .putExtra("ExoPlayer_Current_Position_Subtitle", viewModel.currentPosition())
        .putExtra("ExoPlayer_Play_When_Ready_Subtitle", viewModel.player?.playWhenReady ?: viewModel.playWhenReady)
        .putExtra("ExoPlayer_Playback_Speed", viewModel.playbackSpeed)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.welcome_activity)
        welcomeDataView = findViewById(R.id.welcomeDataView)
        val welcomeVideoView = WelcomeVideoView(this)
        welcomeDataView.binding?.container?.addView(welcomeVideoView)
        welcomeVideoView.setData(welcomeVideoListener)
        lifecycle.addObserver(viewModel)
        // Must be set before the activity starts, because the view model's onStart prepares the
        // player from videoUrl; a missing extra leaves the player without media.
        viewModel.videoUrl = intent.getStringExtra("ExoPlayer_Video_Url")
        // playerLiveData turns null when the activity stops, so the card also learns to drop the
        // released player.
        viewModel.playerLiveData.observe(this) { welcomeDataView.setPlayer(it) }
        viewModel.volumeOff.observe(this) { welcomeDataView.setVolumeMuted(it) }
        // A null speed shows as 1.0.
        viewModel.playbackSpeedLiveData.observe(this) { welcomeDataView.setPlaybackSpeed(it ?: 1.0f) }
        LocalBroadcastManager.getInstance(this)
            .registerReceiver(pipEventReceiver, IntentFilter("ExoPlayer_PIP_Broadcast_Event"))
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the registration in onCreate, so no broadcast reaches the card after the
        // activity is destroyed.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(pipEventReceiver)
    }
}
