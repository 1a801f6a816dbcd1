package com.google.android.gms.common.internal.p;

import android.os.IBinder;
import android.os.Parcel;

import c.a.a.b.c.a.c_2;

import com.google.android.gms.common.internal.zaaa;

/**
 * Uses the same descriptor string as e.r() and e.B().
 */
public final class a extends c.a.a.b.c.a.b_2 implements b_2 {
    a(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.common.internal.service.IClientTelemetryService");
    }

    @Override
    public final void d(zaaa data) {
        Parcel parcel = e();
        c_2.c(parcel, data);
        // Transaction code 1 identifies this call.
        i(1, parcel);
    }
}
