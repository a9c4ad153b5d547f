/*
 * Mutable bean for one recognition request, with a getter and a setter for each field except
 * start, which can only be set. No setter validates or links fields, so nothing here makes sure
 * that url or path is present, or that format, sampleRate and channel agree.
 */
package com.fenberix.extension.model;

/**
 * One speech recognition request: by url, or by the local file at path.
 */
public class SpeechRequest {

    private String appId;
    /**
     * Boxed Long, so null means unset, unlike the primitive sampleRate and start, which default to
     * 0.
     */
    private Long fenberixId;
    private String type;
    private String format;
    private int sampleRate;
    private String channel;
    private String mac;
    /**
     * Boxed like fenberixId, so it is null when the length was never set.
     */
    private Long length;
    private String language;
    private String url;
    /**
     * Kept as a String, not a number, so any parsing is left to whoever reads it.
     */
    private String duration;
    private String path;
    /**
     * Has a setter but no getter in this class.
     */
    private long start;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public Long getFenberixId() {
        return fenberixId;
    }

    public void setFenberixId(Long fenberixId) {
        this.fenberixId = fenberixId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public Long getLength() {
        return length;
    }

    public void setLength(Long length) {
        this.length = length;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setStart(long start) {
        this.start = start;
    }
}
