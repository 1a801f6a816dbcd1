package com.google.android.gms.wearable.internal;

/**
 * Declares no members of its own.
 */
public final class l1 implements com.google.android.gms.wearable.o {
}
