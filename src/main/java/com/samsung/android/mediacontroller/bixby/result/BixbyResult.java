/*
 * Carries a result flag and a description as public fields that @Keep preserves through code
 * shrinking. The no-argument constructor leaves both empty, the boolean one maps true to SUCCESS
 * and false to FAILURE, and passing a description always gives FAILURE.
 */
package com.samsung.android.mediacontroller.bixby.result;

import androidx.annotation.Keep;

public class BixbyResult {
    @Keep
    public static final String SUCCESS = "success";

    @Keep
    public static final String FAILURE = "failure";

    @Keep
    public String result = "";

    @Keep
    public String description = "";

    public BixbyResult() {
    }

    public BixbyResult(boolean result) {
        this.result = result ? SUCCESS : FAILURE;
        this.description = "";
    }

    public BixbyResult(String description) {
        this.result = FAILURE;
        this.description = description;
    }
}
