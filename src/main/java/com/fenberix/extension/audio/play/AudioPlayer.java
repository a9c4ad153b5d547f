/*
 * Owns at most one MediaPlayer at a time, and play replaces any current one. Completion, error, a
 * failed start and stop all end in finish. finish releases that player and clears the field only
 * if it is still the current one. All methods lock the instance, so callbacks and caller threads
 * see a consistent field.
 */
package com.fenberix.extension.audio.play;

import android.media.MediaPlayer;

/**
 * Plays one voice file at a time on the platform's media player.
 */
public class AudioPlayer {

    private MediaPlayer player;

    /** Stops what is playing, then plays path; false (and onPlayException -102) when it cannot. */
    public synchronized boolean play(String path, final PlayListener listener) {
        // Stopping first releases the previous player before its replacement is stored.
        stop();
        final MediaPlayer mp = new MediaPlayer();
        player = mp;
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer m) {
                finish(mp);
                listener.onPlayComplete();
            }
        });
        mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer m, int what, int extra) {
                finish(mp);
                listener.onPlayException(-102, "play error " + what);
                // Returning true marks the error as handled, so MediaPlayer does not also call
                // onCompletion.
                return true;
            }
        });
        try {
            mp.setDataSource(path);
            // prepare() is synchronous, so this call blocks the caller until the file is ready.
            mp.prepare();
            mp.start();
        } catch (Exception e) {
            finish(mp);
            listener.onPlayException(-102, String.valueOf(e.getMessage()));
            return false;
        }
        listener.onPlayStart();
        return true;
    }

    public synchronized boolean isPlaying() {
        return player != null && player.isPlaying();
    }

    /** True when something was playing. */
    public synchronized boolean stop() {
        if (player == null) {
            return false;
        }
        // Reads the state before stopping, so the result shows whether audio was actually playing.
        // A player that exists but is not playing is still released, and the call returns false.
        boolean wasPlaying = player.isPlaying();
        if (wasPlaying) {
            player.stop();
        }
        finish(player);
        return wasPlaying;
    }

    public synchronized void release() {
        stop();
    }

    private synchronized void finish(MediaPlayer mp) {
        mp.release();
        // A late callback from a player that was already replaced releases only that player and
        // leaves the newer one in place.
        if (player == mp) {
            player = null;
        }
    }
}
