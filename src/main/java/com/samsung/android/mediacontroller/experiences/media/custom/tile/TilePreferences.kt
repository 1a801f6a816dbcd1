/*
 * Persists tile playback position, duration and last position-update time in a named
 * shared-preferences file through `BasePreference`.
 */
package com.samsung.android.mediacontroller.experiences.media.custom.tile

import android.content.Context
import android.content.SharedPreferences
import com.samsung.android.mediacontroller.common.BasePreference

object TilePreferences : BasePreference() {

    private const val KEY_POSITION = "KEY_TILE_POSITION"
    private const val KEY_DURATION = "KEY_TILE_DURATION"
    private const val KEY_LAST_UPDATE_POSITION_TIME =
        "KEY_TILE_LAST_UPDATE_POSITION_TIME"

    /**
     * Runs once, on the object's first access, before any getter reaches `getPreference`.
     */
    init {
        initialize("MediaControlTilePreferences")
    }

    /**
     * The `context` argument is not used. The result is -1 when no position has been saved.
     */
    fun getPosition(context: Context?): Long {
        return getPreference().getLong(KEY_POSITION, -1)
    }

    fun getDuration(context: Context?): Long {
        return getPreference().getLong(KEY_DURATION, -1)
    }

    /**
     * All three values go into one editor, so they are stored together. `apply` writes them to
     * disk asynchronously.
     */
    fun savePlaybackState(position: Long, duration: Long, lastPositionUpdateTime: Long) {
        val editor: SharedPreferences.Editor = getPreference().edit()
        editor.putLong(KEY_POSITION, position)
            .putLong(KEY_DURATION, duration)
            .putLong(KEY_LAST_UPDATE_POSITION_TIME, lastPositionUpdateTime)
        editor.apply()
    }
}
