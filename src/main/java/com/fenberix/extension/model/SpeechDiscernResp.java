/*
 * Read-only view of a recognition answer: three getters and no setters.
 */
package com.fenberix.extension.model;

/**
 * The speech recognition answer: result 0 with the recognized content, else the server's code and message.
 */
public class SpeechDiscernResp {

    /**
     * Boxed, so it is null when never filled; check for null before comparing with 0, or unboxing
     * throws.
     */
    private Integer result;
    private String msg;
    private String content;

    public Integer getResult() {
        return result;
    }

    public String getMsg() {
        return msg;
    }

    public String getContent() {
        return content;
    }
}
