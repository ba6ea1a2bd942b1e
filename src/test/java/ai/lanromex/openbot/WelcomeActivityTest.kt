/*
 * Robolectric tests of WelcomeActivity through the WelcomeVideoView it adds to its welcome card.
 * JUnit makes a new instance for each test, so every test gets a freshly set-up activity with the
 * URL and its own player. The tests click the card's controls, then read the player, the card's
 * views and the intents the activity starts.
 */
package ai.lanromex.openbot

import ai.lanromex.openbot.view.activities.ExoPlayerActivity
import ai.lanromex.openbot.view.activities.WelcomeActivity
import android.content.Intent
import android.view.View
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.view.video.WelcomeVideoView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WelcomeActivityTest {
    private val activity = Robolectric.buildActivity(WelcomeActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), WelcomeActivity::class.java).putExtra("ExoPlayer_Video_Url", URL))
        .setup().get()
    /**
     * The video view is the container's first and only child, added in onCreate.
     */
    private val card = activity.welcomeDataView.binding!!.container.getChildAt(0) as WelcomeVideoView
    /**
     * A getter, so each read fetches the view model's current player rather than one captured at
     * construction.
     */
    private val player get() = activity.viewModel.player!!

    @Test
    fun showsTheVideoCard() {
        assertEquals(player, card.binding!!.playerView.player)
        assertEquals(URL, player.currentMediaItem!!.localConfiguration!!.uri.toString())
        assertEquals(View.VISIBLE, card.binding!!.container.visibility)
        // Only the video shows until a picture-in-picture event arrives.
        assertEquals(View.INVISIBLE, card.binding!!.caption.visibility)
    }

    @Test
    fun closeHidesTheWelcomeData() {
        // The close icon hides the whole card.
        activity.findViewById<View>(R.id.ivClose).performClick()
        assertEquals(View.GONE, activity.welcomeDataView.visibility)
    }

    @Test
    fun fullScreenOpensThePlayerScreenAtTheSamePosition() {
        // The started intent must carry the live position, 4000, rather than the stored 0.
        player.seekTo(4000L)
        card.fullScreenButton!!.performClick()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(ExoPlayerActivity::class.java.name, started.component!!.className)
        assertEquals(URL, started.getStringExtra("ExoPlayer_Video_Url"))
        assertEquals(4000L, started.getLongExtra("ExoPlayer_Current_Position_Subtitle", 0L))
    }

    @Test
    fun volumeAndSpeedControlsChangeThePlayer() {
        // The volume buttons go through the view model, so both the player and the two buttons
        // follow.
        card.volumeHighButton!!.performClick()
        assertEquals(0f, player.volume)
        assertEquals(View.GONE, card.volumeHighButton!!.visibility)
        assertEquals(View.VISIBLE, card.volumeOffButton!!.visibility)
        card.volumeOffButton!!.performClick()
        assertEquals(1f, player.volume)
        assertEquals(View.VISIBLE, card.volumeHighButton!!.visibility)

        val speedText = card.playbackSpeedMenu!!.binding!!.speed
        speedText.performClick()
        // Item 1 is the second speed, 0.75, labelled 0.75x.
        chooseMenuItem(1)
        assertEquals(0.75f, player.playbackParameters.speed)
        assertEquals("0.75x", speedText.text)
    }

    @Test
    fun moreMenuDownloadsAndOpensPictureInPicture() {
        card.moreMenuView!!.binding!!.button.performClick()
        // Item 0 downloads the video; item 1, below, requests picture-in-picture.
        chooseMenuItem(0)
        assertEquals(listOf(URL), downloadedUrls(activity))

        card.moreMenuView!!.binding!!.button.performClick()
        chooseMenuItem(1)
        val started = shadowOf(activity).nextStartedActivity
        // The card pauses before handing playback to the picture-in-picture screen.
        assertFalse(player.playWhenReady)
        assertEquals(URL, started.getStringExtra("ExoPlayer_Video_Url"))
        assertTrue(started.getBooleanExtra("ExoPlayer_Play_In_Picture_In_Picture_Mode", false))
        assertTrue(started.getBooleanExtra("ExoPlayer_Picture_In_Picture_Broadcast_Needed", false))
        val playerView = card.binding!!.playerView
        // A non-zero width shows that the size came from the laid-out view, not from the 0
        // fallback.
        assertTrue(playerView.width > 0)
        assertEquals(playerView.width, started.getIntExtra("ExoPlayer_Picture_In_Picture_Width", 0))
        assertEquals(playerView.height, started.getIntExtra("ExoPlayer_Picture_In_Picture_Height", 0))
    }

    @Test
    fun pictureInPictureEventsToggleTheCaption() {
        val broadcasts = LocalBroadcastManager.getInstance(activity)
        // Sent as the player screen would send it. A true mode swaps the video for the caption and
        // false swaps them back, each once the looper delivers the broadcast.
        broadcasts.sendBroadcast(Intent("ExoPlayer_PIP_Broadcast_Event").putExtra("ExoPlayer_Is_In_Picture_In_Picture_Mode", true))
        shadowOf(activity.mainLooper).idle()
        assertEquals(View.VISIBLE, card.binding!!.caption.visibility)
        assertEquals(View.INVISIBLE, card.binding!!.container.visibility)
        broadcasts.sendBroadcast(Intent("ExoPlayer_PIP_Broadcast_Event").putExtra("ExoPlayer_Is_In_Picture_In_Picture_Mode", false))
        shadowOf(activity.mainLooper).idle()
        assertEquals(View.INVISIBLE, card.binding!!.caption.visibility)
        assertEquals(View.VISIBLE, card.binding!!.container.visibility)
    }
}
