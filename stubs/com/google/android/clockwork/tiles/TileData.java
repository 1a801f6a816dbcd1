// Stand-in for the watch's tile host library: the content a tile provider sends (its RemoteViews
// and whether this is a full update), built with TileData.b_2.
package com.google.android.clockwork.tiles;

import android.widget.RemoteViews;

public class TileData {
    private final RemoteViews remoteViews;
    private final boolean fullUpdate;

    private TileData(RemoteViews remoteViews, boolean fullUpdate) {
        this.remoteViews = remoteViews;
        this.fullUpdate = fullUpdate;
    }

    public RemoteViews getRemoteViews() {
        return remoteViews;
    }

    public boolean isFullUpdate() {
        return fullUpdate;
    }

    /** Builder. */
    public static class b_2 {
        private RemoteViews remoteViews;
        private boolean fullUpdate;

        public b_2 d(RemoteViews views) {
            remoteViews = views;
            return this;
        }

        public b_2 c(boolean fullUpdate) {
            this.fullUpdate = fullUpdate;
            return this;
        }

        public TileData a() {
            return new TileData(remoteViews, fullUpdate);
        }
    }
}
