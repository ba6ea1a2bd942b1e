/*
 * Hosts a StyledPlayerView in a card and turns clicks on its controller buttons into calls on one
 * WelcomeVideoListener. Construction inflates the layout, checks three required views and caches
 * the fullscreen, volume, speed and more-menu controls found inside the player view. setData must
 * run afterwards to attach the listener and click handlers. The owner pushes state in through
 * setPlayer, setVolumeMuted, setPlaybackSpeed and setPlayerPIPMode, and reads the drawn size
 * through getPlayerSize.
 */
package app.view.video

import ai.lanromex.openbot.R
import ai.lanromex.openbot.model.pojos.internal.botsettings.IPlayerSize
import ai.lanromex.openbot.view.customviews.PlaybackSpeedMenu
import ai.lanromex.openbot.view.customviews.PlayerMoreMenuView
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.viewbinding.ViewBindings
import app.layout.ItemPlayerBinding
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.StyledPlayerView

class WelcomeVideoView(context: Context) : FrameLayout(context) {

    interface WelcomeVideoListener {
        fun onFullScreenRequested()
        fun onVolumeToggleRequested()
        fun onPlaybackSpeedChanged(speed: Float)
        fun onDownloadRequested()
        fun onPictureInPictureRequested()
    }

    /**
     * Read at event time by the companion handlers and the speed callback, so replacing it
     * redirects those events; the more menu instead keeps the listener its MoreMenuForwarder
     * captured in setData.
     */
    @JvmField
    var listener: WelcomeVideoListener? = null
    @JvmField
    var binding: ItemPlayerBinding? = null
    @JvmField
    var fullScreenButton: ImageButton? = null
    @JvmField
    var volumeHighButton: ImageButton? = null
    @JvmField
    var volumeOffButton: ImageButton? = null
    @JvmField
    var playbackSpeedMenu: PlaybackSpeedMenu? = null
    @JvmField
    var moreMenuView: PlayerMoreMenuView? = null

    init {
        inflateLayout()
    }

    fun inflateLayout() {
        val v: View = LayoutInflater.from(context).inflate(R.layout.view_welcome_video, this, false)
        addView(v)
        val playerView: StyledPlayerView? = ViewBindings.findChildViewById(v, R.id.playerView)
        val tvPIPInfo: TextView? = ViewBindings.findChildViewById(v, R.id.tvPIPInfo)
        val videoContainer: RelativeLayout? = ViewBindings.findChildViewById(v, R.id.videoContainer)
        if (playerView == null || tvPIPInfo == null || videoContainer == null) {
            val missingId = when {
                playerView == null -> R.id.playerView
                tvPIPInfo == null -> R.id.tvPIPInfo
                else -> R.id.videoContainer
            }
            val resourceName = v.resources.getResourceName(missingId)
            throw NullPointerException("Missing required view with ID: " + resourceName)
        }
        // The cast requires the layout root to be a CardView.
        binding = ItemPlayerBinding(v as CardView, playerView, tvPIPInfo, videoContainer)

        // the player controls live inside the StyledPlayerView's controller layout
        fullScreenButton = playerView.findViewById<ImageButton>(R.id.ib_full_screen)
        volumeHighButton = playerView.findViewById<ImageButton>(R.id.ib_volume_high)
        volumeOffButton = playerView.findViewById<ImageButton>(R.id.ib_volume_off)
        playbackSpeedMenu = playerView.findViewById<PlaybackSpeedMenu>(R.id.playbackSpeedMenu)
        moreMenuView = playerView.findViewById<PlayerMoreMenuView>(R.id.playerMoreMenu)
    }

    /**
     * Each call replaces the click listeners and builds a new forwarder; with a null listener the
     * buttons stay clickable but their handlers do nothing.
     */
    fun setData(listener: WelcomeVideoListener?) {
        this.listener = listener
        fullScreenButton?.setOnClickListener { onFullScreenClicked(this, it) }
        volumeHighButton?.setOnClickListener { onVolumeHighClicked(this, it) }
        volumeOffButton?.setOnClickListener { onVolumeOffClicked(this, it) }
        moreMenuView?.setData(MoreMenuForwarder(listener))
    }

    fun setPlayer(player: Player?) {
        binding?.playerView?.player = player
    }

    fun setVolumeMuted(active: Boolean?) {
        // Null counts as not muted: for null or false the high-volume button shows and the off
        // button hides, for true the reverse, so exactly one of the two is visible.
        val muted = active == true
        volumeOffButton?.visibility = if (muted) VISIBLE else GONE
        volumeHighButton?.visibility = if (muted) GONE else VISIBLE
    }

    /**
     * Maps the more-menu callbacks onto the listener's names; a null listener makes both no-ops.
     */
    internal class MoreMenuForwarder(private val listener: WelcomeVideoListener?) : PlayerMoreMenuView.PlayerMoreMenuListener {
        override fun onDownloadClicked() {
            listener?.onDownloadRequested()
        }

        override fun onPictureInPictureClicked() {
            listener?.onPictureInPictureRequested()
        }
    }

    /**
     * Each call hands the menu the speed and a fresh callback that reports changes to whichever
     * listener is current when it fires.
     */
    fun setPlaybackSpeed(speed: Float) {
        playbackSpeedMenu?.setPlaybackSpeed(speed, object : PlaybackSpeedMenu.OnSpeedChangeListener {
            override fun onSpeedChanged(speed: Float) {
                listener?.onPlaybackSpeedChanged(speed)
            }
        })
    }

    fun setPlayerPIPMode(isInPipMode: Boolean?) {
        // Null counts as not in PIP; INVISIBLE rather than GONE keeps the layout space of both
        // caption and container in either state.
        val inPipMode = isInPipMode == true
        binding?.caption?.visibility = if (inPipMode) VISIBLE else INVISIBLE
        binding?.container?.visibility = if (inPipMode) INVISIBLE else VISIBLE
    }

    /**
     * Uses the player view's laid-out width and height in pixels; before layout, or with a null
     * binding, the result is IPlayerSize(0, 0).
     */
    fun getPlayerSize(): IPlayerSize {
        return IPlayerSize(binding?.playerView?.width ?: 0, binding?.playerView?.height ?: 0)
    }


    companion object {
        private fun onFullScreenClicked(view: WelcomeVideoView, v: View) {
            view.listener?.onFullScreenRequested()
        }

        /**
         * Both volume buttons send the same toggle request; the icons change only through a later
         * setVolumeMuted call.
         */
        private fun onVolumeHighClicked(view: WelcomeVideoView, v: View) {
            view.listener?.onVolumeToggleRequested()
        }

        private fun onVolumeOffClicked(view: WelcomeVideoView, v: View) {
            view.listener?.onVolumeToggleRequested()
        }
    }
}
