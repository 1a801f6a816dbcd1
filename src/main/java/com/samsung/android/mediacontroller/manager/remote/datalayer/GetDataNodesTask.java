/*
 * Performs a blocking lookup of Wearable nodes, meant for a background thread. With no capability
 * name set it takes all connected nodes; otherwise it takes the reachable nodes that advertise
 * that capability. In both cases an optional node ID narrows the result to matching nodes. A
 * failed or interrupted await leaves the list empty instead of throwing. An empty result also
 * starts a logging pass over every reachable capability, and the setters return this so a task can
 * be configured in a chain before call().
 */
package com.samsung.android.mediacontroller.manager.remote.datalayer;

import android.text.TextUtils;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.gms.wearable.CapabilityClient;
import com.google.android.gms.wearable.CapabilityInfo;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;
import com.samsung.android.mediacontroller.MediaControlApp;
import com.samsung.android.mediacontroller.logging.Logger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

public class GetDataNodesTask implements Callable<ArrayList<Node>> {

    private final Logger logger = new Logger("getDataNodesTask");

    /**
     * Both fields are treated as unset when null or "", because call() checks them with
     * TextUtils.isEmpty.
     */
    String capabilityName = null;
    String nodeId = null;

    public GetDataNodesTask() {
    }

    //For debugging
    private void getAllCapabilityName() {
        
        logger.info("getAllCapabilityName start --------------------------------");

        // The success listener runs asynchronously, so its entries may be logged after the "end"
        // line below and after call() has returned.
        Wearable.getCapabilityClient(MediaControlApp.instance).getAllCapabilities(CapabilityClient.FILTER_REACHABLE).addOnSuccessListener(capabilities->{
            for (Map.Entry<String, CapabilityInfo> entry : capabilities.entrySet()) {
                logger.info(entry.getKey() +" : "+entry.getValue().getName()+" : "+entry.getValue().getNodes().toString());
            }
        });

        logger.info("getAllCapabilityName end --------------------------------");
      
	}

    public GetDataNodesTask setCapabilityName(String capabilityName) {
        this.capabilityName = capabilityName;
        return this;
    }

    public GetDataNodesTask setNodeId(String nodeId) {
        this.nodeId = nodeId;
        return this;
    }

    /**
     * Sets only nodeId. capabilityName stays null, so call() searches all connected nodes unless
     * setCapabilityName is also called.
     */
    public GetDataNodesTask(String nodeId) {
        this.nodeId = nodeId;
    }

    @Override
    public ArrayList<Node> call() {
        ArrayList<Node> dataNodes = new ArrayList<>();
        Task<CapabilityInfo> capabilityTask;

        if(TextUtils.isEmpty(capabilityName)) {
            logger.verbose("start find all connected nodes");
            Task<List<Node>> nodeTask = Wearable.getNodeClient(MediaControlApp.instance).getConnectedNodes();  

            try {
                List<Node> res;  
                res = Tasks.await(nodeTask);
                // For example, nodeId "abc" with connected nodes "abc" and "xyz" yields a list
                // holding only the "abc" node. An ID that matches no node yields an empty list.
                if (TextUtils.isEmpty(nodeId)) {
                    dataNodes.addAll(res);
                } else {
                    for (Node node : res) {
                        if (nodeId.equals(node.getId())) {
                            dataNodes.add(node);
                        }
                    }
                }
            } catch (ExecutionException exception) {
                logger.error("Task failed: " + exception);
            } catch (InterruptedException exception) {
                logger.error("Interrupt occurred: " + exception);
            }  
        } else {
            logger.verbose("start find capability nodes " + capabilityName);
            capabilityTask = Wearable.getCapabilityClient(MediaControlApp.instance).getCapability(this.capabilityName, CapabilityClient.FILTER_REACHABLE);
          
            try {
                //Block on a task and get the result synchronously (because this is on a background
                // thread).
                CapabilityInfo res;
                res = Tasks.await(capabilityTask);
                // Copying into a HashSet collapses duplicate nodes before filtering. A null
                // CapabilityInfo leaves the set empty, and so the result is empty too.
                Set<Node> connectedNodes = new HashSet<Node>();
              
                if (res != null) {
                    connectedNodes.addAll(res.getNodes());
                }
            
                if (TextUtils.isEmpty(nodeId)) {
                    dataNodes.addAll(connectedNodes);
                } else {
                    for (Node node : connectedNodes) {
                      if (nodeId.equals(node.getId())) {
                        dataNodes.add(node);
                      }
                    }
                }
            } catch (ExecutionException exception) {
                logger.error("Task failed: " + exception);
            } catch (InterruptedException exception) {
                logger.error("Interrupt occurred: " + exception);
            }
        }

        // This runs both for a genuine no-match and after a failed await.
        if (dataNodes.isEmpty()) {
            getAllCapabilityName();
        }

        return dataNodes;
  }
}
