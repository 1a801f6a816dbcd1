/*
 * Mutable holder of one enabled flag that starts false; its setter only stores the value.
 */
package com.samsung.android.mediacontroller.backend

class Toggle {

    var isEnabled = false
        set(enabled) {
            field = enabled
        }
}
