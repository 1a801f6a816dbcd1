/*
 * Holds the shared string constants for the wearable data layer: capability names, message paths,
 * message IDs and the coded values placed inside message fields. The sender builds paths from
 * these, and the listener filters incoming paths by the same prefix, so a changed value affects
 * both ends.
 */
package com.samsung.android.mediacontroller.manager.remote.datalayer;

public interface Contracts {

    String MUSIC_CONTROL_CAPABILITY_PATH = "w_media_control";
    /**
     * Evaluates to "/w_media_control/". Outgoing paths append a message ID, as in
     * "/w_media_control/receive_media_app", and DataLayerListenerService drops any message whose
     * path lacks this prefix.
     */
    String MUSIC_CONTROL_MESSAGE_PATH = "/" + MUSIC_CONTROL_CAPABILITY_PATH + "/";

    String CAPABILITY_NAME = "samsung_media_controls";

    String CAPABILITY_NAME_FOR_TEST = "wcs_extension/wcs_extension_for_wearable";
   
    String ALBUM_ART_KEY = "albumArt";

    /**
     * These test paths use hyphens, unlike the underscore in MUSIC_CONTROL_MESSAGE_PATH. They do
     * not start with that prefix, so the listener returns early on messages sent to them.
     */
    String PATH_TEST = "/w-media-controls/check";
    String PATH_ALBUM_ART_TEST = "/w-media-controls/album-art";

    String REQUEST_PATH_REQUEST_MEDIA_SESSION_INFO = "/w-media-controls/request-media-session-info";

    /**
     * w_media_control text
     */
    interface MSG_INFO {
        /**
         * Message IDs are sent as the msgId header field and are also appended to
         * MUSIC_CONTROL_MESSAGE_PATH when a send path is built.
         */
        String MSG_ID_MEDIA_METADATA = "mediametadata";
        String MSG_ID_PLAYBACK_STATE = "playbackstate";
        String MSG_ID_ALBUM_ART = "album_art";
        String MSG_ID_REMOTE_CONTROL = "remote_control";
        String MSG_ID_APP_RESPONSE = "app_response";
        String MSG_ID_VOLUME = "volume";
        String MSG_ID_VOLUME_CONTROL = "control_volume";
        String MSG_ID_MEDIA_APP = "media_app";
        String MSG_ID_BLOCK_LIST = "block_list";
        String MSG_ID_RECEIVE_MEDIA_APP = "receive_media_app";
        String MSG_ID_REQUEST_DATA = "request_data";

        //PlaybackState
        String MSG_PLAYBACK_STATE_PLAYING = "3";
        /**
         * Most values below are decimal strings rather than ints, and several groups reuse the
         * same text, such as "0" and "1". A value therefore only has meaning together with its
         * message ID or field.
         */
        String MSG_PLAYBACK_STATE_PAUSE = "2";

        //remote_control
        String MSG_REASON_HAVE_ERROR = "1";
        String MSG_REASON_NONE = "0";
        String MSG_REASON_RETRY = "10";
        String MSG_RESULT_FAIL = "1";
        String MSG_RESULT_SUCCESS = "0";

        //Message type
        String MSG_TYPE_GET = "0";
        String MSG_TYPE_SET = "1";
        String MSG_TYPE_EXCHANGE = "2";
        String MSG_TYPE_RESPONSE = "3";
        String MSG_TYPE_NOTI = "4";

        //Volume
        String MSG_VOLUME_COMMAND_SET_VALUE = "0";
        String MSG_VOLUME_COMMAND_DOWN = "1";
        String MSG_VOLUME_COMMAND_UP = "2";
        String MSG_VOLUME_COMMAND_MUTE = "3";
        String MSG_VOLUME_COMMAND_UNMUTE = "4";

        //Watch State
        String MSG_WATCH_STATE_ON = "on";
        String MSG_WATCH_STATE_AOD = "aod";
        String MSG_WATCH_STATE_OFF = "off";

        //True False
        String MSG_TRUE = "1";
        String MSG_FALSE = "0";
    }

    /**
     * Media information
     */
    interface MEDIA_INFO {

        String KEY_TITLE = "title";
        String KEY_ARTIST = "artist";
        String KEY_ALBUM = "album";
        String KEY_PLAYING_STATE = "playing_state";
    }
}
