/*
 * Supplies a new Handler on the context's main looper each time it is invoked.
 */
package com.samsung.android.mediacontroller.ui.volume

import android.content.Context
import android.os.Handler

internal class HandlerFactory(private val context: Context) : () -> Handler {
    override fun invoke(): Handler {
        return Handler(context.mainLooper)
    }
}
