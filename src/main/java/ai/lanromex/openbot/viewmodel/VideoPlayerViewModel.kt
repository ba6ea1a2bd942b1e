/*
 * Owns one ExoPlayer at a time, together with the playback state that must survive it. The hosting
 * lifecycle drives it: onStart builds and prepares a player from the stored URL, position, speed
 * and volume, and onStop saves the position and play-when-ready before releasing the player. The
 * controls write to both the stored fields and the live player. LiveData fields publish the
 * player, speed, mute state and video size to observers.
 */
package ai.lanromex.openbot.viewmodel

import android.app.Application
import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.video.VideoSize

/**
 * Keeps the video and its playback state for a screen whose lifecycle drives it: the [ExoPlayer] is
 * created when the screen starts and released, with its position and play-when-ready kept, when it stops.
 */
class VideoPlayerViewModel(application: Application) : AndroidViewModel(application),
    DefaultLifecycleObserver, Player.Listener {

    /**
     * Non-null only between onStart and onStop.
     */
    var player: ExoPlayer? = null
    val playerLiveData = MutableLiveData<ExoPlayer?>()
    var videoUrl: String? = null
    /**
     * Start position in milliseconds for the next prepare; it is updated only in onStop.
     */
    var playbackPosition = 0L
    var playWhenReady = true
    var playbackSpeed = 1.0f
    val playbackSpeedLiveData = MutableLiveData<Float?>()
    val volumeOff = MutableLiveData(false)
    var videoWidth = 0
    var videoHeight = 0
    val videoSizeChanged = MutableLiveData<VideoSize?>()

    /**
     * Loads the stored video into [player] at the stored position, play-when-ready, speed and volume
     */
    fun preparePlayer(player: ExoPlayer) {
        // Published even when there is no URL, so the speed label still shows.
        playbackSpeedLiveData.value = playbackSpeed
        // Without a URL the player stays empty, with no media item and no prepare.
        val url = videoUrl ?: return
        player.setMediaItem(MediaItem.fromUri(url), playbackPosition)
        player.playWhenReady = playWhenReady
        player.setPlaybackSpeed(playbackSpeed)
        player.volume = if (volumeOff.value == true) 0f else 1f
        player.prepare()
    }

    fun changePlaybackSpeed(speed: Float) {
        // Stored first, so a speed chosen while no player exists applies at the next
        // preparePlayer.
        playbackSpeed = speed
        player?.setPlaybackSpeed(speed)
        playbackSpeedLiveData.value = speed
    }

    fun toggleVolume() {
        // A null value counts as unmuted, so the first toggle from false mutes: off becomes true
        // and the volume 0.
        val off = volumeOff.value != true
        player?.volume = if (off) 0f else 1f
        volumeOff.value = off
    }

    fun hasPlaybackEnded() = player?.playbackState == Player.STATE_ENDED

    /**
     * Falls back to the position saved at the last stop when no player exists.
     */
    fun currentPosition() = player?.currentPosition ?: playbackPosition

    /**
     * Downloads [videoUrl] through Android's [DownloadManager]
     */
    fun startDownload() {
        val url = videoUrl ?: return
        // The notification stays visible during the download and after it completes.
        val request = DownloadManager.Request(Uri.parse(url))
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
        val downloadManager = getApplication<Application>().getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        downloadManager.enqueue(request)
    }

    override fun onVideoSizeChanged(videoSize: VideoSize) {
        videoWidth = videoSize.width
        videoHeight = videoSize.height
        videoSizeChanged.value = videoSize
    }

    override fun onStart(owner: LifecycleOwner) {
        // A new player on every start, because onStop releases the old one.
        val player = ExoPlayer.Builder(getApplication()).build()
        // Listens before prepare, so the first video size report reaches onVideoSizeChanged.
        player.addListener(this)
        this.player = player
        preparePlayer(player)
        // Published after prepare, so observers only ever receive a prepared player.
        playerLiveData.value = player
    }

    override fun onStop(owner: LifecycleOwner) {
        player?.let {
            // Read before release, since the player is unusable afterwards.
            playbackPosition = it.currentPosition
            playWhenReady = it.playWhenReady
            it.release()
        }
        player = null
        // Tells observing views to drop the released player.
        playerLiveData.value = null
    }
}
