/*
 * Holds an integer width and height, compared by value as a data class.
 */
package ai.lanromex.openbot.model.pojos.internal.botsettings

data class IPlayerSize(
    val width: Int,
    val height: Int,
)
