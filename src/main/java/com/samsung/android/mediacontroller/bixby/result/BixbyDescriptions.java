/*
 * Fixed failure description strings, each equal to its own constant name.
 */
package com.samsung.android.mediacontroller.bixby.result;

public interface BixbyDescriptions {
    String MediaNotAvailable = "MediaNotAvailable";
    String MediaAlreadyPlay = "MediaAlreadyPlay";
    String MediaNotControllable = "MediaNotControllable";
    String NoMediaExists = "NoMediaExists";
}
