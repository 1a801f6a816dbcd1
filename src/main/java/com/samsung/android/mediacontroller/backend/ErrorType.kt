/*
 * Six named error kinds as plain constants, with no data or behaviour attached.
 */
package com.samsung.android.mediacontroller.backend

enum class ErrorType {
    INVALID,
    SESSION_EXIST,
    NO_SESSION_INFO,
    NO_MEDIA_APPS,
    NOT_CONNECTED,
    NO_TRACK_INFO
}
