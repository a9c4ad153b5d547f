/*
 * Per-play callbacks from AudioPlayer. Errors arrive as a code, such as -102, with a message.
 */
package com.fenberix.extension.audio.play;

public interface PlayListener {
    void onPlayStart();

    void onPlayComplete();

    void onPlayException(int code, String msg);
}
