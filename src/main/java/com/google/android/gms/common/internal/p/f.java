package com.google.android.gms.common.internal.p;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.api.internal.m;

/**
 * Builds the client e for d_2's API. Settings, callbacks and listener pass through untouched.
 */
final class f extends com.google.android.gms.common.api.a.a_2 {
    @Override
    public final com.google.android.gms.common.api.a.f b(Context context, Looper looper,
            com.google.android.gms.common.internal.e settings, Object optionsObject,
            com.google.android.gms.common.api.internal.f callbacks, m listener) {
        // A non-c_2 options object throws ClassCastException here.
        com.google.android.gms.common.api.a.d_2.c_2 options = (com.google.android.gms.common.api.a.d_2.c_2) optionsObject;
        return new e(context, looper, settings, callbacks, listener);
    }
}
