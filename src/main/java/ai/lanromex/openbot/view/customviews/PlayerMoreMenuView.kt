/*
 * Wraps a layout holding one more-options image button and opens a popup menu anchored to it,
 * forwarding the chosen item to a PlayerMoreMenuListener. Every constructor inflates the layout
 * and builds the binding, so setData can only attach the click once construction is done. The
 * popup is rebuilt on each click: download is always offered, picture in picture only on Android N
 * and later.
 */
package ai.lanromex.openbot.view.customviews

import ai.lanromex.openbot.R
import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.PopupMenu
import app.layout.PlayerMoreMenuBinding
import androidx.viewbinding.ViewBindings

class PlayerMoreMenuView : FrameLayout {
    @JvmField
    var binding: PlayerMoreMenuBinding? = null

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
     * Replaces any earlier click listener; if the binding or its button is null nothing is
     * attached and the popup never opens.
     */
    fun setData(playerMoreMenuClickListener: PlayerMoreMenuListener) {
        binding?.button?.setOnClickListener { onMoreButtonClicked(this, playerMoreMenuClickListener, it) }
    }

    /**
     * Inflates with attachToRoot false and then adds the root by hand, so it becomes this
     * FrameLayout's child; a missing ib_more throws a NullPointerException naming the resource,
     * which aborts construction.
     */
    fun inflateLayout(context: Context) {
        val v: View = LayoutInflater.from(context).inflate(R.layout.view_exoplayer_more_menu, this, false)
        addView(v)
        val id = R.id.ib_more
        val button: ImageButton? = ViewBindings.findChildViewById(v, id)
        if (button == null) {
            val resourceName = v.resources.getResourceName(id)
            throw NullPointerException("Missing required view with ID: " + resourceName)
        }
        // The cast requires the layout root to be a FrameLayout.
        binding = PlayerMoreMenuBinding(v as FrameLayout, button)
    }

    interface PlayerMoreMenuListener {
        fun onDownloadClicked()
        fun onPictureInPictureClicked()
    }

    companion object {
        /**
         * Anchors the popup to the clicked view v and aligns it to that view's end edge.
         */
        private fun onMoreButtonClicked(view: PlayerMoreMenuView, playerMoreMenuClickListener: PlayerMoreMenuListener, v: View) {
            val popup = PopupMenu(view.context, v, Gravity.END)

            // item id 0: download, item id 1: picture in picture
            // These item ids must match the ones checked in onMenuItemSelected.
            popup.menu.add(0, 0, 0, view.context.getString(R.string.download))

            // Below API 24 only item 0 exists, so id 1 can never be delivered there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                popup.menu.add(0, 1, 1, view.context.getString(R.string.picture_in_picture))
            }

            popup.show()
            popup.setOnMenuItemClickListener { onMenuItemSelected(playerMoreMenuClickListener, it) }
        }

        /**
         * Returns true for every item, marking the click as handled even for ids other than 0 and
         * 1, which are ignored.
         */
        private fun onMenuItemSelected(playerMoreMenuClickListener: PlayerMoreMenuListener, it: MenuItem): Boolean {
            val itemId = it.itemId

            if (itemId == 0) {
                playerMoreMenuClickListener.onDownloadClicked()
            } else if (itemId == 1) {
                playerMoreMenuClickListener.onPictureInPictureClicked()
            }
            return true
        }
    }
}
