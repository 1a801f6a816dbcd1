// Stand-in for the Play services process behind the Wear data layer: an in-process network of nodes.
// The local node is the watch (this app); peer nodes are registered by stand-in devices (e.g.
// standin.phone.StandInPhone) with a Receiver and the capabilities they advertise. Every client
// Task completes on the network's own thread. A message to a peer runs that peer's Receiver on the
// network thread; a message to the local node goes to the app's WearableListenerService declared
// for action com.google.android.gms.wearable.MESSAGE_RECEIVED with a matching wear:// data filter,
// created once and called on a delivery HandlerThread. Capability listeners hear, on the main
// thread, when the reachable node set of their capability changes. Tests call reset() between runs.
package com.google.android.gms.wearable;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public final class DataLayerNetwork {
    private static final String TAG = "DataLayerNetwork";
    private static final String ACTION_MESSAGE_RECEIVED = "com.google.android.gms.wearable.MESSAGE_RECEIVED";
    /** Status code of a send to a node that is not connected. */
    public static final int TARGET_NODE_NOT_CONNECTED = 4000;

    /**
     * The local node id is fixed here, where the library reports the device's own node id.
     */
    public static final String DEFAULT_LOCAL_ID = "5f3a1c2e";
    public static final String DEFAULT_LOCAL_NAME = "Watch";

    /** A peer device's message handler; runs on the network thread and must not block on Tasks. */
    public interface Receiver {
        void onMessageReceived(MessageEvent event);
    }

    private static final class Peer {
        final NodeImpl node;
        final Receiver receiver;
        final Set<String> capabilities;
        boolean reachable = true;

        Peer(NodeImpl node, Receiver receiver, Set<String> capabilities) {
            this.node = node;
            this.receiver = receiver;
            this.capabilities = capabilities;
        }
    }

    private static final class ListenerEntry {
        final CapabilityClient.OnCapabilityChangedListener listener;
        final String capability;

        ListenerEntry(CapabilityClient.OnCapabilityChangedListener listener, String capability) {
            this.listener = listener;
            this.capability = capability;
        }
    }

    private static final Object lock = new Object();
    private static NodeImpl local = new NodeImpl(DEFAULT_LOCAL_ID, DEFAULT_LOCAL_NAME);
    private static final Map<String, Peer> peers = new LinkedHashMap<>();
    private static final List<ListenerEntry> listeners = new ArrayList<>();
    private static final Map<String, WearableListenerService> services = new HashMap<>();
    private static Context appContext;
    private static final Set<Context> replacedContexts = new HashSet<>();
    /** Bumped by reset(); deliveries queued before a reset are dropped. */
    private static int generation;
    private static Handler deliveryHandler;
    private static final AtomicInteger requestIds = new AtomicInteger();
    private static final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "wear-data-layer");
        t.setDaemon(true);
        return t;
    });

    private DataLayerNetwork() {
    }

    // ---- set-up, for stand-in devices and tests ----

    /** Forgets all peers, listeners, created services and the app context; restores the local node. */
    public static void reset() {
        synchronized (lock) {
            generation++;
            local = new NodeImpl(DEFAULT_LOCAL_ID, DEFAULT_LOCAL_NAME);
            peers.clear();
            listeners.clear();
            services.clear();
            if (appContext != null) {
                replacedContexts.add(appContext);
            }
            appContext = null;
        }
    }

    public static String getLocalNodeId() {
        synchronized (lock) {
            return local.getId();
        }
    }

    /**
     * The app whose manifest services receive the local node's messages. An Application once
     * replaced (by a later test's, or by reset()) is not taken back, so clients that a process-wide
     * singleton still makes from it do not turn delivery away from the current one.
     */
    public static void attachContext(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        synchronized (lock) {
            if (appContext != app && !replacedContexts.contains(app)) {
                if (appContext != null) {
                    replacedContexts.add(appContext);
                }
                appContext = app;
                services.clear();
            }
        }
    }

    /** Adds (or replaces) a reachable peer node advertising the given capabilities. */
    public static void addPeer(String id, String displayName, Receiver receiver, String... capabilities) {
        Peer peer = new Peer(new NodeImpl(id, displayName), receiver,
                new HashSet<>(Arrays.asList(capabilities)));
        changeTopology(() -> peers.put(id, peer));
    }

    public static void removePeer(String id) {
        changeTopology(() -> peers.remove(id));
    }

    /** An unreachable peer stays known (FILTER_ALL) but is not connected: sends to or from it fail. */
    public static void setReachable(String id, boolean reachable) {
        changeTopology(() -> {
            Peer peer = peers.get(id);
            if (peer != null) {
                peer.reachable = reachable;
            }
        });
    }

    /**
     * Sends from one node to another. Fails with ApiException(TARGET_NODE_NOT_CONNECTED) unless both
     * are connected (the local node or a reachable peer) and differ.
     */
    public static Task<Integer> sendMessage(String sourceId, String targetId, String path, byte[] data) {
        byte[] payload = data == null ? new byte[0] : data.clone();
        return run(() -> {
            Receiver receiver = null;
            boolean toLocal;
            synchronized (lock) {
                if (Objects.equals(sourceId, targetId) || !isConnected(sourceId) || !isConnected(targetId)) {
                    throw new ApiException(new Status(TARGET_NODE_NOT_CONNECTED, "Target node not connected: " + targetId));
                }
                toLocal = local.getId().equals(targetId);
                if (!toLocal) {
                    receiver = peers.get(targetId).receiver;
                }
            }
            int requestId = requestIds.incrementAndGet();
            MessageEventImpl event = new MessageEventImpl(requestId, sourceId, path, payload);
            if (toLocal) {
                deliverToApp(event);
            } else {
                try {
                    receiver.onMessageReceived(event);
                } catch (RuntimeException e) {
                    Log.e(TAG, "peer " + targetId + " failed on " + event, e);
                }
            }
            return requestId;
        });
    }

    // ---- client side ----

    static <T> Task<T> run(Callable<T> work) {
        TaskCompletionSource<T> source = new TaskCompletionSource<>();
        executor.execute(() -> {
            try {
                source.setResult(work.call());
            } catch (Exception e) {
                source.setException(e);
            }
        });
        return source.getTask();
    }

    static Task<Node> localNode() {
        return run(() -> {
            synchronized (lock) {
                return local;
            }
        });
    }

    static Task<List<Node>> connectedNodes() {
        return run(() -> {
            synchronized (lock) {
                List<Node> nodes = new ArrayList<>();
                for (Peer peer : peers.values()) {
                    if (peer.reachable) {
                        nodes.add(peer.node);
                    }
                }
                return nodes;
            }
        });
    }

    static Task<CapabilityInfo> capability(String name, boolean reachableOnly) {
        return run(() -> {
            synchronized (lock) {
                return new CapabilityInfoImpl(name, nodesWith(name, reachableOnly));
            }
        });
    }

    static Task<Map<String, CapabilityInfo>> allCapabilities(boolean reachableOnly) {
        return run(() -> {
            synchronized (lock) {
                Map<String, CapabilityInfo> all = new HashMap<>();
                for (Peer peer : peers.values()) {
                    for (String name : peer.capabilities) {
                        Set<Node> nodes = nodesWith(name, reachableOnly);
                        if (!nodes.isEmpty()) {
                            all.put(name, new CapabilityInfoImpl(name, nodes));
                        }
                    }
                }
                return all;
            }
        });
    }

    static Task<Void> addListener(CapabilityClient.OnCapabilityChangedListener listener, String capability) {
        return run(() -> {
            synchronized (lock) {
                listeners.add(new ListenerEntry(listener, capability));
            }
            return null;
        });
    }

    static Task<Boolean> removeListener(CapabilityClient.OnCapabilityChangedListener listener) {
        return run(() -> {
            synchronized (lock) {
                return listeners.removeIf(entry -> entry.listener == listener);
            }
        });
    }

    // ---- internals ----

    private static boolean isConnected(String id) {
        if (id == null) {
            return false;
        }
        if (local.getId().equals(id)) {
            return true;
        }
        Peer peer = peers.get(id);
        return peer != null && peer.reachable;
    }

    private static Set<Node> nodesWith(String capability, boolean reachableOnly) {
        Set<Node> nodes = new LinkedHashSet<>();
        for (Peer peer : peers.values()) {
            if (peer.capabilities.contains(capability) && (peer.reachable || !reachableOnly)) {
                nodes.add(peer.node);
            }
        }
        return nodes;
    }

    /** Applies a change under the lock and tells listeners whose reachable node set changed. */
    private static void changeTopology(Runnable change) {
        List<Runnable> calls = new ArrayList<>();
        synchronized (lock) {
            Map<String, Set<Node>> before = new HashMap<>();
            for (ListenerEntry entry : listeners) {
                before.put(entry.capability, nodesWith(entry.capability, true));
            }
            change.run();
            for (ListenerEntry entry : listeners) {
                Set<Node> after = nodesWith(entry.capability, true);
                if (!after.equals(before.get(entry.capability))) {
                    CapabilityInfo info = new CapabilityInfoImpl(entry.capability, after);
                    calls.add(() -> entry.listener.onCapabilityChanged(info));
                }
            }
        }
        if (!calls.isEmpty()) {
            Handler main = new Handler(Looper.getMainLooper());
            for (Runnable call : calls) {
                main.post(call);
            }
        }
    }

    private static void deliverToApp(MessageEventImpl event) {
        Context context;
        Handler handler;
        int gen;
        synchronized (lock) {
            context = appContext;
            gen = generation;
            if (deliveryHandler == null) {
                HandlerThread thread = new HandlerThread("WearableListenerService");
                thread.start();
                deliveryHandler = new Handler(thread.getLooper());
            }
            handler = deliveryHandler;
        }
        // A message to the watch is dropped until some Wearable client getter has attached a
        // context, whereas the real data layer starts the declared service without any such call.
        if (context == null) {
            Log.w(TAG, "no app context attached, dropped " + event);
            return;
        }
        handler.post(() -> {
            Intent intent = new Intent(ACTION_MESSAGE_RECEIVED,
                    Uri.parse("wear://" + event.getSourceNodeId() + event.getPath()))
                    .setPackage(context.getPackageName());
            List<ResolveInfo> found = context.getPackageManager().queryIntentServices(intent, 0);
            if (found == null || found.isEmpty()) {
                Log.w(TAG, "no listener service for " + event);
                return;
            }
            for (ResolveInfo info : found) {
                WearableListenerService service = serviceFor(context, info.serviceInfo.name, gen);
                if (service != null) {
                    service.onMessageReceived(event);
                }
            }
        });
    }

    /** Runs on the delivery thread: the declared service, created and onCreate'd once. */
    private static WearableListenerService serviceFor(Context context, String className, int gen) {
        synchronized (lock) {
            if (gen != generation || context != appContext) {
                return null;
            }
            WearableListenerService service = services.get(className);
            if (service != null) {
                return service;
            }
        }
        WearableListenerService service;
        try {
            service = (WearableListenerService) Class.forName(className, true, context.getClassLoader())
                    .getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | ClassCastException e) {
            Log.e(TAG, "cannot create " + className, e);
            return null;
        }
        service.attachForDataLayer(context);
        // The service is created once and kept until reset or a new context. It is never unbound
        // or destroyed, unlike an Android service bound for delivery.
        service.onCreate();
        synchronized (lock) {
            services.put(className, service);
        }
        return service;
    }

    private static final class NodeImpl implements Node {
        private final String id;
        private final String displayName;

        NodeImpl(String id, String displayName) {
            this.id = id;
            this.displayName = displayName;
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public String getDisplayName() {
            return displayName;
        }

        @Override
        public boolean isNearby() {
            // Every node reports nearby here, while the library answers false for nodes reached
            // through the cloud.
            return true;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof NodeImpl && ((NodeImpl) o).id.equals(id);
        }

        @Override
        public int hashCode() {
            return id.hashCode();
        }

        @Override
        public String toString() {
            return "Node{" + id + ", " + displayName + "}";
        }
    }

    private static final class CapabilityInfoImpl implements CapabilityInfo {
        private final String name;
        private final Set<Node> nodes;

        CapabilityInfoImpl(String name, Set<Node> nodes) {
            this.name = name;
            this.nodes = Collections.unmodifiableSet(nodes);
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public Set<Node> getNodes() {
            return nodes;
        }

        @Override
        public String toString() {
            return "CapabilityInfo{" + name + ", " + nodes + "}";
        }
    }

    private static final class MessageEventImpl implements MessageEvent {
        private final int requestId;
        private final String sourceNodeId;
        private final String path;
        private final byte[] data;

        MessageEventImpl(int requestId, String sourceNodeId, String path, byte[] data) {
            this.requestId = requestId;
            this.sourceNodeId = sourceNodeId;
            this.path = path;
            this.data = data;
        }

        @Override
        public String getPath() {
            return path;
        }

        @Override
        public byte[] getData() {
            return data;
        }

        @Override
        public String getSourceNodeId() {
            return sourceNodeId;
        }

        @Override
        public String toString() {
            return "MessageEvent{" + requestId + ", from " + sourceNodeId + ", " + path + ", " + data.length + " bytes}";
        }
    }
}
