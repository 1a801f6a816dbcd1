/*
 * Holds one incoming media-status message body as plain strings, one field per value, with no
 * parsing or checks. Getters and setters read and write the fields directly. Only setBtOutput and
 * setPlaybackType return the object, so only those two can be chained. toString prints the fields
 * for logging and shortens the two image strings.
 */
package com.samsung.android.mediacontroller.manager.remote.datalayer.model;

import android.text.TextUtils;

public class ReceivedMessageData {

    /**
     * Every field is a String that starts as null, so any numeric or flag meaning is left to
     * whoever reads it.
     */
    String appId = null;
    String appTitle = null;
    String queueItemId = null;
    String mediaId = null;
    String title = null;
    String artist = null;
    String album = null;
    String duration = null;
    String state = null;
    String position = null;
    String skipToPrevious = null;
    String skipToNext = null;
    String actions = null;
    String volume = null;
    String warningVolume = null;
    String playbackType = null;
    String maxVolume = null;
    /**
     * albumArt and appIcon are the only fields that toString shortens, because their text can be
     * long.
     */
    String albumArt = null;
    String appIcon = null;
    String response = null;
    String hashCode = null;
    String headsetConnected = null;
    String listData = null;
    String btOutput = null;

    /**
     * Shortens a string for log output: null or empty gives "", and anything longer than 24
     * characters is cut.
     */
    private String getCutText(String text) {
        if (TextUtils.isEmpty(text)) {
            return "";
        }
        // A string of exactly 24 characters is returned whole. A 30-character string becomes its
        // first 23 characters plus "...", which is 26 characters.
        if (text.length() > 24) {
            return text.substring(0, 23) + "...";
        }
        return text;
    }

    public String getActions() {
        return actions;
    }

    public String getAlbum() {
        return album;
    }

    public String getAlbumArt() {
        return albumArt;
    }

    public String getAppIcon() {
        return appIcon;
    }

    public String getAppId() {
        return appId;
    }

    public String getAppTitle() {
        return appTitle;
    }

    public String getArtist() {
        return artist;
    }

    public String getBtOutput() {
        return btOutput;
    }

    public String getDuration() {
        return duration;
    }

    public String getHashCode() {
        return hashCode;
    }

    public String getHeadsetConnected() {
        return headsetConnected;
    }

    public String getListData() {
        return listData;
    }

    public String getMaxVolume() {
        return maxVolume;
    }

    public String getMediaId() {
        return mediaId;
    }

    public String getPlaybackType() {
        return playbackType;
    }

    public String getPosition() {
        return position;
    }

    public String getQueueItemId() {
        return queueItemId;
    }

    public String getResponse() {
        return response;
    }

    public String getSkipToNext() {
        return skipToNext;
    }

    public String getSkipToPrevious() {
        return skipToPrevious;
    }

    public String getState() {
        return state;
    }

    public String getTitle() {
        return title;
    }

    public String getVolume() {
        return volume;
    }

    public String getWarningVolume() {
        return warningVolume;
    }

    public void setActions(String actions) {
        this.actions = actions;
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    public void setAlbumArt(String albumArt) {
        this.albumArt = albumArt;
    }

    public void setAppIcon(String appIcon) {
        this.appIcon = appIcon;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setAppTitle(String appTitle) {
        this.appTitle = appTitle;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    /**
     * Returns this so that a call can be chained straight after it, for example new
     * ReceivedMessageData().setBtOutput(a).setPlaybackType(b).
     */
    public ReceivedMessageData setBtOutput(String btOutput) {
        this.btOutput = btOutput;
        return this;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public void setHashCode(String hashCode) {
        this.hashCode = hashCode;
    }

    public void setHeadsetConnected(String headsetConnected) {
        this.headsetConnected = headsetConnected;
    }

    public void setListData(String listData) {
        this.listData = listData;
    }

    public void setMaxVolume(String maxVolume) {
        this.maxVolume = maxVolume;
    }

    public void setMediaId(String mediaId) {
        this.mediaId = mediaId;
    }

    /**
     * Like setBtOutput, returns this so the call can be chained.
     */
    public ReceivedMessageData setPlaybackType(String playbackType) {
        this.playbackType = playbackType;
        return this;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public void setQueueItemId(String queueItemId) {
        this.queueItemId = queueItemId;
    }

    public void setResponse(String response) {
        this.response = response;
    }

    public void setSkipToNext(String skipToNext) {
        this.skipToNext = skipToNext;
    }

    public void setSkipToPrevious(String skipToPrevious) {
        this.skipToPrevious = skipToPrevious;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setVolume(String volume) {
        this.volume = volume;
    }

    public void setWarningVolume(String warningVolume) {
        this.warningVolume = warningVolume;
    }

    @Override
    public String toString() {
        // Builds the log text field by field. The image strings go through getCutText, so a null
        // albumArt or appIcon prints as '' and not as 'null'.
        return "ReceivedMessageData{" +
                "appId='" + appId + '\'' +
                ", appTitle='" + appTitle + '\'' +
                ", queueItemId='" + queueItemId + '\'' +
                ", mediaId='" + mediaId + '\'' +
                ", title='" + title + '\'' +
                ", artist='" + artist + '\'' +
                ", album='" + album + '\'' +
                ", duration='" + duration + '\'' +
                ", state='" + state + '\'' +
                ", position='" + position + '\'' +
                ", skipToPrevious='" + skipToPrevious + '\'' +
                ", skipToNext='" + skipToNext + '\'' +
                ", actions='" + actions + '\'' +
                ", volume='" + volume + '\'' +
                ", warningVolume='" + warningVolume + '\'' +
                ", maxVolume='" + maxVolume + '\'' +
                ", albumArt='" + getCutText(albumArt) + '\'' +
                ", appIcon='" + getCutText(appIcon) + '\'' +
                ", response='" + response + '\'' +
                ", hashCode='" + hashCode + '\'' +
                ", headsetConnected='" + headsetConnected + '\'' +
                ", listData='" + listData + '\'' +
                ", btOutput='" + btOutput + '\'' +
                '}';
    }

}
