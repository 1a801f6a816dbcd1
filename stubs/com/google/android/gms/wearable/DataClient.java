// Stand-in for the Wear data layer's DataClient, getFdForAsset only: opens the asset's bytes.
package com.google.android.gms.wearable;

import com.google.android.gms.tasks.Task;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class DataClient {
    DataClient() {
    }

    public static class GetFdForAssetResponse {
        private final byte[] data;

        GetFdForAssetResponse(byte[] data) {
            this.data = data;
        }

        public InputStream getInputStream() {
            return new ByteArrayInputStream(data);
        }
    }

    public Task<GetFdForAssetResponse> getFdForAsset(Asset asset) {
        // Serves the asset's bytes held in memory, where the library opens a file descriptor
        // through Play services.
        return DataLayerNetwork.run(() -> new GetFdForAssetResponse(asset.getBytes()));
    }
}
