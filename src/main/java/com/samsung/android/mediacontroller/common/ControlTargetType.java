/*
 * Three possible control targets: WCS, LOCAL and REMOTE.
 */
package com.samsung.android.mediacontroller.common;

public enum ControlTargetType {
    WCS,
    LOCAL,
    REMOTE
}
