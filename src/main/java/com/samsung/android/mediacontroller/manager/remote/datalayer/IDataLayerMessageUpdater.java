/*
 * Callback through which DataLayerListenerService hands each parsed incoming message header
 * onward.
 */
package com.samsung.android.mediacontroller.manager.remote.datalayer;

import com.samsung.android.mediacontroller.manager.remote.datalayer.model.ReceivedMessageHeader;

public interface IDataLayerMessageUpdater {
    public void updateReceivedData(ReceivedMessageHeader headerMsg);
}
