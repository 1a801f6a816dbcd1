/*
 * Holds the outer part of an outgoing message, with the same five string fields as
 * ReceivedMessageHeader and a nested SendMessageData body. The Gson @SerializedName annotations
 * fix the JSON key of each field. The class itself only stores values and formats them for logs.
 */
package com.samsung.android.mediacontroller.manager.remote.datalayer.model;

import com.google.gson.annotations.SerializedName;

public class SendMessageHeader {

    /**
     * Each key equals its field name. Renaming a Java field therefore keeps the JSON key
     * unchanged, as long as the annotation value stays the same.
     */
    @SerializedName(value = "msgId")
    String msgId = null;
    @SerializedName(value = "msgType")
    String msgType = null;
    @SerializedName(value = "deviceId")
    String deviceId = null;
    @SerializedName(value = "result")
    String result = null;
    @SerializedName(value = "reason")
    String reason = null;
    /**
     * Written as a nested JSON object under "data". Gson leaves it out by default when it is null.
     */
    @SerializedName(value = "data")
    SendMessageData data = null;

    public String getMsgId() {
        return msgId;
    }

    public String getMsgType() {
        return msgType;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getResult() {
        return result;
    }

    public String getReason() {
        return reason;
    }

    public SendMessageData getData(){
        return data;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public void setMsgType(String msgType) {
        this.msgType = msgType;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public void setData(SendMessageData data){
        this.data = data;
    }

    @Override
    public String toString() {
        // Includes data through SendMessageData.toString, which prints only some of its fields.
        return "SendMessageHeader{" +
                "msgId='" + msgId + '\'' +
                ", msgType='" + msgType + '\'' +
                ", deviceId='" + deviceId + '\'' +
                ", result='" + result + '\'' +
                ", reason='" + reason + '\'' +
                ", data=" + data +
                '}';
    }
}
