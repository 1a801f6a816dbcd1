package com.google.android.gms.common.i;

import android.content.Context;

import androidx.annotation.Nullable;
import androidx.annotation.RecentlyNonNull;

public class b_2 {
    /**
     * Holds the single instance behind the static accessor.
     */
    private static b_2 b = new b_2();

    @Nullable
    private a a = null;

    @RecentlyNonNull
    public static a a(@RecentlyNonNull Context context) {
        // Every call returns the same instance. Only the first caller's context is kept, and later
        // contexts are ignored.
        return b.b(context);
    }

    // Lazily creates one instance, preferring the application context.
    private final synchronized a b(Context context) {
        if (this.a == null) {
            this.a = new a(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        }
        return this.a;
    }
}
