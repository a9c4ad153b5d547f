/*
 * Carried as the result of an EventPayload. Both fields stay null until set, so an event with only
 * a URL leaves content null.
 */
package com.fenberix.extension.event;

/**
 * The uploaded file's URL and, for recognition, its recognized text.
 */
public class DiscernResult {

    private String url;
    private String content;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
