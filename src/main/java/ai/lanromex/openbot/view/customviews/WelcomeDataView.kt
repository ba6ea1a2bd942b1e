/*
 * Shows a welcome panel with a close icon and a linear container, and passes player commands on to
 * each WelcomeVideoView placed directly in that container. Construction inflates the layout and
 * wires the close icon to hide the whole panel. Each setter loops over the container's direct
 * children, skips anything that is not a WelcomeVideoView and returns at once when the binding is
 * null, so views nested deeper are never reached.
 */
package ai.lanromex.openbot.view.customviews

import ai.lanromex.openbot.R
import ai.lanromex.openbot.model.pojos.internal.botsettings.IPlayerSize
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.viewbinding.ViewBindings
import app.layout.WelcomeDataBinding
import app.view.video.WelcomeVideoView
import com.google.android.exoplayer2.Player

class WelcomeDataView : FrameLayout {
    @JvmField
    var binding: WelcomeDataBinding? = null

    /**
     * Convenience constructor, from code
     */
    constructor(context: Context) : super(context) {
        inflateLayout()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        inflateLayout()
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs,
            defStyleAttr) {
        inflateLayout()
    }

    /**
     * The same Player reference, or null to detach, goes to every video child, so two video
     * children would end up sharing one player.
     */
    fun setPlayer(player: Player?) {
        val container = binding?.container ?: return
        for (i in 0 until container.childCount) {
            val child: View = container.getChildAt(i)
            if (child is WelcomeVideoView) {
                child.setPlayer(player)
            }
        }
    }

    /**
     * Null is passed through unchanged, leaving each child to decide how to read it.
     */
    fun setVolumeMuted(active: Boolean?) {
        val container = binding?.container ?: return
        for (i in 0 until container.childCount) {
            val child: View = container.getChildAt(i)
            if (child is WelcomeVideoView) {
                child.setVolumeMuted(active)
            }
        }
    }

    fun setPlaybackSpeed(speed: Float) {
        val container = binding?.container ?: return
        for (i in 0 until container.childCount) {
            val child: View = container.getChildAt(i)
            if (child is WelcomeVideoView) {
                child.setPlaybackSpeed(speed)
            }
        }
    }

    fun setPlayerPIPMode(isInPipMode: Boolean?) {
        val container = binding?.container ?: return
        for (i in 0 until container.childCount) {
            val child: View = container.getChildAt(i)
            if (child is WelcomeVideoView) {
                child.setPlayerPIPMode(isInPipMode)
            }
        }
    }

    /**
     * Returns the size of the first WelcomeVideoView in child order; later video children are not
     * consulted, and null comes back when the binding is missing or no such child exists.
     */
    fun getPlayerSize(): IPlayerSize? {
        val container = binding?.container ?: return null
        for (i in 0 until container.childCount) {
            val child: View = container.getChildAt(i)
            if (child is WelcomeVideoView) {
                return child.getPlayerSize()
            }
        }
        return null
    }

    /**
     * Both required children are looked up before the binding is built; when both are missing the
     * exception names ivClose, since it is checked first.
     */
    fun inflateLayout() {
        val v: View = LayoutInflater.from(context).inflate(R.layout.view_welcome_data, this, false)
        addView(v)
        val ivClose: ImageView? = ViewBindings.findChildViewById(v, R.id.ivClose)
        val llWelcomeDataContainer: LinearLayout? = ViewBindings.findChildViewById(v, R.id.llWelcomeDataContainer)
        if (ivClose != null && llWelcomeDataContainer != null) {
            // The cast requires the layout root to be a ConstraintLayout.
            binding = WelcomeDataBinding(v as ConstraintLayout, ivClose, llWelcomeDataContainer)
            ivClose.setOnClickListener { onCloseClicked(this, it) }
        } else {
            val missingId = if (ivClose == null) R.id.ivClose else R.id.llWelcomeDataContainer
            val resourceName = v.resources.getResourceName(missingId)
            throw NullPointerException("Missing required view with ID: " + resourceName)
        }
    }

    companion object {
        /**
         * Only sets GONE; nothing is released, so resetting the visibility shows the panel again.
         */
        private fun onCloseClicked(view: WelcomeDataView, v: View) {
            view.visibility = View.GONE
        }
    }
}
