/*
 * Subscribers are keyed by event type in a concurrent map, so subscribe, unsubscribe and post may
 * come from different threads.
 */
package com.fenberix.extension.event;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Hands upload events from the uploader's threads to the one subscriber waiting for each event
 * type (1 recognized text, 2 uploaded file URL). Delivery runs on the posting thread; an event
 * with no subscriber is dropped.
 */
public class EventBus {

    private static final EventBus INSTANCE = new EventBus();
    private final Map<Integer, EventSubscriber> subscribers = new ConcurrentHashMap<Integer, EventSubscriber>();

    public static EventBus getInstance() {
        return INSTANCE;
    }

    public void subscribe(int type, EventSubscriber subscriber) {
        // A second subscriber for the same type replaces the first, so only the latest one is
        // called.
        subscribers.put(type, subscriber);
    }

    public void unsubscribe(int type) {
        subscribers.remove(type);
    }

    public void post(UploadEvent event) {
        EventSubscriber subscriber = subscribers.get(event.getType());
        if (subscriber != null) {
            // Runs synchronously, so a slow subscriber holds up the uploader's thread.
            subscriber.onEvent(event);
        }
    }

    public void clear() {
        // Drops every subscriber. Events posted afterwards are lost until something subscribes
        // again.
        subscribers.clear();
    }
}
