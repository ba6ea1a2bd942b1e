/*
 * Renders a playback-speed label backed by a bound text view and lets the user pick from six fixed
 * speeds. Every constructor inflates the layout and fills binding before any other call can run.
 * Each tap builds a fresh PopupMenu, so the menu always lists the whole speed table, and the
 * chosen item's id is turned back into a speed for the listener.
 */
package ai.lanromex.openbot.view.customviews

import ai.lanromex.openbot.R
import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.PopupMenu
import android.widget.TextView
import app.layout.PlaybackSpeedMenuBinding
import androidx.viewbinding.ViewBindings

/**
 * Shows the current playback speed; once setPlaybackSpeed is called, tapping it opens a popup of
 * speeds, and choosing one is reported to the listener.
 */
class PlaybackSpeedMenu : FrameLayout {
    /**
     * Null only until inflateLayout finishes; callers use safe calls.
     */
    @JvmField
    var binding: PlaybackSpeedMenuBinding? = null

    /**
     * Convenience constructor, from code
     */
    constructor(context: Context) : super(context) {
        inflateLayout(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        inflateLayout(context)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs,
            defStyleAttr) {
        inflateLayout(context)
    }

    /**
     * Shows the speed; each call replaces the click listener.
     */
    fun setPlaybackSpeed(speed: Float, listener: OnSpeedChangeListener) {
        binding?.speed?.text = label(speed)
        binding?.speed?.setOnClickListener { onSpeedClicked(this, listener, it) }
    }

    fun inflateLayout(context: Context) {
        // Inflated without attaching and then added, so the layout's root becomes the single
        // child; that root must be a FrameLayout for the cast below.
        val v: View = LayoutInflater.from(context).inflate(R.layout.view_playback_speed_menu, this, false)
        addView(v)
        val id = R.id.tv_speed
        val speed: TextView? = ViewBindings.findChildViewById(v, id)
        // Fails fast, naming the resource, if the layout lacks tv_speed.
        if (speed == null) {
            val resourceName = v.resources.getResourceName(id)
            throw NullPointerException("Missing required view with ID: " + resourceName)
        }
        binding = PlaybackSpeedMenuBinding(v as FrameLayout, speed)
    }

    interface OnSpeedChangeListener {
        fun onSpeedChanged(speed: Float)
    }

    companion object {
        private val SPEEDS = floatArrayOf(0.5f, 0.75f, 1.0f, 1.25f, 1.5f, 2.0f)

        /**
         * Uses the Float's own text, so 1.0f shows as 1.0x and 0.75f as 0.75x.
         */
        private fun label(speed: Float) = "${speed}x"

        /**
         * The popup is anchored to the tapped text; item ids are indexes into SPEEDS.
         */
        private fun onSpeedClicked(view: PlaybackSpeedMenu, listener: OnSpeedChangeListener, v: View) {
            val popup = PopupMenu(view.context, v, Gravity.END)
            // Group 0, with both id and order set to the index, so items appear in SPEEDS order
            // and id 5 maps back to 2.0.
            SPEEDS.forEachIndexed { index, speed -> popup.menu.add(0, index, index, label(speed)) }
            popup.show()
            // Returning true marks the click as handled.
            popup.setOnMenuItemClickListener {
                listener.onSpeedChanged(SPEEDS[it.itemId])
                true
            }
        }
    }
}
