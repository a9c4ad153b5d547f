/*
 * EventBus.post calls this on the posting thread, not on the main thread.
 */
package com.fenberix.extension.event;

public interface EventSubscriber {
    void onEvent(UploadEvent event);
}
