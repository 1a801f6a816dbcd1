/*
 * One-method callback that hands an operation's result of the given type back to the caller.
 */
package com.samsung.android.mediacontroller.common;

public interface CompleteCallback<Type> {
    void onComplete(Type result);
}
