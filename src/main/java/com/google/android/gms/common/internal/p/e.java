package com.google.android.gms.common.internal.p;

import android.content.Context;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.internal.m;

/**
 * Client that binds through the start action from C() and uses the descriptor from B().
 */
public final class e extends com.google.android.gms.common.internal.f {
    public e(Context context, Looper looper, com.google.android.gms.common.internal.e settings,
            com.google.android.gms.common.api.internal.f callbacks, m listener) {
        super(context, looper, 270, settings, callbacks, listener);
    }

    @Override
    @Nullable
    protected final IInterface r(IBinder iBinder) {
        // A null binder yields no interface.
        if (iBinder == null) {
            return null;
        }
        IInterface queryLocalInterface = iBinder.queryLocalInterface("com.google.android.gms.common.internal.service.IClientTelemetryService");
        // Within the same process, the local object is returned directly. Otherwise calls go
        // through the proxy a.
        if (queryLocalInterface instanceof b_2) {
            return (b_2) queryLocalInterface;
        }
        return new a(iBinder);
    }

    @Override
    public final Feature[] u() {
        return c.a.a.b.c.a.d_2.b;
    }

    @Override
    @NonNull
    protected final String B() {
        return "com.google.android.gms.common.internal.service.IClientTelemetryService";
    }

    @Override
    @NonNull
    protected final String C() {
        return "com.google.android.gms.common.telemetry.service.START";
    }

    @Override
    protected final boolean F() {
        return true;
    }

    @Override
    public final int p() {
        // This value is returned unchanged.
        return 203390000;
    }
}
