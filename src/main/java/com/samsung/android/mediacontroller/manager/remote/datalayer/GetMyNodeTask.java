/*
 * Awaits the local Wearable node on the calling thread, so call() belongs on a background thread.
 * Failures are logged rather than thrown.
 */
package com.samsung.android.mediacontroller.manager.remote.datalayer;

import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;
import com.samsung.android.mediacontroller.MediaControlApp;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

/**
 * Task to retrieve local node.
 */
public class GetMyNodeTask implements Callable<Node> {
    private static final String TAG = "GetMyNodeTask";
  

  @Override
  public Node call() {
      Task<Node> nodeTask = Wearable.getNodeClient(MediaControlApp.instance).getLocalNode();
    
      Node res = null;

      try {
        Log.d(TAG, "async wait");
        res = Tasks.await(nodeTask);
        Log.d(TAG, "done");
      } catch (ExecutionException exception) {
        Log.e(TAG, "Task failed: " + exception);
      } catch (InterruptedException exception) {
        Log.e(TAG, "Interrupt occurred: " + exception);
      }

      // Returns null when the await fails or is interrupted. WearMessageSender.getMyNodeIdAsync
      // then skips its callback.
      return res;
  }
}
