/*
 * Builds a Logger tagged "VolumeControlAgent"; the shared instance serves as a lazy initializer.
 */
package com.samsung.android.mediacontroller.ui.volume

import com.samsung.android.mediacontroller.logging.Logger

internal class LoggerFactory : () -> Logger {
    override fun invoke(): Logger {
        return Logger("VolumeControlAgent")
    }

    companion object {
        val instance = LoggerFactory()
    }
}
