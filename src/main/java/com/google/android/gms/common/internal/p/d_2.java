package com.google.android.gms.common.internal.p;

import android.content.Context;

import c.a.a.b.e.g;
import c.a.a.b.e.h;

import com.google.android.gms.common.api.internal.p;
import com.google.android.gms.common.internal.r;
import com.google.android.gms.common.internal.zaaa;

/**
 * Client for the API registered as "ClientTelemetry.API". The key, builder and API objects are
 * built once per process.
 */
public final class d_2 extends com.google.android.gms.common.api.e<com.google.android.gms.common.api.a.d_2.c_2> implements r {
    private static final com.google.android.gms.common.api.a.g<e> k = new com.google.android.gms.common.api.a.g<>();
    private static final com.google.android.gms.common.api.a.a_2<e, com.google.android.gms.common.api.a.d_2.c_2> l = new f();
    private static final com.google.android.gms.common.api.a<com.google.android.gms.common.api.a.d_2.c_2> m = new com.google.android.gms.common.api.a<>("ClientTelemetry.API", l, k);

    public d_2(Context context) {
        super(context, m, com.google.android.gms.common.api.a.d_2.a_4, com.google.android.gms.common.api.e.a.c);
    }

    @Override
    public final g<Void> d(zaaa data) {
        com.google.android.gms.common.api.internal.r.a builder = com.google.android.gms.common.api.internal.r.a();
        builder.d(c.a.a.b.c.a.d_2.a);
        builder.c(false);
        // The task is completed with null as soon as d(data) returns. No result value is carried
        // back.
        builder.b((p<e, h>) (client, source) -> {
            client.A().d(data);
            source.c(null);
        });
        return c(builder.a());
    }
}
