/*
 * Holds the fields that TextToAudio.convert turns into its form body.
 */
package com.fenberix.extension.bean;

/**
 * A text-to-audio request.
 */
public class TextTurnRequest {

    private String appId;
    /**
     * A primitive long, so an unset id reaches the form as "0" through String.valueOf.
     */
    private long fenberixId;
    private String text;
    /**
     * Passed through String.valueOf in the form, so an unset time is sent as the text "null".
     */
    private String time;
    /**
     * Unlike time, format and text are added to the form directly, without String.valueOf.
     */
    private String format;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public long getFenberixId() {
        return fenberixId;
    }

    public void setFenberixId(long fenberixId) {
        this.fenberixId = fenberixId;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }
}
