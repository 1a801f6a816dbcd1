/*
 * Receives system broadcasts about the media session and passes them on in three ways, in order.
 * It re-sends the same intent inside the app through LocalBroadcastManager. It builds a
 * WcsMediaControlInfo from the intent extras and gives it to WcsMediaSessionManager. Then it sends
 * that info to the complication controller.
 */
package com.samsung.android.mediacontroller.manager.wcs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.samsung.android.mediacontroller.broadcast.BroadcastSenderManager;
import com.samsung.android.mediacontroller.complication.ComplicationController;

public class SysUiMediaProviderBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("SysUiWcsMediaProviderReceiver", "onReceive " + intent.getAction());
        // Re-sends the intent unchanged to local receivers before any parsing. They get the raw
        // extras, not the parsed info.
        LocalBroadcastManager.getInstance(context)
                .sendBroadcast(intent);
        BroadcastSenderManager broadcaster = new BroadcastSenderManager();
        broadcaster.addTask(ComplicationController.Companion.getInstance());
        // If the intent has no extras, getExtras() returns null, and updateFromBundle leaves the
        // session data and app info null.
        WcsMediaControlInfo info = new WcsMediaControlInfo();
        info.updateFromBundle(intent.getExtras());
        // Runs before sendAll, so the session manager sees the update before the complication
        // controller does.
        WcsMediaSessionManager.getInstance().handleSessionUpdate(info, intent.getExtras());
        broadcaster.sendAll(info);
    }
}
