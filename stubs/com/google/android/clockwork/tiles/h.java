// Stand-in for the watch's tile host library: the tile provider service base class. The tile
// renderer (the host) calls d/e/f/g on the instance directly; h(id, data) keeps the last TileData
// sent per tile id, for the host to read with getTileData, and shows it as the renderer does: a full
// update replaces the tile's view, a partial one is applied onto the view it has (getTileView).
package com.google.android.clockwork.tiles;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.view.View;

import java.util.HashMap;
import java.util.Map;

public abstract class h extends Service {
    private final Map<Integer, TileData> sent = new HashMap<>();
    private final Map<Integer, View> shown = new HashMap<>();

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
            View view = shown.get(tileId);
            if (view == null || data.isFullUpdate()) {
                shown.put(tileId, data.getRemoteViews().apply(this, null));
            } else {
                data.getRemoteViews().reapply(this, view);
            }
        }
    }

    /** Host side: the tile's view as shown after everything sent so far, or null. */
    public final View getTileView(int tileId) {
        synchronized (sent) {
            return shown.get(tileId);
        }
    }

    /** Host side: the last TileData sent for this tile id, or null. */
    public final TileData getTileData(int tileId) {
        synchronized (sent) {
            return sent.get(tileId);
        }
    }
}
