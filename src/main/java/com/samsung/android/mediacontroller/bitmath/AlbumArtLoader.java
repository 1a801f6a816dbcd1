/*
 * Turns image bytes into bitmaps, crops them to circles, and keeps bitmaps between runs as PNG
 * files named after a key. App icons use the same file store under the app_icon_ prefix, so
 * saveAppIcon and loadAppIcon agree on a file only when given the same package name.
 */
package com.samsung.android.mediacontroller.bitmath;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Decodes, crops and caches album art and app icons. Cached bitmaps are PNG files in the app's
 * files directory, one per key.
 */
public class AlbumArtLoader {
    private static final String APP_ICON_PREFIX = "app_icon_";

    public static Bitmap decodeBitmap(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return null;
        }
        // BitmapFactory returns null for bytes it cannot decode, so null means either no input or
        // undecodable input.
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /**
     * Crops the centre square of the bitmap to a circle; null stays null.
     */
    public static Bitmap getCircleBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The circle is drawn before the SRC_IN mode is set, and the bitmap drawn next keeps only
        // the pixels where that circle is opaque.
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        int left = (bitmap.getWidth() - size) / 2;
        int top = (bitmap.getHeight() - size) / 2;
        // Example: a 300x200 bitmap gives size 200, left 50 and top 0, so the source rect
        // (50,0,250,200) fills the 200x200 output.
        canvas.drawBitmap(bitmap, new Rect(left, top, left + size, top + size), new Rect(0, 0, size, size), paint);
        return output;
    }

    /**
     * Returns the cached icon of the package; when there is none, runs onMissing and returns null.
     */
    public static Bitmap loadAppIcon(Context context, String packageName, Runnable onMissing) {
        File file = fileOf(context, APP_ICON_PREFIX + packageName);
        // A file that exists but does not decode also counts as missing and runs onMissing.
        Bitmap icon = file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
        if (icon == null && onMissing != null) {
            onMissing.run();
        }
        return icon;
    }

    public static void saveAppIcon(Context context, Bitmap icon, String packageName) {
        save(context, icon, APP_ICON_PREFIX + packageName);
    }

    public static boolean save(Context context, Bitmap bitmap, String key) {
        if (bitmap == null) {
            return false;
        }
        try (FileOutputStream out = new FileOutputStream(fileOf(context, key))) {
            // PNG is lossless, so the quality argument 100 has no effect; a later save with the
            // same key overwrites the file.
            return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static void remove(Context context, String key) {
        fileOf(context, key).delete();
    }

    private static File fileOf(Context context, String key) {
        return new File(context.getFilesDir(), key + ".png");
    }
}
