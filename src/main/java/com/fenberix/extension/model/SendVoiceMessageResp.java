/*
 * Plain holder for the outcome of sending a voice message, with a getter and a setter for each
 * field and no checks. Besides result, msg and expand it carries voiceUrl and voiceDuration.
 */
package com.fenberix.extension.model;

/**
 * What sendVoiceMessage reports: result 0 sent, -1 no path, -3 upload failed.
 */
public class SendVoiceMessageResp {

    /**
     * Defaults to 0, the sent code, so a fresh object reads as sent until setResult says
     * otherwise.
     */
    private int result;
    private String msg;
    private String expand;
    private String voiceUrl;
    /**
     * A long with no unit enforced here; it stays 0 until set.
     */
    private long voiceDuration;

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

    public String getExpand() {
        return expand;
    }

    public void setExpand(String expand) {
        this.expand = expand;
    }

    public String getVoiceUrl() {
        return voiceUrl;
    }

    public void setVoiceUrl(String voiceUrl) {
        this.voiceUrl = voiceUrl;
    }

    public long getVoiceDuration() {
        return voiceDuration;
    }

    public void setVoiceDuration(long voiceDuration) {
        this.voiceDuration = voiceDuration;
    }
}
