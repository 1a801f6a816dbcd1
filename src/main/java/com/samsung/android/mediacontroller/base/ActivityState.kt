package com.samsung.android.mediacontroller.base

/**
 * One shared instance for the whole process; both flags start false.
 */
object ActivityState {
    var isResumed = false
    var isAmbientMode = false
}
