/*
 * Receives Wearable data layer callbacks and handles only messages whose path begins with
 * MUSIC_CONTROL_MESSAGE_PATH. Each such message is decoded from UTF-8 JSON into a
 * ReceivedMessageHeader and passed to the updater taken from RemoteBackendProvider at creation.
 * The remaining callbacks only log. onCreate and onDestroy register and release the service with
 * MediaControlApp under the same key.
 */
package com.samsung.android.mediacontroller.manager.remote.datalayer;

import android.util.Log;

import com.google.android.gms.wearable.CapabilityInfo;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.WearableListenerService;
import com.google.gson.Gson;
import com.samsung.android.mediacontroller.MediaControlApp;
import com.samsung.android.mediacontroller.manager.remote.datalayer.model.ReceivedMessageHeader;
import com.samsung.android.mediacontroller.manager.remote.RemoteBackendProvider;

import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Listens to data layer events and messages from connected nodes.
 */
public class DataLayerListenerService extends WearableListenerService {
  private static final String TAG = "DataLayerService";

  private IDataLayerMessageUpdater dataLayerUpdater = null;

  @Override
  public void onCreate() {
      super.onCreate();
      Log.v(TAG, "onCreate: ");

      // The key is TAG plus this instance's hashCode, for example "DataLayerService12345".
      // onDestroy passes the identical string, so each create is paired with its destroy.
      MediaControlApp.onContextCreated(TAG + hashCode());
      // The updater is fetched once here. If the provider returns null, later messages are still
      // parsed but then dropped.
      this.dataLayerUpdater = RemoteBackendProvider.getInstance().getDataLayerUpdater();
  }

  @Override
  public void onDataChanged(DataEventBuffer dataEvents) {
    Log.v(TAG, "onDataChanged: " + dataEvents);

  }

  @Override
  public void onMessageReceived(MessageEvent messageEvent) {
    Log.v(TAG, "onMessageReceived: " + messageEvent);   
    // Paths outside the prefix, including the hyphenated test paths in Contracts, return before
    // any decoding.
    if (!messageEvent.getPath().startsWith(Contracts.MUSIC_CONTROL_MESSAGE_PATH)) {
        return;
    }

    try {
        
        String msg = new String(messageEvent.getData(), StandardCharsets.UTF_8);
        Log.i(TAG, "MSG : " + msg);
        
        Gson gson = new Gson();
        // Gson maps JSON fields onto ReceivedMessageHeader. Malformed JSON throws, and the
        // exception is caught below rather than leaving the callback.
        ReceivedMessageHeader msgObj = gson.fromJson(msg, ReceivedMessageHeader.class);

        if(dataLayerUpdater != null) {
            dataLayerUpdater.updateReceivedData(msgObj);
        }
    } catch (Exception ex) {
        ex.printStackTrace();
    }
      
  }

  @Override
  public void onCapabilityChanged(CapabilityInfo capabilityInfo) {
    Log.i(TAG, "onCapabilityChanged : " + capabilityInfo);
    capabilityInfo.getNodes().forEach(node -> Log.i(TAG, "onCapabilityChanged nodes : " + node.getDisplayName() + "isConnected : " + node.isNearby()));
  }

  
  @Override
  public void onPeerConnected(Node peer) {
    Log.i(TAG, "onPeerConnected :" + peer.getDisplayName());
  }

  @Override
  public void onPeerDisconnected(Node peer) {
    Log.i(TAG, "onPeerDisconnected : " + peer.getDisplayName());
  }

  @Override
  public void onConnectedNodes(List<Node> connectedNodes) {
    Log.i(TAG, "onConnectedNodes, count : "+connectedNodes.size());
    connectedNodes.forEach(node -> Log.d(TAG, "onConnectedNodes : " + node.getDisplayName() + "isConnected : " + node.isNearby()));
  }

  @Override
  public void onDestroy() {
      super.onDestroy();
      Log.v(TAG, "onDestroy: ");
      MediaControlApp.onContextDestroyed(TAG + hashCode());
  }
}
