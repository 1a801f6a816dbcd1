/*
 * Wraps the ActionType of one request; the string constructor maps an incoming action id through
 * ActionType.fromValue, so an unknown id becomes NONE.
 */
package com.samsung.android.mediacontroller.bixbyaction;

public class ActionInfo {
    public ActionType action;

    public ActionInfo(ActionType action) {
        this.action = action;
    }


    @Override
    public String toString() {
        return "BixbyActionInfo{" + "action=" + action + '}';
    }

    public ActionInfo(String commandActionName) {
        this(ActionType.fromValue(commandActionName));
    }
}
