/*
 * Holds the body of an outgoing message: app and item ids, key code and action, command, value,
 * and a list of request strings. All fields start as null, and the class only stores and returns
 * them. The outer SendMessageHeader carries it as its data.
 */
package com.samsung.android.mediacontroller.manager.remote.datalayer.model;

import androidx.annotation.NonNull;

import java.util.ArrayList;

public class SendMessageData {

    String appId = null;
    /**
     * The only field that is not a String. It holds whatever list the caller passes to setRequest.
     */
    ArrayList<String> request = null;
    String watchState = null;
    String timeOut = null;
    String keyCode = null;
    String keyAction = null;
    String queueItemId = null;
    String mediaId = null;
    String command = null;
    String value = null;
    String hashCode = null;
    String extra = null;
    String version = null;

    public String getAppId() {
        return appId;
    }

    public String getCommand() {
        return command;
    }

    public String getExtra() {
        return extra;
    }

    public String getHashCode() {
        return hashCode;
    }

    public String getKeyAction() {
        return keyAction;
    }

    public String getKeyCode() {
        return keyCode;
    }

    public String getMediaId() {
        return mediaId;
    }

    public String getQueueItemId() {
        return queueItemId;
    }

    /**
     * Returns the stored list itself and not a copy. Changes made through the returned list change
     * this object's request.
     */
    public ArrayList<String> getRequest() {
        return request;
    }

    public String getTimeOut() {
        return timeOut;
    }

    public String getValue() {
        return value;
    }

    public String getVersion() {
        return version;
    }

    public String getWatchState(){
        return watchState;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public void setHashCode(String hashCode) {
        this.hashCode = hashCode;
    }

    public void setKeyAction(String keyAction) {
        this.keyAction = keyAction;
    }

    public void setKeyCode(String keyCode) {
        this.keyCode = keyCode;
    }

    public void setMediaId(String mediaId) {
        this.mediaId = mediaId;
    }

    public void setQueueItemId(String queueItemId) {
        this.queueItemId = queueItemId;
    }

    /**
     * Stores the caller's list reference, so later changes the caller makes to that list show up
     * here.
     */
    public void setRequest(ArrayList<String> request) {
        this.request = request;
    }

    public void setTimeOut(String timeOut) {
        this.timeOut = timeOut;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setWatchState(String watchState) {
        this.watchState = watchState;
    }

    @NonNull
    @Override
    public String toString() {
        // Prints only appId, timeOut, keyCode, keyAction, queueItemId, mediaId and request. A null
        // request prints as "null".
        return "SendMessageData[" + "appId = " + appId + " , " + "timeOut = " + timeOut + " , "
                + "keyCode = " + keyCode + " , " + "KeyAction = " + keyAction + " , " + "queueItemId = "
                + queueItemId + " , " + "mediaId = " + mediaId + " , " + "request = " + request;
    }
}
