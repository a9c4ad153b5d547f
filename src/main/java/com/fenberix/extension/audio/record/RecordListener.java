/*
 * The host passes this listener to each LiteIm.startVoiceRecord overload to hear about its
 * recording.
 */
package com.fenberix.extension.audio.record;

/**
 * The host's recording listener: the local path and length, plus the uploaded URL (modes 2, 3)
 * and the recognized text (mode 3).
 */
public interface RecordListener {
    void onRecordStart();

    void onRecordFinish(String path, long length, String url, String text, String expand);

    void onRecordException(int code, String msg);
}
