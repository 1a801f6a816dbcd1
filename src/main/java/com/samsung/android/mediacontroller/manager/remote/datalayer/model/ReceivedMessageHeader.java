/*
 * Holds the outer part of an incoming message: message id, type, device id, result and reason as
 * strings, plus the nested ReceivedMessageData body. All fields start as null and are set only
 * through the setters.
 */
package com.samsung.android.mediacontroller.manager.remote.datalayer.model;

public class ReceivedMessageHeader {

    String msgId = null;
    String msgType = null;
    String deviceId = null;
    String result = null;
    String reason = null;
    /**
     * Null until setData is called. toString prints it as "null" in that case.
     */
    ReceivedMessageData data = null;

    public ReceivedMessageData getData() {
        return data;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getMsgId() {
        return msgId;
    }

    public String getMsgType() {
        return msgType;
    }

    public String getReason() {
        return reason;
    }

    public String getResult() {
        return result;
    }

    public void setData(ReceivedMessageData data) {
        this.data = data;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public void setMsgType(String msgType) {
        this.msgType = msgType;
    }

    /**
     * The parameter is named errorType, but its value is stored in reason and read back through
     * getReason.
     */
    public void setReason(String errorType) {
        this.reason = errorType;
    }

    public void setResult(String result) {
        this.result = result;
    }

    @Override
    public String toString() {
        // Nests data.toString(), so the image strings inside the body show up shortened in this
        // output too.
        return "ReceivedMessageHeader{" +
                "msgId='" + msgId + '\'' +
                ", msgType='" + msgType + '\'' +
                ", deviceId='" + deviceId + '\'' +
                ", result='" + result + '\'' +
                ", reason='" + reason + '\'' +
                ", data=" + data +
                '}';
    }
}
