/*
 * Holds a mutable snapshot of tile media state and gives it value equality. `equals`, `hashCode`
 * and `toString` each cover all fifteen fields.
 */
package com.samsung.android.mediacontroller.experiences.media.custom.tile

import android.graphics.Bitmap
import com.samsung.android.mediacontroller.backend.ErrorType
import java.util.Objects

class MediaControlTileInfo {
    var appName: String = ""
    var title: String = ""
    var artist: String = ""
    var packageName: String = ""
    var isWatch: Boolean = false
    var isPlaying: Boolean = false
    var isSupportPrev: Boolean = false
    var isSupportNext: Boolean = false
    var isMute: Boolean = false
    /**
     * Stores the enum's ordinal rather than the enum, so reordering `ErrorType` constants changes
     * what stored values mean.
     */
    var mediaStatus: Int = ErrorType.SESSION_EXIST.ordinal
    var position: Long = -1
    var duration: Long = -1
    /**
     * Set at construction in milliseconds, so two otherwise identical instances made in different
     * milliseconds are not equal.
     */
    var lastPositionUpdateTime: Long = System.currentTimeMillis()
    var icon: Bitmap? = null
    var albumArt: Bitmap? = null

    override fun equals(o: Any?): Boolean {
        if (this === o) return true
        if (o == null || javaClass != o.javaClass) return false
        val that = o as MediaControlTileInfo
        // Bitmaps are compared with `==`, which for `Bitmap` is object identity, so a new `Bitmap`
        // with the same pixels counts as a difference.
        return isWatch == that.isWatch && isPlaying == that.isPlaying && isSupportPrev == that.isSupportPrev && isSupportNext == that.isSupportNext && isMute == that.isMute && mediaStatus == that.mediaStatus && position == that.position && duration == that.duration && lastPositionUpdateTime == that.lastPositionUpdateTime && packageName == that.packageName && appName == that.appName && title == that.title && artist == that.artist && icon == that.icon && albumArt == that.albumArt
    }

    /**
     * Uses the same fields as `equals`, so equal instances hash alike. A new field must be added
     * to both methods.
     */
    override fun hashCode(): Int {
        return Objects.hash(
            isWatch,
            packageName,
            appName,
            title,
            artist,
            isPlaying,
            isSupportPrev,
            isSupportNext,
            isMute,
            mediaStatus,
            position,
            duration,
            lastPositionUpdateTime,
            icon,
            albumArt
        )
    }

    override fun toString(): String {
        return "MediaControlTileInfo{" +
                "isWatch=" + isWatch +
                ", isPlaying=" + isPlaying +
                ", isSupportPrev=" + isSupportPrev +
                ", isSupportNext=" + isSupportNext +
                ", title='" + title + '\'' +
                ", artist='" + artist + '\'' +
                ", isMute=" + isMute +
                ", mediaStatus=" + mediaStatus +
                ", position=" + position +
                ", duration=" + duration +
                ", lastPositionUpdateTime=" + lastPositionUpdateTime +
                ", packageName='" + packageName + '\'' +
                ", appName='" + appName + '\'' +
                ", icon=" + icon +
                ", albumArt=" + albumArt +
                '}'
    }
}
