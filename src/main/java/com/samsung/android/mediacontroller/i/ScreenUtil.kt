/*
 * Answers screen and accessibility questions from a Context: whether always-on display is enabled,
 * whether any display is dozing, and whether touch exploration is on. ScreenUtil exposes the same
 * checks as plain functions.
 */
package com.samsung.android.mediacontroller.i

import android.content.Context
import android.hardware.display.DisplayManager
import android.provider.Settings
import android.util.Log
import android.view.Display
import android.view.accessibility.AccessibilityManager

fun Context.isAODEnabled(isAvailable29: Boolean): Boolean {
    // The flag only picks the default for an absent setting: absent with true reads as enabled,
    // and absent with false reads as disabled.
    val unsetValue = if (isAvailable29) 1 else 0
    return Settings.Global.getInt(contentResolver, "ambient_enabled", unsetValue) == 1
}

// Every display is checked and logged; the result is true if any of them dozes.
val Context.isDisplayStateDoze: Boolean
get() {
    val dm = getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
    var isDoze = false
    for (display in dm.displays) {
        when (display.state) {
            Display.STATE_OFF -> {
                Log.i("AodUtil", "STATE_OFF")
            }
            Display.STATE_ON -> {
                Log.i("AodUtil", "STATE_ON")
            }
            Display.STATE_DOZE -> {
                Log.i("AodUtil", "STATE_DOZE")
                isDoze = true
            }
            Display.STATE_DOZE_SUSPEND -> {
                Log.i("AodUtil", "STATE_DOZE_SUSPEND")
                isDoze = true
            }
            else -> {
                // Other states, such as STATE_ON_SUSPEND, only log a warning and do not count as
                // doze.
                Log.w("AodUtil", "state : ${display.state}")
            }
        }
    }
    return isDoze
}

val Context.isEnabledTalkBack: Boolean
get() {
    val am = getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager
    // Accessibility being enabled is not enough; touch exploration must also be on.
    return am.isEnabled && am.isTouchExplorationEnabled
}

object ScreenUtil {
    fun isAodEnabled(context: Context, isAvailable29: Boolean) = context.isAODEnabled(isAvailable29)

    fun isDisplayStateDoze(context: Context) = context.isDisplayStateDoze

    fun isEnabledTalkBack(context: Context) = context.isEnabledTalkBack
}
