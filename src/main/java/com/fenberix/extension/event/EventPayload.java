/*
 * Mutable holder. code starts at 0, so an unset payload reads as success, and result is an Object
 * that needs a cast to DiscernResult.
 */
package com.fenberix.extension.event;

/**
 * An upload event's payload: code 0 for success and the result (a DiscernResult).
 */
public class EventPayload {

    private int code;
    private Object result;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public Object getResult() {
        return result;
    }

    public void setResult(Object result) {
        this.result = result;
    }
}
