package ai.lanromex.openbot.view.activities

import ai.lanromex.openbot.R
import ai.lanromex.openbot.view.customviews.PlaybackSpeedMenu
import ai.lanromex.openbot.view.customviews.PlayerMoreMenuView
import ai.lanromex.openbot.viewmodel.VideoPlayerViewModel
import android.app.Activity
import android.app.PendingIntent
import android.app.PictureInPictureParams
import android.app.RemoteAction
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Rect
import android.graphics.drawable.Icon
import android.os.Build
import android.os.Bundle
import android.util.Rational
import android.view.View
import android.widget.ImageButton
import androidx.annotation.RequiresApi
import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.exoplayer2.ExoPlayer
import app.layout.PlayerActivityBinding
import app.player.FullScreenActivity
import app.player.PlayerMenuListener
import utils.ToastUtils

/**
 * A top-level [FullScreenActivity] that runs an [ExoPlayer] using [VideoPlayerViewModel]
 */
class ExoPlayerActivity : FullScreenActivity() {

    /**
     * A reference to [PlayerActivityBinding] that gets initialized in [onCreate]
     */
    lateinit var binding: PlayerActivityBinding

    /**
     * A field that is kept in sync with full-screen mode in [enterFullScreen] and [exitFullScreen]
     */
    var isFullScreen = false

    /**
     * A button to toggle full-screen
     */
    lateinit var fullScreenButton: ImageButton

    /**
     * A button to turn volume up
     */
    var volumeHighButton: ImageButton? = null

    /**
     * A button to turn volume off
     */
    var volumeOffButton: ImageButton? = null

    /**
     * A custom view that shows playback speed menu
     */
    var playbackSpeedMenu: PlaybackSpeedMenu? = null

    /**
     * [VideoPlayerViewModel] for the [ExoPlayer]
     */
    val viewModel: VideoPlayerViewModel by lazy {
        // Creation is deferred because ViewModelProvider needs the activity's view model store,
        // which is not ready while fields initialise.
        ViewModelProvider(this)[VideoPlayerViewModel::class.java]
    }

    /**
     * A field that is kept in sync with picture-in-picture mode in [setPictureInPictureMode]
     */
    var isInPictureInPicture = false

    /**
     * Picture-in-picture width
     */
    var pipWidth = 0

    /**
     * Picture-in-picture height
     */
    var pipHeight = 0

    /**
     * Flag to decide if update should be posted about changes while in picture-in-picture mode
     */
    private var broadcastPipEvents = false

    /**
     * Enter picture-in-picture mode
     */
    @Suppress("DEPRECATION")
    fun enterPictureInPicture(isPlaying: Boolean?) {

        // Any failure while entering shows the same toast as an unsupported device.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N &&
                packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)
            ) {
                // The flag is set before entering, so later setToolbarHidden(false) calls keep
                // the toolbar hidden.
                isInPictureInPicture = true
                setToolbarHidden(true)
                // The controller is hidden and disabled so the small window shows no controls.
                binding.playerView.hideController()
                binding.playerView.useController = false
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    enterPictureInPictureMode(buildPictureInPictureParams(isPlaying))
                } else {
                    enterPictureInPictureMode()
                }
            } else {
                ToastUtils.showToast(this, getString(R.string.service_unavailable))
            }
        } catch (e: Exception) {
            // Nothing was entered, so the flag, toolbar and controller are put back.
            isInPictureInPicture = false
            setToolbarHidden(isFullScreen)
            binding.playerView.useController = true
            ToastUtils.showToast(this, getString(R.string.service_unavailable))
        }
    }

    /**
     * A [BroadcastReceiver] that listens to the pause action from picture-in-picture
     */
    private val pipPauseReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            viewModel.player?.pause()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // This rebuilds the params so the action swaps to play.
                buildPictureInPictureParams(null)
            }
        }
    }

    /**
     * A [BroadcastReceiver] that listens to the play action from picture-in-picture
     */
    private val pipPlayReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            viewModel.player?.run {
                // After playback has ended, it rewinds to zero before playing, and the stored
                // position and play-when-ready flag are reset to match.
                if (viewModel.hasPlaybackEnded()) {
                    seekTo(0)
                    viewModel.playbackPosition = 0L
                    viewModel.playWhenReady = false
                }
                play()
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // This rebuilds the params so the action swaps to pause, even while a rewound
                // player is still buffering.
                buildPictureInPictureParams(true)
            }
        }
    }

    /**
     * Creates [PictureInPictureParams] using [PictureInPictureParams.Builder]
     */
    @RequiresApi(Build.VERSION_CODES.O)
    private fun buildPictureInPictureParams(isPlaying: Boolean?): PictureInPictureParams {
        // The video's own size wins. The picture-in-picture size from the intent is used only
        // while the video size is zero or negative.
        var width = if (viewModel.videoWidth > 0) viewModel.videoWidth else pipWidth
        var height = if (viewModel.videoHeight > 0) viewModel.videoHeight else pipHeight
        // Fall back to a default ratio when no size is known
        if (width == 0 || height == 0) {
            // A zero side gives no usable aspect ratio, so 240 by 160 is used instead, which is a
            // 3:2 ratio.
            width = 240
            height = 160
        }
        val aspectRatio = Rational(width, height)
        // The hint is the player view's current on-screen bounds.
        val visibleRect = Rect().apply {
            binding.playerView.getGlobalVisibleRect(this)
        }
        val remoteActions = ArrayList<RemoteAction>()
        // The pause receiver passes null, so only the live player state picks the icon there. The
        // caller's hint covers the moment before playback reports as playing.
        if (viewModel.player?.isPlaying == true || isPlaying == true) {
            remoteActions.add(RemoteAction(Icon.createWithResource(this, R.drawable.ic_pause),
                "Pause", "To pause the playback",
                PendingIntent.getBroadcast(this, 2001,
                    Intent("ExoPlayer_Pause_Update_From_Pip_Broadcast_Event"),
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                        PendingIntent.FLAG_IMMUTABLE else PendingIntent.FLAG_UPDATE_CURRENT)))
        } else {
            remoteActions.add(RemoteAction(Icon.createWithResource(this, R.drawable.ic_play),
                "Play", "To play the playback",
                PendingIntent.getBroadcast(this, 2002,
                    Intent("ExoPlayer_Play_Update_From_Pip_Broadcast_Event"),
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                        PendingIntent.FLAG_IMMUTABLE else PendingIntent.FLAG_UPDATE_CURRENT)))
        }
        val params = PictureInPictureParams.Builder()
            .setAspectRatio(aspectRatio)
            .setSourceRectHint(visibleRect)
            .setActions(remoteActions)
            .build()
        // The params are applied here as well as returned. Receivers that discard the result still
        // update the picture-in-picture window.
        setPictureInPictureParams(params)
        return params
    }

    /**
     * Do some work when picture-in-picture mode is entered or exited
     */
    private fun setPictureInPictureMode(value: Boolean) {
        // Mode changes are broadcast only if the launching intent asked for it.
        if (broadcastPipEvents) {
            val intent = Intent("ExoPlayer_PIP_Broadcast_Event")
            intent.putExtra("ExoPlayer_Is_In_Picture_In_Picture_Mode", value)
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
        }
        // The flag is updated first, so leaving picture-in-picture shows the toolbar again.
        isInPictureInPicture = value
        if (value) {
            enterFullScreen()
            binding.playerView.hideController()
            binding.playerView.useController = false
        } else {
            exitFullScreen()
            binding.playerView.useController = true
        }
    }

    /**
     * Bind playback speed menu
     */
    private fun bindSpeedMenu() {
        playbackSpeedMenu = findViewById(R.id.playbackSpeedMenu)
        val listener = PlaybackSpeedChangeListener(this)
        viewModel.playbackSpeedLiveData.observe(this) {
            // A null speed is shown as 1.0.
            playbackSpeedMenu?.setPlaybackSpeed(
                it ?: 1.0f, listener)
        }
    }

    /**
     * Bind volume buttons
     */
    private fun bindVolumeButtons() {
        volumeHighButton = findViewById(R.id.ib_volume_high)
        volumeOffButton = findViewById(R.id.ib_volume_off)
        volumeHighButton?.setOnClickListener {
            viewModel.toggleVolume()
        }
        volumeOffButton?.setOnClickListener {
            viewModel.toggleVolume()
        }
        viewModel.volumeOff.observe(this) {
            // A null value is treated as volume on.
            val isVolumeOff: Boolean = it == true
            volumeOffButton?.visibility = if (isVolumeOff) View.VISIBLE else View.GONE
            volumeHighButton?.visibility = if (isVolumeOff) View.GONE else View.VISIBLE
        }
    }

    /**
     * Bind full-screen button to toggle full-screen mode
     */
    private fun bindFullScreenButton() {
        fullScreenButton = findViewById(R.id.ib_full_screen)
        fullScreenButton.setOnClickListener {
            if (!isFullScreen) enterFullScreen() else exitFullScreen()
        }
    }

    /**
     * Read intent extras to get video url and [ExoPlayer] state back
     */
    private fun readIntentExtras(intent: Intent?) {
        val videoUrl = intent?.getStringExtra("ExoPlayer_Video_Url")
        // Without a video URL, the whole intent is ignored, including the picture-in-picture
        // flags.
        if (intent != null && videoUrl != null) {
            viewModel.playbackPosition = intent.getLongExtra("ExoPlayer_Current_Position_Subtitle", 0L)
            viewModel.playWhenReady = intent.getBooleanExtra("ExoPlayer_Play_When_Ready_Subtitle", true)
            viewModel.videoUrl = videoUrl
            viewModel.playbackSpeed = intent.getFloatExtra("ExoPlayer_Playback_Speed", 1.0f)
            // Only an already created player is prepared here.
            viewModel.player?.let { viewModel.preparePlayer(it) }
            viewModel.playerLiveData.observe(this) { player ->
                binding.playerView.player = player
            }
            pipWidth = intent.getIntExtra("ExoPlayer_Picture_In_Picture_Width", 0)
            pipHeight = intent.getIntExtra("ExoPlayer_Picture_In_Picture_Height", 0)
            broadcastPipEvents = intent.getBooleanExtra("ExoPlayer_Picture_In_Picture_Broadcast_Needed", false)
            // The caller may ask to open straight into picture-in-picture. The initial play or
            // pause action comes from its playing flag.
            if (intent.getBooleanExtra("ExoPlayer_Play_In_Picture_In_Picture_Mode", false)) {
                enterPictureInPicture(intent.getBooleanExtra("ExoPlayer_Picture_In_Picture_Is_Playing", false))
            } else {
                setToolbarHidden(false)
            }
            // A new video size changes the aspect ratio, so the params are rebuilt.
            viewModel.videoSizeChanged.observe(this) { videoSizeChanged ->
                videoSizeChanged?.run {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        buildPictureInPictureParams(null)
                    }
                }
            }
        }
    }

    /**
     * Exit full-screen mode
     */
    private fun exitFullScreen() {
        unhideSystemBars()
        setToolbarHidden(false)
        // This can run, for example from a configuration change, before bindFullScreenButton has
        // assigned the button.
        if (::fullScreenButton.isInitialized) {
            fullScreenButton.setImageResource(R.drawable.ic_fullscreen)
        }
        isFullScreen = false
    }

    /**
     * Enter full-screen mode
     */
    private fun enterFullScreen() {
        hideSystemBars()
        setToolbarHidden(true)
        if (::fullScreenButton.isInitialized) {
            fullScreenButton.setImageResource(R.drawable.ic_fullscreen_exit)
        }
        isFullScreen = true
    }

    /**
     * Control the toolbar visibility
     */
    private fun setToolbarHidden(value: Boolean) {
        if (!value && isInPictureInPicture) {
            binding.toolbar.visibility = View.GONE
        } else {
            // In picture-in-picture, false also keeps the toolbar hidden.
            binding.toolbar.visibility = if (value) View.GONE else View.VISIBLE
        }
    }

    /**
     * Broadcast the playback position while in picture-in-picture mode
     */
    private fun broadcastPlaybackPosition() {
        // The position is sent only when the launching intent enabled broadcasts and the activity
        // is in picture-in-picture.
        if (broadcastPipEvents && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (isInPictureInPicture) {
                val intent = Intent("ExoPlayer_Position_Broadcast_Event")
                intent.putExtra("ExoPlayer_Current_Position_Subtitle", viewModel.playbackPosition)
                intent.putExtra("ExoPlayer_Playback_Speed", viewModel.playbackSpeed)
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
            }
        }
    }

    //region Activity overrides

    /**
     * Bind views, register listeners and read/ apply intent values
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = PlayerActivityBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // The view model receives this activity's lifecycle events.
        lifecycle.addObserver(viewModel)
        // This needs binding, because setToolbarHidden reads binding.toolbar. It must therefore
        // follow the inflate above.
        readIntentExtras(intent)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.run {
            setDisplayHomeAsUpEnabled(true)
            setHomeAsUpIndicator(R.drawable.ic_arrow_left_white)
            title = intent.getStringExtra("ExoPlayer_Video_Title") ?: ""
            subtitle = intent.getStringExtra("ExoPlayer_Video_Subtitle") ?: ""
        }
        bindVolumeButtons()
        bindFullScreenButton()
        bindSpeedMenu()
        findViewById<PlayerMoreMenuView>(R.id.playerMoreMenu)?.setData(PlayerMenuListener(this))
        // Both receivers are registered here and unregistered in onDestroy.
        registerReceiver(pipPauseReceiver, IntentFilter("ExoPlayer_Pause_Update_From_Pip_Broadcast_Event"))
        registerReceiver(pipPlayReceiver, IntentFilter("ExoPlayer_Play_Update_From_Pip_Broadcast_Event"))
    }

    /**
     * Update internal states based on new intent
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // This broadcast only fires while isInPictureInPicture is true, so it must run before
        // setPictureInPictureMode(false) clears the flag.
        broadcastPlaybackPosition()
        // Picture-in-picture state is left before the new intent's extras are applied.
        setPictureInPictureMode(false)
        readIntentExtras(intent)
    }

    /**
     * In [onPictureInPictureModeChanged], call [setPictureInPictureMode] to do some work
     */
    @Suppress("DEPRECATION")
    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration?) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        setPictureInPictureMode(isInPictureInPictureMode)
    }

    /**
     * In [onSupportNavigateUp], call [onBackPressed]
     */
    override fun onSupportNavigateUp(): Boolean {
        // onBackPressed may only rotate, so the activity does not always close here.
        onBackPressed()
        return super.onSupportNavigateUp()
    }

    /**
     * In [onBackPressed], if the orientation is landscape, then set it to portrait. If not, then
     * return the playback state of the playing video as the activity result and pause the player.
     */
    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        // In landscape, back only rotates to portrait. A second back returns the result and
        // leaves.
        if (isLandscapeOrientation) {
            setPortraitOrientation()
        } else {
            val intent = Intent()
            // These keys match the ones readIntentExtras reads, so the result can be sent back as
            // a launch intent.
            intent.putExtra("ExoPlayer_Current_Position_Subtitle", viewModel.currentPosition())
            // Play-when-ready is reported from whether the player is playing at this moment.
            intent.putExtra("ExoPlayer_Play_When_Ready_Subtitle", viewModel.player?.isPlaying == true)
            intent.putExtra("ExoPlayer_Video_Url", viewModel.videoUrl)
            intent.putExtra("ExoPlayer_Playback_Speed", viewModel.playbackSpeed)
            setResult(Activity.RESULT_OK, intent)
            viewModel.player?.pause()
            super.onBackPressed()
        }
    }

    /**
     * Listen to the configuration changes and modify [ExoPlayerActivity] as required.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Other orientation values leave full-screen state unchanged.
        when (newConfig.orientation) {
            Configuration.ORIENTATION_LANDSCAPE -> {
                enterFullScreen()
            }
            Configuration.ORIENTATION_PORTRAIT -> {
                exitFullScreen()
            }
        }
    }

    /**
     * In [onStop], broadcast the playback position and finish if in picture-in-picture mode
     */
    override fun onStop() {
        super.onStop()
        // The position is broadcast before finishing, while the picture-in-picture flag is still
        // set.
        broadcastPlaybackPosition()
        // Stopping while in picture-in-picture finishes the activity.
        if (isInPictureInPicture) {
            finish()
        }
    }

    /**
     * In [onDestroy], unregister all the listeners that were previously registered
     */
    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver(pipPauseReceiver)
        unregisterReceiver(pipPlayReceiver)
    }

    /**
     * A [PlaybackSpeedMenu.OnSpeedChangeListener] that applies the selected speed when a speed option is
     * clicked.
     */
    class PlaybackSpeedChangeListener(private val activity: ExoPlayerActivity) : PlaybackSpeedMenu.OnSpeedChangeListener {
        override fun onSpeedChanged(speed: Float) {
            activity.viewModel.changePlaybackSpeed(speed)
        }
    }

    //endregion
}
