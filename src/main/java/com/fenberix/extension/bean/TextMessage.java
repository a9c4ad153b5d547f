/*
 * Plain holder for a received text message: the fields of RichMessage without fileUrl and
 * duration.
 */
package com.fenberix.extension.bean;

/**
 * A plain text room message.
 */
public class TextMessage {

    /**
     * Primitive, so an unset id reads 0, while the boxed Long fields below read null.
     */
    private long msgId;
    private Long roomId;
    private Long fenberixId;
    private String text;
    private Long time;
    /**
     * Carried along as given. Nothing in this class parses it.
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

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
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
