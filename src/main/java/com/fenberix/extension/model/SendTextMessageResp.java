/*
 * Plain holder for the outcome of sending a text message. Each of result, msg, text and expand has
 * a getter and a setter, and none of them is checked.
 */
package com.fenberix.extension.model;

/**
 * What sendTextMessage reports: result 0 sent, -2 no text.
 */
public class SendTextMessageResp {

    /**
     * A primitive int, so a fresh object reads 0, the sent code, until setResult is called.
     */
    private int result;
    private String msg;
    private String text;
    private String expand;

    public int getResult() {
        return result;
    }

    public void setResult(int result) {
        this.result = result;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getExpand() {
        return expand;
    }

    public void setExpand(String expand) {
        this.expand = expand;
    }
}
