/*
 * Plain holder for a received voice message: a voice file URL and its duration, plus msgId,
 * roomId, fenberixId, time and expand.
 */
package com.fenberix.extension.bean;

/**
 * A room message carrying a voice file ("01|fileUrl|duration|").
 */
public class VoiceMessage {

    /**
     * Primitive, so an unset id reads 0.
     */
    private long msgId;
    private Long roomId;
    private Long fenberixId;
    private String fileUrl;
    /**
     * A boxed Long that stays null until set, so unboxing it before then throws.
     */
    private Long duration;
    private Long time;
    /**
     * Carried along as given and never read here.
     */
    private String expand;

    public long getMsgId() {
        return msgId;
    }

    public void setMsgId(long msgId) {
        this.msgId = msgId;
    }

    public Long getRoomId() {
        return roomId;
    }

    public void setRoomId(Long roomId) {
        this.roomId = roomId;
    }

    public Long getFenberixId() {
        return fenberixId;
    }

    public void setFenberixId(Long fenberixId) {
        this.fenberixId = fenberixId;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public Long getDuration() {
        return duration;
    }

    public void setDuration(Long duration) {
        this.duration = duration;
    }

    public Long getTime() {
        return time;
    }

    public void setTime(Long time) {
        this.time = time;
    }

    public String getExpand() {
        return expand;
    }

    public void setExpand(String expand) {
        this.expand = expand;
    }
}
