// Stand-in for the watch's tile host library: the tile provider service base class. The tile
// renderer (the host) calls d/e/f/g on the instance directly; h(id, data) keeps the last TileData
// sent per tile id, for the host to read with getTileData.
package com.google.android.clockwork.tiles;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;

public abstract class h extends Service {
    private final Map<Integer, TileData> sent = new HashMap<>();

    /** No binder: the host calls the tile callbacks on the instance. */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** The tile lost focus. */
    public void d(int tileId) {
    }

    /** The tile got focus. */
    public void e(int tileId) {
    }

    /** The tile was removed. */
    public void f(int tileId) {
    }

    /** The host asks for the tile's content. */
    public abstract void g(int tileId);

    /** Sends the tile's content to the host. */
    public final void h(int tileId, TileData data) {
        synchronized (sent) {
            sent.put(tileId, data);
        }
    }

    /** Host side: the last TileData sent for this tile id, or null. */
    public final TileData getTileData(int tileId) {
        synchronized (sent) {
            return sent.get(tileId);
        }
    }
}
