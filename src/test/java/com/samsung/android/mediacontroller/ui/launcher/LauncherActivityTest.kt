package com.samsung.android.mediacontroller.ui.launcher

import android.content.Intent
import android.os.Looper
import com.samsung.android.mediacontroller.ui.selectdevice.SelectDeviceActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class LauncherActivityTest {

    @Test
    fun complicationLaunchWithoutSessionOpensDeviceList() {
        val intent = Intent("com.google.android.wearable.action.MEDIA_CONTROLS_GATEWAY")
            .putExtra("launch_by_complication", true)
        val activity = Robolectric.buildActivity(LauncherActivity::class.java, intent).setup().get()

        ShadowLooper.idleMainLooper(300, java.util.concurrent.TimeUnit.MILLISECONDS)
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()

        val next = shadowOf(activity).nextStartedActivity
        assertEquals(SelectDeviceActivity::class.java.name, next.component?.className)
    }
}
