/*
 * start claims the static active flag with compareAndSet so that only one take runs per process,
 * then creates a Take and launches it on a new thread. stop marks the current take stopped and
 * turns recording off. The flag is static but take belongs to each instance, so separate
 * RecordingState objects still share one slot.
 */
package com.fenberix.extension.audio.record;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Runs one RecorderTask at a time on its own thread. active is set while a take runs; the task
 * clears it on every exit path.
 */
public class RecordingState {

    public static final AtomicBoolean active = new AtomicBoolean(false);
    private Take take;

    /** A task that stays stopped once stop() came, even if its thread only starts after it. */
    private static class Take extends RecorderTask {
        private volatile boolean stopped;

        Take(RecorderListener listener, String path, String tag) {
            super(listener, path, tag);
        }

        @Override
        synchronized void setRecording(boolean flag) {
            // Once stopped is set, even a later setRecording(true) stores false. A stop that lands
            // before the thread runs is therefore not undone.
            super.setRecording(flag && !stopped);
        }
    }

    public boolean start(String path, RecorderListener listener, String tag) {
        if (!active.compareAndSet(false, true)) {
            return false;
        }
        try {
            take = new Take(listener, path, tag);
        } catch (RuntimeException e) {
            // A failed constructor must free the slot, or no later start could succeed.
            active.set(false);
            return false;
        }
        // Set before the thread starts, so isRecording is already true if stop comes immediately.
        take.setRecording(true);
        new Thread(take, "RecorderTask").start();
        return true;
    }

    /** True when a take was recording (or about to). */
    public boolean stop() {
        Take current = take;
        // A second stop on the same take returns false.
        if (current == null || current.stopped) {
            return false;
        }
        // Flagged before setRecording(false), so the override blocks any re-enable from this point
        // on.
        current.stopped = true;
        boolean wasRecording = current.isRecording();
        current.setRecording(false);
        return wasRecording;
    }
}
