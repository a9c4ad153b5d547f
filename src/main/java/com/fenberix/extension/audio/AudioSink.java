/*
 * Single instance that turns each PCM frame into a volume figure for the LiteIm volume listener.
 */
package com.fenberix.extension.audio;

import android.os.Handler;
import android.os.Looper;

import com.fenberix.extension.LiteIm;
import com.fenberix.extension.YayaLiteIM;

/**
 * Takes every recorded PCM frame and tells the volume listener waiting on YayaLiteIM its level
 * (0..100, from the frame's RMS) on the main thread.
 */
public class AudioSink {

    private static final AudioSink INSTANCE = new AudioSink();
    private final Handler handler = new Handler(Looper.getMainLooper());

    public static AudioSink getInstance() {
        return INSTANCE;
    }

    public void write(short[] pcm) {
        // The listener is fetched on every frame, so setting or clearing it takes effect from the
        // next frame.
        final LiteIm.VolumeNotifyListener listener = ((YayaLiteIM) YayaLiteIM.getInstance()).getVolumeNotifyListener();
        // Skips all work when nobody listens. The empty check also prevents a division by zero.
        if (listener == null || pcm.length == 0) {
            return;
        }
        double sum = 0;
        for (short s : pcm) {
            sum += (double) s * s;
        }
        // The RMS is scaled against full scale 32768. For example, a frame of constant 16384 gives
        // RMS 16384 and volume 50, while constant -32768 gives 100, which min caps.
        final int volume = (int) Math.min(100, Math.sqrt(sum / pcm.length) * 100 / 32768);
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onVolumeNotify(volume);
            }
        });
    }
}
