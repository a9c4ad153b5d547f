/*
 * Immutable pair of type and payload. The type alone selects the EventBus subscriber.
 */
package com.fenberix.extension.event;

/**
 * An upload result: type 1 carries recognized text, type 2 the uploaded file URL.
 */
public class UploadEvent {

    private final int type;
    private final EventPayload payload;

    public UploadEvent(int type, EventPayload payload) {
        this.type = type;
        this.payload = payload;
    }

    public int getType() {
        return type;
    }

    public EventPayload getPayload() {
        return payload;
    }

    @Override
    public String toString() {
        // Prints only the type and leaves the payload out of logs.
        return "UploadEvent{type=" + type + "}";
    }
}
