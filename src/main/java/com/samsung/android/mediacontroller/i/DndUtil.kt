@file:JvmName("DndUtil")

package com.samsung.android.mediacontroller.i

import android.app.NotificationManager

fun NotificationManager.isDnd(): Boolean {
    // Alarms-only and any unknown filter go to the else branch and do not count as DND.
    return when (this.currentInterruptionFilter) {
        NotificationManager.INTERRUPTION_FILTER_NONE -> true
        // In priority mode, DND only counts when media is not let through.
        NotificationManager.INTERRUPTION_FILTER_PRIORITY -> {
            (notificationPolicy.priorityCategories and NotificationManager.Policy.PRIORITY_CATEGORY_MEDIA) == 0
        }
        else -> false
    }
}
