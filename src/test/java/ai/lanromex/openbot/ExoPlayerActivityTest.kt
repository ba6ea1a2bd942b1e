/*
 * Robolectric tests that start ExoPlayerActivity from intents and check its player, toolbar,
 * menus, picture-in-picture handling, broadcasts and back result. Each test builds the activity
 * through start, which keeps the ActivityController for later lifecycle steps. Top-level helpers
 * build the intent, tap items of the latest popup menu, read the DownloadManager queue and collect
 * local broadcasts. PipParamsShadow replaces Activity.setPictureInPictureParams so that tests can
 * read the params, and so that a ratio the system would refuse makes the call throw, which
 * exercises the activity's failure path.
 */
package ai.lanromex.openbot

import ai.lanromex.openbot.view.activities.ExoPlayerActivity
import android.app.Activity
import android.app.Activity.RESULT_OK
import android.app.DownloadManager
import android.app.PictureInPictureParams
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.Uri
import android.util.Rational
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import com.google.android.exoplayer2.Player
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast

/**
 * Only compared as a string with the URI the player loaded and with the URLs handed to
 * DownloadManager.
 */
const val URL = "http://localhost/video.mp4"

/** Keeps the picture-in-picture params that the activity hands to the system, which refuses extreme ratios. */
@Implements(Activity::class)
class PipParamsShadow : ShadowActivity() {
    /**
     * Null until the activity sets params; pipParams asserts that it was set.
     */
    var params: PictureInPictureParams? = null

    @Implementation
    fun setPictureInPictureParams(params: PictureInPictureParams) {
        // Bounds are 1/2.39 to 2.39: a 200 by 100 player gives 2.0 and passes, while 1000 by 100
        // gives 10.0 and throws IllegalArgumentException.
        require(params.aspectRatio.toFloat() in 1 / 2.39f..2.39f) { "Aspect ratio is too extreme" }
        this.params = params
    }
}

/**
 * Passing null still puts the extra, but getStringExtra then returns null, just as for a missing
 * URL.
 */
fun playerIntent(url: String? = URL) = Intent(RuntimeEnvironment.getApplication(), ExoPlayerActivity::class.java)
    .putExtra("ExoPlayer_Video_Url", url)

/** Taps the popup item with this id on the latest popup menu. */
fun chooseMenuItem(id: Int) {
    // Only sees a popup that some click has already shown.
    val popup = ShadowPopupMenu.getLatestPopupMenu()
    // Calls the popup's listener directly with the item of that id, as a tap would.
    shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(id))
}

fun View.click(id: Int) = findViewById<View>(id).performClick()

/** The URLs handed to the DownloadManager. */
fun downloadedUrls(context: Context): List<String> {
    // An empty query matches every enqueued download.
    val downloads = context.getSystemService(DownloadManager::class.java).query(DownloadManager.Query())
    // Reads rows until moveToNext fails and returns each row's URI column in queue order.
    return generateSequence { if (downloads.moveToNext()) downloads.getString(downloads.getColumnIndexOrThrow(DownloadManager.COLUMN_URI)) else null }.toList()
}

/** Collects the local broadcasts of one action. */
fun localBroadcasts(action: String): MutableList<Intent> {
    val received = mutableListOf<Intent>()
    // Registered on the application's LocalBroadcastManager and never removed. Delivery runs on
    // the main looper, so tests idle it before reading, and they call this before start to catch
    // broadcasts sent during setup.
    LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {
            received.add(intent)
        }
    }, IntentFilter(action))
    return received
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PipParamsShadow::class])
class ExoPlayerActivityTest {
    private lateinit var controller: ActivityController<ExoPlayerActivity>

    private fun start(intent: Intent = playerIntent()): ExoPlayerActivity {
        // setup drives create, start, postCreate, resume and visible, so the player exists when
        // this returns.
        controller = Robolectric.buildActivity(ExoPlayerActivity::class.java, intent).setup()
        return controller.get()
    }

    private fun ExoPlayerActivity.pipParams() = Shadow.extract<PipParamsShadow>(this).params!!

    /**
     * Robolectric's package manager reports the feature as absent unless this runs, and
     * pictureInPictureIsUnavailableWithoutTheFeature relies on that.
     */
    private fun supportPictureInPicture() = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        .setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true)

    @Test
    fun opensTheVideoOfTheIntent() {
        // Sets every extra the activity reads at start: the position in milliseconds,
        // play-when-ready, the speed and the toolbar texts.
        val activity = start(playerIntent()
            .putExtra("ExoPlayer_Current_Position_Subtitle", 5000L)
            .putExtra("ExoPlayer_Play_When_Ready_Subtitle", false)
            .putExtra("ExoPlayer_Playback_Speed", 1.5f)
            .putExtra("ExoPlayer_Video_Title", "Title")
            .putExtra("ExoPlayer_Video_Subtitle", "Subtitle"))
        val player = activity.viewModel.player!!
        assertEquals(player, activity.binding.playerView.player)
        assertEquals(URL, player.currentMediaItem!!.localConfiguration!!.uri.toString())
        // With play-when-ready false, the player stays at the 5000 ms start position.
        assertEquals(5000L, player.currentPosition)
        assertFalse(player.playWhenReady)
        assertEquals(1.5f, player.playbackParameters.speed)
        assertEquals("Title", activity.supportActionBar!!.title)
        assertEquals("Subtitle", activity.supportActionBar!!.subtitle)
        assertEquals(View.VISIBLE, activity.binding.toolbar.visibility)
    }

    @Test
    fun ignoresAnIntentWithoutUrl() {
        // Picture-in-picture is requested, yet without a URL the player gets no media and the
        // activity stays out of picture-in-picture.
        val activity = start(playerIntent(null).putExtra("ExoPlayer_Play_In_Picture_In_Picture_Mode", true))
        assertNull(activity.viewModel.player!!.currentMediaItem)
        assertNull(activity.binding.playerView.player)
        assertFalse(activity.isInPictureInPicture)
    }

    @Test
    fun volumeButtonsMuteAndUnmute() {
        val activity = start()
        // ib_volume_high mutes the player and hides itself; ib_volume_off then unmutes it.
        activity.binding.root.click(R.id.ib_volume_high)
        assertEquals(0f, activity.viewModel.player!!.volume)
        assertEquals(View.GONE, activity.volumeHighButton!!.visibility)
        assertEquals(View.VISIBLE, activity.volumeOffButton!!.visibility)
        activity.binding.root.click(R.id.ib_volume_off)
        assertEquals(1f, activity.viewModel.player!!.volume)
        assertEquals(View.VISIBLE, activity.volumeHighButton!!.visibility)
    }

    @Suppress("DEPRECATION")
    @Test
    fun fullScreenFollowsTheButtonAndTheOrientation() {
        val activity = start()
        val decor = activity.window.decorView
        // The first click enters full screen, setting FULLSCREEN in the decor's flags and hiding
        // the toolbar; the second click clears both.
        activity.fullScreenButton.performClick()
        assertTrue(decor.systemUiVisibility and View.SYSTEM_UI_FLAG_FULLSCREEN != 0)
        assertEquals(View.GONE, activity.binding.toolbar.visibility)
        activity.fullScreenButton.performClick()
        assertEquals(0, decor.systemUiVisibility and View.SYSTEM_UI_FLAG_FULLSCREEN)
        assertEquals(View.VISIBLE, activity.binding.toolbar.visibility)

        val config = Configuration(activity.resources.configuration)
        // Reuses one Configuration copy and switches only its orientation, so landscape alone
        // turns full screen on and portrait turns it off.
        controller.configurationChange(config.apply { orientation = Configuration.ORIENTATION_LANDSCAPE })
        assertTrue(activity.isFullScreen)
        assertEquals(View.GONE, activity.binding.toolbar.visibility)
        controller.configurationChange(config.apply { orientation = Configuration.ORIENTATION_PORTRAIT })
        assertFalse(activity.isFullScreen)
        assertEquals(View.VISIBLE, activity.binding.toolbar.visibility)
    }

    @Test
    fun speedMenuShowsAndChangesTheSpeed() {
        val activity = start()
        val speedText = activity.findViewById<TextView>(R.id.tv_speed)
        assertEquals("1.0x", speedText.text)
        speedText.performClick()
        // Item ids are indexes into the speed list, so id 5 is 2.0, shown as 2.0x.
        chooseMenuItem(5)
        assertEquals(2.0f, activity.viewModel.player!!.playbackParameters.speed)
        assertEquals("2.0x", speedText.text)
    }

    @Test
    fun moreMenuDownloadsTheVideo() {
        val activity = start()
        activity.findViewById<ImageButton>(R.id.ib_more).performClick()
        // Item 0 of the more menu downloads the video; the queue should then hold exactly the
        // intent's URL.
        chooseMenuItem(0)
        assertEquals(listOf(URL), downloadedUrls(activity))
    }

    @Test
    fun moreMenuEntersPictureInPictureWithTheIntentSizeOrTheDefault() {
        supportPictureInPicture()
        val activity = start(playerIntent()
            .putExtra("ExoPlayer_Picture_In_Picture_Width", 200)
            .putExtra("ExoPlayer_Picture_In_Picture_Height", 100))
        activity.findViewById<ImageButton>(R.id.ib_more).performClick()
        // Item 1 enters picture-in-picture with the intent's size, 200 by 100, hence a 2:1 ratio.
        chooseMenuItem(1)
        assertTrue(activity.isInPictureInPictureMode)
        assertEquals(Rational(2, 1), activity.pipParams().aspectRatio)
        // Without the Is_Playing extra, the single remote action offers Play.
        assertEquals("Play", activity.pipParams().actions.single().title)

        // A second activity with no size extras, for which the test expects a 240 by 160 ratio;
        // Is_Playing true turns the action into Pause. start replaces controller with this
        // activity's controller.
        val started = start(playerIntent()
            .putExtra("ExoPlayer_Play_In_Picture_In_Picture_Mode", true)
            .putExtra("ExoPlayer_Picture_In_Picture_Is_Playing", true))
        assertTrue(started.isInPictureInPictureMode)
        assertEquals(Rational(240, 160), started.pipParams().aspectRatio)
        assertEquals("Pause", started.pipParams().actions.single().title)
    }

    @Test
    fun pictureInPictureIsUnavailableWithoutTheFeature() {
        val activity = start()
        // Without the feature, entering picture-in-picture reports service_unavailable in a toast.
        activity.enterPictureInPicture(null)
        assertFalse(activity.isInPictureInPictureMode)
        assertEquals(activity.getString(R.string.service_unavailable), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun refusedPictureInPictureLeavesTheScreenUsable() {
        supportPictureInPicture()
        val activity = start(playerIntent()
            .putExtra("ExoPlayer_Picture_In_Picture_Width", 1000)
            .putExtra("ExoPlayer_Picture_In_Picture_Height", 100))
        // A 10:1 ratio makes the shadow throw, and the activity must show the toast, stay out of
        // picture-in-picture and keep its controls and toolbar.
        activity.enterPictureInPicture(true)
        assertEquals(activity.getString(R.string.service_unavailable), ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isInPictureInPicture)
        assertTrue(activity.binding.playerView.useController)
        assertEquals(View.VISIBLE, activity.binding.toolbar.visibility)
        // Stopping after the refusal must not finish the activity.
        controller.pause().stop()
        assertFalse(activity.isFinishing)
    }

    @Test
    fun remoteActionsPauseAndPlay() {
        supportPictureInPicture()
        val activity = start()
        activity.enterPictureInPicture(true)
        // Remote actions arrive as ordinary broadcasts, delivered once the main looper idles;
        // pause turns play-when-ready off and switches the action back to Play.
        activity.sendBroadcast(Intent("ExoPlayer_Pause_Update_From_Pip_Broadcast_Event"))
        shadowOf(activity.mainLooper).idle()
        assertFalse(activity.viewModel.player!!.playWhenReady)
        assertEquals("Play", activity.pipParams().actions.single().title)
        activity.sendBroadcast(Intent("ExoPlayer_Play_Update_From_Pip_Broadcast_Event"))
        shadowOf(activity.mainLooper).idle()
        assertTrue(activity.viewModel.player!!.playWhenReady)
    }

    @Test
    fun playActionRewindsAfterPlaybackEnded() {
        // A tenth of a second of silence as 8 kHz, 16-bit mono WAV
        val wav = File.createTempFile("video", ".wav")
        // This is the 44-byte RIFF header. The RIFF size counts the 36 header bytes after the
        // first 8 plus the 1600 data bytes. The format chunk gives PCM, one channel, 8000 samples
        // per second, 16000 bytes per second, and 2-byte frames of 16 bits. The data chunk holds
        // 1600 bytes, which is 8000 samples times 2 bytes times 0.1 s.
        val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN).put("RIFF".toByteArray()).putInt(36 + 1600)
            .put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(8000).putInt(16000)
            .putShort(2).putShort(16).put("data".toByteArray()).putInt(1600)
        // Zero bytes after the header are silent 16-bit samples.
        wav.writeBytes(header.array() + ByteArray(1600))
        val activity = start(playerIntent(Uri.fromFile(wav).toString()))
        val player = activity.viewModel.player!!
        // Waits at most 300 rounds. The sleep gives ExoPlayer's playback thread real time, and
        // idleFor advances the main looper's clock by 50 ms so that its callbacks run.
        for (i in 0 until 300) {
            if (player.playbackState == Player.STATE_ENDED) break
            Thread.sleep(10)
            shadowOf(activity.mainLooper).idleFor(Duration.ofMillis(50))
        }
        assertEquals(Player.STATE_ENDED, player.playbackState)
        // Play after the end must seek back to 0 and set play-when-ready.
        activity.sendBroadcast(Intent("ExoPlayer_Play_Update_From_Pip_Broadcast_Event"))
        shadowOf(activity.mainLooper).idle()
        assertEquals(0L, player.currentPosition)
        assertTrue(player.playWhenReady)
    }

    @Test
    fun pictureInPictureEventsAreBroadcastAndStoppingFinishes() {
        // Both collectors are registered before start, so nothing sent during setup is missed.
        val modes = localBroadcasts("ExoPlayer_PIP_Broadcast_Event")
        val positions = localBroadcasts("ExoPlayer_Position_Broadcast_Event")
        val activity = start(playerIntent()
            .putExtra("ExoPlayer_Current_Position_Subtitle", 7000L)
            .putExtra("ExoPlayer_Picture_In_Picture_Broadcast_Needed", true))
        // With Broadcast_Needed set, each mode change is broadcast in order: true, false, true.
        activity.onPictureInPictureModeChanged(true, activity.resources.configuration)
        activity.onPictureInPictureModeChanged(false, activity.resources.configuration)
        activity.onPictureInPictureModeChanged(true, activity.resources.configuration)
        shadowOf(activity.mainLooper).idle()
        assertEquals(listOf(true, false, true), modes.map { it.getBooleanExtra("ExoPlayer_Is_In_Picture_In_Picture_Mode", false) })
        // Stopping broadcasts the position once, here still the 7000 ms start, and finishes the
        // activity.
        controller.pause().stop()
        shadowOf(activity.mainLooper).idle()
        assertEquals(7000L, positions.single().getLongExtra("ExoPlayer_Current_Position_Subtitle", 0L))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun leavingPictureInPictureShowsTheToolbarAgain() {
        val activity = start()
        activity.onPictureInPictureModeChanged(true, activity.resources.configuration)
        assertEquals(View.GONE, activity.binding.toolbar.visibility)
        activity.onPictureInPictureModeChanged(false, activity.resources.configuration)
        assertEquals(View.VISIBLE, activity.binding.toolbar.visibility)
        assertFalse(activity.isFullScreen)
    }

    @Test
    fun newIntentLeavesPictureInPictureAndLoadsTheNewVideo() {
        val positions = localBroadcasts("ExoPlayer_Position_Broadcast_Event")
        val activity = start(playerIntent().putExtra("ExoPlayer_Picture_In_Picture_Broadcast_Needed", true))
        activity.onPictureInPictureModeChanged(true, activity.resources.configuration)
        // A new intent sends the position once, leaves picture-in-picture and loads the new URL
        // into the player.
        controller.newIntent(playerIntent("http://localhost/other.mp4"))
        shadowOf(activity.mainLooper).idle()
        assertEquals(1, positions.size)
        assertFalse(activity.isInPictureInPicture)
        assertEquals(View.VISIBLE, activity.binding.toolbar.visibility)
        assertEquals("http://localhost/other.mp4", activity.viewModel.player!!.currentMediaItem!!.localConfiguration!!.uri.toString())
    }

    @Test
    @Config(qualifiers = "land")
    fun backTurnsToPortraitFromLandscape() {
        val activity = start()
        activity.onBackPressed()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun backReturnsThePlaybackState() {
        val activity = start(playerIntent()
            .putExtra("ExoPlayer_Current_Position_Subtitle", 3000L)
            .putExtra("ExoPlayer_Playback_Speed", 1.25f))
        // Back from portrait finishes with RESULT_OK and puts the state in the result: position
        // 3000, play-when-ready false, the URL and speed 1.25. The player is paused as well.
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
        assertEquals(RESULT_OK, shadowOf(activity).resultCode)
        val result = shadowOf(activity).resultIntent
        assertEquals(3000L, result.getLongExtra("ExoPlayer_Current_Position_Subtitle", 0L))
        assertFalse(result.getBooleanExtra("ExoPlayer_Play_When_Ready_Subtitle", true))
        assertEquals(URL, result.getStringExtra("ExoPlayer_Video_Url"))
        assertEquals(1.25f, result.getFloatExtra("ExoPlayer_Playback_Speed", 0f))
        assertFalse(activity.viewModel.player!!.playWhenReady)
    }
}
