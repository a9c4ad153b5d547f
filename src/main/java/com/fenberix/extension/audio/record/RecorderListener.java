/*
 * Internal counterpart of RecordListener that RecordingState gives each take. It also streams
 * every encoded frame as soon as it is produced.
 */
package com.fenberix.extension.audio.record;

/**
 * What RecorderTask reports, always on the main thread.
 */
public interface RecorderListener {
    void onRecordStart();

    /** One encoded AMR-NB frame (32 bytes, header byte first). */
    void onEncodedFrame(byte[] frame);

    void onRecordError(int code, String msg);

    void onRecordFinish(String path, long length, String tag);
}
