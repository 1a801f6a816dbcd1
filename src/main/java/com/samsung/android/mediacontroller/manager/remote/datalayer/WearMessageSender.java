/*
 * Sends JSON or raw messages over the Wearable MessageClient to nodes found by GetDataNodesTask.
 * The path-less and path-plus-text overloads first look up every connected node through
 * AsyncTaskRunner. They then call the per-node byte-array overload, which starts one thread per
 * message. The local node ID is cached in nodeId once getMyNodeIdAsync succeeds and is stamped
 * into outgoing app-ID headers.
 */
package com.samsung.android.mediacontroller.manager.remote.datalayer;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;
import com.google.gson.Gson;
import com.samsung.android.mediacontroller.MediaControlApp;
import com.samsung.android.mediacontroller.common.AsyncTaskRunner;
import com.samsung.android.mediacontroller.common.CompleteCallback;
import com.samsung.android.mediacontroller.manager.remote.datalayer.model.SendMessageData;
import com.samsung.android.mediacontroller.manager.remote.datalayer.model.SendMessageHeader;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicReference;

public class WearMessageSender { 
    private static final String TAG = "MessageClientSender";
    private Context context;
    private AsyncTaskRunner asyncTaskRunner;
    /**
     * Starts as "" and is set only by getMyNodeIdAsync. sendTargetAppId uses the empty value to
     * decide whether to look the ID up first.
     */
    private String nodeId;

    public WearMessageSender(Context context) {
        this.asyncTaskRunner = new AsyncTaskRunner();
        this.nodeId = "";
        this.context = context;
    }

    /**
     * Blocks the caller by joining a helper thread that awaits the local node. The AtomicReference
     * carries the ID out of the lambda and stays "" if the await fails.
     */
    private String getMyNodeIdFromNodeClient() {
        AtomicReference<String> nodeId= new AtomicReference<>("");
        Log.d(TAG, "getMyNodeIdFromNodeClient");

        Thread getNodeThread = new Thread(() -> {
            Task<Node> nodeTask = Wearable.getNodeClient(MediaControlApp.instance).getLocalNode();

            Node node = null;
   
            try {
                Log.d(TAG, "get node task");
                node = Tasks.await(nodeTask);
                Log.d(TAG, "get node task : " + node.getId() + " ,display : "+node.getDisplayName());
                nodeId.set(node.getId());
            } catch (ExecutionException exception) {
                Log.e(TAG, "Task failed: " + exception);
            } catch (InterruptedException exception) {
                Log.e(TAG, "Interrupt occurred: " + exception);
            }
        });

        getNodeThread.start();

        Log.d(TAG, "getMyNodeIdFromNodeClient - waiting");

        try {
            getNodeThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        Log.d(TAG, "get My Node Id : " + nodeId);
        
        return nodeId.get();
  }

    /**
     * Builds a NOTI-type receive_media_app header carrying the app ID and the given device ID,
     * then serialises it with Gson. It is sent on "/w_media_control/receive_media_app" to every
     * connected node.
     */
    private void sendReceivedMediaAppId(String appId, String nodeId) {     
        SendMessageHeader header = new SendMessageHeader();
        
        final SendMessageData data = new SendMessageData();

        data.setAppId(appId);

        header.setMsgId(Contracts.MSG_INFO.MSG_ID_RECEIVE_MEDIA_APP);
        header.setMsgType(Contracts.MSG_INFO.MSG_TYPE_NOTI);
        header.setDeviceId(nodeId);
        header.setData(data);

        final String jsonMsg = new Gson().toJson(header);
        String path = Contracts.MUSIC_CONTROL_MESSAGE_PATH+header.getMsgId();

        sendMessage(path, jsonMsg);
    }

    public String getMyNodeId() {
        return this.nodeId;
    }

    /**
     * On success the ID is cached before the callback runs, so later getMyNodeId calls return it.
     * When GetMyNodeTask yields null, neither step happens and the callback is never invoked.
     */
    public void getMyNodeIdAsync(CompleteCallback<String> completeCallback) {
        asyncTaskRunner.executeAsync(new GetMyNodeTask(), node->{
            if(node != null) {
                Log.d(TAG, "MyNodeId : " + node.getId());
                this.nodeId = node.getId();
                if (completeCallback != null) {
                    completeCallback.onComplete(this.nodeId);
                }
            }
        });
    }

    /**
     * Uses the message string as the path and sends an empty payload; the three-argument overload
     * takes the node ID first.
     */
    public void sendMessage(String message) {
        asyncTaskRunner.executeAsync(new GetDataNodesTask(),
            (nodes) -> {
               for (Node node : nodes) {
                    sendMessage(node.getId(), message, new byte[0]);
                }
            });
    }

    public void sendTargetAppId(String appId) {

        if (TextUtils.isEmpty(appId)) {
            Log.e(TAG, "sendTargetAppId must set");
            return;
        }

        String nodeId = getMyNodeId();
        // With no cached ID, the send waits for the async lookup. If the lookup fails, the app ID
        // is never sent.
        if (nodeId.isEmpty()) {
            getMyNodeIdAsync(myNodeId->{
                sendReceivedMediaAppId(appId, myNodeId);
            });
        } else {
            sendReceivedMediaAppId(appId, nodeId);
        }
    }

    public void sendMessage(String path, String message) {
      asyncTaskRunner.executeAsync(new GetDataNodesTask(),
        (nodes) -> {
            for (Node node : nodes) {
                sendMessage(node.getId(), path, message.getBytes(StandardCharsets.UTF_8));
            }
        });
    }

    
    /**
      Sends the data to the given node on a background thread.
     */
    public void sendMessage(String nodeId, String path, byte[] data) {
         // Starts a new thread per call. The listeners below log cancellation and failure, while
         // Tasks.await reports the same failure as an ExecutionException in the catch.
         new Thread(() -> {
            Task sendTask = Wearable.getMessageClient(context).sendMessage(nodeId, path, data);

            Log.d(TAG, "Send message [" + nodeId + "]: " + path);

            try {
                sendTask.addOnCanceledListener(() -> {
                    Log.w(TAG, "Canceled - Send message [" + nodeId + "]: " + path );
                });

                sendTask.addOnFailureListener((e) -> {
                    Log.w(TAG, "Failed - Send message [" + nodeId + "]: " + path ) ;
                    e.printStackTrace();
                });
                
                // MessageClient's send task resolves to an Integer request ID, hence the cast.
                Integer requestId = (Integer) Tasks.await(sendTask);
                Log.d(TAG, "Message sent: " + requestId + " [" + nodeId + "]: " + path);

            } catch (ExecutionException exception) {
                Log.e(TAG, "Task failed: " + exception + " [" + nodeId + "]: " + path);

            } catch (InterruptedException exception) {
                Log.e(TAG, "Interrupt occurred: " + exception + " [" + nodeId + "]: " + path);
            }
        }).start();
    }

}
