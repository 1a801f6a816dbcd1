/*
 * Thin wrapper over android.util.Log that writes every level under one fixed tag and turns a null
 * message into an empty string.
 */
package com.samsung.android.mediacontroller.logging

import android.util.Log

class Logger constructor(val tag: String) {

    fun debug(msg: String?) {
        Log.d(tag, msg ?: "")
    }

    fun error(msg: String?) {
        Log.e(tag, msg ?: "")
    }

    fun info(msg: String?) {
        Log.i(tag, msg ?: "")
    }

    fun verbose(msg: String?) {
        Log.v(tag, msg ?: "")
    }

    fun warn(msg: String?) {
        Log.w(tag, msg ?: "")
    }
}
