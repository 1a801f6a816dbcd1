/*
 * Decodes a byte array into a Bitmap on whatever thread runs call(), optionally cropping it to a
 * circle through AlbumArtLoader. Null or empty input logs an error and yields null.
 */
package com.samsung.android.mediacontroller.manager.remote.datalayer;

import android.graphics.Bitmap;
import android.util.Log;

import com.samsung.android.mediacontroller.bitmath.AlbumArtLoader;

import java.util.concurrent.Callable;

public class BitmapByteArrayLoaderTask implements Callable<Bitmap> {

    private static final String TAG = "BitmapAssetLoader";
    byte[] bytes = null;
    boolean cropCircle = false;

    public BitmapByteArrayLoaderTask(byte[] bytes, boolean isCircular) {
      this.bytes = bytes;
      this.cropCircle = isCircular;
    }
  
    @Override
    public Bitmap call() {

        if (bytes != null && bytes.length > 0) {
            if (cropCircle) {
                // The bytes are decoded first, and the circle crop then receives whatever
                // decodeBitmap returns.
                return AlbumArtLoader.getCircleBitmap(AlbumArtLoader.decodeBitmap(bytes));
            } else {
                return AlbumArtLoader.decodeBitmap(bytes);
            }
        } else {
            Log.e(TAG, "ByteArray must be non-null");
        }
        
        return null;
    }
  
}
