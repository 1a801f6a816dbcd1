/*
 * Strings and a content URI for a media content provider. METHOD_ strings name the operations, and
 * KEY_ strings name the fields of the data exchanged. BROADCAST_ACTION is a separate action string
 * whose name ties it to active-session changes, and the two TYPE_ codes are distinct ints.
 * Everything is a constant, so both sides of the exchange must use these exact values.
 */
package com.samsung.android.mediacontroller.common;

import android.net.Uri;

public interface SysUiWcsMediaConstants {
    String BROADCAST_ACTION = "com.samsung.android.media.wcs.ACTIVE_MEDIA_SESSION_CHANGED";
    /**
     * Parsed once when the interface is initialized and shared by every user of it.
     */
    Uri CONTENT_URI = Uri.parse("content://com.samsung.android.media.control.provider/wcs");

    /**
     * Method names are plain strings, so a misspelled literal used in place of a constant would
     * silently name a different operation.
     */
    String METHOD_GET_ACTIVE_MEDIA_SESSION = "get_wcs_media_session";
    String METHOD_SUBSCRIBE_ACTIVE_MEDIA_SESSION = "subscribe_wcs_media_session";
    String METHOD_UNSUBSCRIBE_ACTIVE_MEDIA_SESSION = "unsubscribe_wcs_media_session";

    String METHOD_GET_BITMAP_FROM_TOKEN = "get_bitmap_from_token";

    String METHOD_CONTROL_NEXT = "next";
    String METHOD_CONTROL_PREV = "prev";
    String METHOD_CONTROL_PLAY = "play";
    String METHOD_CONTROL_PAUSE = "pause";
    String METHOD_CONTROL_VOLUME_UP = "volume_up";
    String METHOD_CONTROL_VOLUME_DOWN = "volume_down";
    String METHOD_CONTROL_CUSTOM_ACTION = "custom_action";

    /**
     * Neither code is 0, so a default of 0 matches neither type.
     */
    int TYPE_SESSION_CHANGED = 1;
    int TYPE_ALL_SESSION_REMOVED = 2;

    String KEY_TYPE = "type";
    String KEY_PACKAGE_NAME = "packageName";
    String KEY_ARTIST = "artist";
    String KEY_TITLE = "title";
    String KEY_LOCAL_SESSION = "localSession";

    /**
     * Album art and app icon travel as tokens rather than images; METHOD_GET_BITMAP_FROM_TOKEN is
     * the only method named for tokens.
     */
    String KEY_ALBUM_ART_TOKEN = "albumArtToken";
    String KEY_APP_ICON_TOKEN = "appIconToken";

    /**
     * The stored key string is tapIntent, so use the constant rather than retyping the literal.
     */
    String KEY_TAB_INTENT = "tapIntent";

    String KEY_PLAYING_STATE = "playingState";
    String KEY_VOLUME = "volume";
    String KEY_DURATION = "duration";
    String KEY_POSITION = "position";
    String KEY_LAST_POSITION_TIME = "lastPositionUpdateTime";
    String KEY_PLAYBACK_SPEED = "playbackSpeed";

    String KEY_SUPPORT_NEXT = "supportsNext";
    String KEY_SUPPORT_PREV = "supportsPrevious";

    /**
     * Each custom action entry uses the three KEY_CUSTOM_ACTIONS_ fields below, with its icon
     * carried as a token like the album art.
     */
    String KEY_CUSTOM_ACTIONS = "customActions";
    String KEY_CUSTOM_ACTIONS_NAME = "customActionName";
    String KEY_CUSTOM_ACTIONS_ACTION = "customActionAction";
    String KEY_CUSTOM_ACTIONS_ICON_TOKEN = "customActionToken";

    String KEY_APP_NAME = "appName";

    String KEY_RESERVE_SPACE_PREV = "reserveSpaceForPrevious";
    String KEY_RESERVE_SPACE_NEXT = "reserveSpaceForNext";
    String KEY_BITMAP_ARRAY = "bitmapArray";
}
