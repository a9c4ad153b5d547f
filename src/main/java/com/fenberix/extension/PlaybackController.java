/*
 * Wraps AudioPlayer so that each play's start, completion and errors reach one replaceable
 * PlayCallback, together with the file path, posted to the main looper. start() creates the
 * handler that gates play(). release() frees the player and drops both handler and callback, so
 * reports made after it are discarded.
 */
package com.fenberix.extension;

import android.os.Handler;
import android.os.Looper;

import com.fenberix.extension.audio.play.AudioPlayer;
import com.fenberix.extension.audio.play.PlayListener;

/**
 * Drives the shared AudioPlayer for the play calls and reports each play, by its path, to the
 * current PlayCallback on the main thread. Plays only between start() and release().
 */
public class PlaybackController {

    public interface PlayCallback {
        void onPlayException(int code, String msg, String path);

        void onPlayStart(String path);

        void onPlayComplete(String path);
    }

    private final AudioPlayer player;
    /**
     * Volatile because report() reads it from whatever thread the player's listener runs on.
     */
    private volatile PlayCallback playCallback;
    private Handler handler;

    public PlaybackController(AudioPlayer player) {
        this.player = player;
    }

    public void start() {
        handler = new Handler(Looper.getMainLooper());
    }

    public void setPlayCallback(PlayCallback callback) {
        playCallback = callback;
    }

    public boolean play(final String path) {
        // Before start() or after release(), nothing plays and false is returned.
        if (handler == null) {
            return false;
        }
        return player.play(path, new PlayListener() {
            @Override
            public void onPlayStart() {
                // Codes 0 and 1 are internal markers for start and complete. AudioPlayer's only
                // error code, -102, cannot collide with them.
                report(0, null, path);
            }

            @Override
            public void onPlayComplete() {
                report(1, null, path);
            }

            @Override
            public void onPlayException(int code, String msg) {
                report(code, msg, path);
            }
        });
    }

    public boolean stop() {
        return player.stop();
    }

    public boolean isPlaying() {
        return player.isPlaying();
    }

    public void release() {
        player.release();
        handler = null;
        playCallback = null;
    }

    /** code 0 start, 1 complete, otherwise an error code. */
    private void report(final int code, final String msg, final String path) {
        // Copies the fields to locals once, so a concurrent release() cannot null them between the
        // check and the post.
        final PlayCallback callback = playCallback;
        Handler h = handler;
        // With no callback the event is dropped, not queued.
        if (callback == null || h == null) {
            return;
        }
        h.post(new Runnable() {
            @Override
            public void run() {
                // The runnable uses the callback captured at report time, so swapping callbacks
                // after posting does not redirect it.
                if (code == 0) {
                    callback.onPlayStart(path);
                } else if (code == 1) {
                    callback.onPlayComplete(path);
                } else {
                    callback.onPlayException(code, msg, path);
                }
            }
        });
    }
}
