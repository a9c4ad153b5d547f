/*
 * Mutable holder of an app-info answer; every field except result can only be written here.
 */
package com.fenberix.session.listener;

/**
 * The app-info answer the uploader's session runs with: the result code (its session code) and the
 * bound app's id, key and secret.
 */
public class SessionListener {

    /**
     * Starts at -1, so getSessionCode returns -1 until setResult runs.
     */
    private int result = -1;
    private int bAppId;
    private String bAppKey;
    private String bAppSecret;

    public void setResult(int result) {
        this.result = result;
    }

    public int getSessionCode() {
        return result;
    }

    public void setBAppId(int bAppId) {
        this.bAppId = bAppId;
    }

    public void setBAppKey(String bAppKey) {
        this.bAppKey = bAppKey;
    }

    public void setBAppSecret(String bAppSecret) {
        this.bAppSecret = bAppSecret;
    }
}
