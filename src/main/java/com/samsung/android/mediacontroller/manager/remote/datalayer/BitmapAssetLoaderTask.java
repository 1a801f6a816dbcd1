package com.samsung.android.mediacontroller.manager.remote.datalayer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.DataClient;
import com.google.android.gms.wearable.Wearable;
import com.samsung.android.mediacontroller.MediaControlApp;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

/**
 * Blocking task used to get the Bitmap from an Asset in a background thread.
 */
public class BitmapAssetLoaderTask implements Callable<Bitmap> {

    private static final String TAG = "BitmapAssetLoader";
    Asset[] assets;

    /**
     * Only assets[0] is used and any further assets are ignored. A call with no arguments gives an
     * empty array, so call() returns null.
     */
    public BitmapAssetLoaderTask(Asset...  assets) {
        this.assets = assets;
    }
  
    @Override
    public Bitmap call() {

        if (assets.length > 0) {

            Asset asset = assets[0];

            // Up to three attempts, one second apart
            for (int i = 0; i < 3; i++) {
                try {
                    // Each attempt fetches the asset afresh, so a failed fetch is not awaited again.
                    Task<DataClient.GetFdForAssetResponse> task = Wearable.getDataClient(MediaControlApp.instance)
                            .getFdForAsset(asset);

                    // Tasks.await blocks and throws if called on the main thread, so call() must
                    // run on a background thread.
                    final DataClient.GetFdForAssetResponse result = Tasks.await(task);
                    InputStream assetInputStream = result.getInputStream();
                    
                    if (assetInputStream != null) {
                        // decodeStream returns null for data it can't decode, and that null is
                        // returned without another attempt.
                        final Bitmap bmp = BitmapFactory.decodeStream(assetInputStream);
                        try {
                            assetInputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        return bmp;
                    } else {
                        Log.w(TAG, "Requested an unknown Asset.");
                    }
                } catch (ExecutionException exception) {
                    Log.e(TAG, "Failed retrieving asset, Task failed: " + exception);
                } catch (InterruptedException exception) {
                    Log.e(TAG, "Failed retrieving asset, interrupt occurred: " + exception);
                    Thread.currentThread().interrupt();
                }

                // Reached only after a failure or a null stream. At most three one-second waits,
                // about three seconds in all, pass before null is returned.
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    Thread.currentThread().interrupt();
                    return null;
                }
            }

        } else {
            Log.e(TAG, "Asset must be non-null");
        }
        
        return null;
    }
  
}
