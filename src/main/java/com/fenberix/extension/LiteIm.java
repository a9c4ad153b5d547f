/*
 * Declares the whole host-facing API of the voice extension, together with the listener and
 * callback types that its operations answer through. Most calls return void and report through the
 * callback passed with them or the registered listeners. Only the boolean start, stop and state
 * calls and the get*Message converters return a result directly.
 */
package com.fenberix.extension;

import android.content.Context;

import com.yaya.sdk.RTV;
import com.yaya.sdk.tlv.protocol.message.TextMessageNotify;
import com.fenberix.extension.audio.play.PlayListener;
import com.fenberix.extension.audio.record.RecordListener;
import com.fenberix.extension.bean.RichMessage;
import com.fenberix.extension.bean.TextMessage;
import com.fenberix.extension.bean.VoiceMessage;
import com.fenberix.extension.model.SendRichMessageResp;
import com.fenberix.extension.model.SendTextMessageResp;
import com.fenberix.extension.model.SendVoiceMessageResp;
import com.fenberix.extension.model.SpeechDiscernResp;
import com.fenberix.extension.model.UploadFileRespInfo;
import com.fenberix.extension.translate.ResultCallback;
import com.fenberix.extension.translate.model.QuerySupportLanguageRes;
import com.fenberix.extension.translate.model.QueryVoiceTranslateResultRes;
import com.fenberix.extension.translate.model.VoiceTranslateRes;

/**
 * The voice extension as the host sees it: recording, playback, upload, room messages, speech
 * recognition, text to audio and voice translation. YayaLiteIM.getInstance() returns it.
 */
public interface LiteIm {

    /**
     * Spoken language given to speechDiscern and speechDiscernByUrl.
     */
    enum LANGUAGE { Chinese, English, Cantonese }

    /**
     * Script of the recognized text for the same two calls.
     */
    enum TYPE { SimplifiedChinese, TraditionalChinese }

    /**
     * Duration options for the speech recognition calls, ordered from Permanent down to SixHour.
     */
    enum DURATION { Permanent, OneYear, SixMonth, ThreeMonth, OneMonth, TwoWeek, OneWeek, ThreeDay, OneDay, SixHour }

    /**
     * Receives incoming room messages and text-to-audio answers. It is registered through
     * setOnMessageNotifyListener and is also accepted by TextSendind.
     */
    interface OnMessageNotifyListener {
        /** Text to audio: code "0" with the audio file's URL, otherwise an error code and message. */
        void onTextVoiceMeassage(String code, String msg, String audioUrl);

        void onRichMessage(RichMessage richMessage);

        void onVoiceMessage(VoiceMessage voiceMessage);

        void onTextMessage(TextMessage textMessage);
    }

    /**
     * AudioSink fetches this listener for every recorded frame and calls it on the main thread.
     */
    interface VolumeNotifyListener {
        /** The recorded level, 0..100, for each 20 ms frame. */
        void onVolumeNotify(int volume);
    }

    interface SendRichMessageCallBack {
        void onSendRichMessage(SendRichMessageResp resp);
    }

    interface SendTextMessageCallBack {
        void onSendTextMessage(SendTextMessageResp resp);
    }

    interface SendVoiceMessageCallBack {
        void onSendVoiceMessage(SendVoiceMessageResp resp);
    }

    interface SpeechDiscernCallback {
        void onSpeechDiscernSuccess(SpeechDiscernResp resp, String requestId);

        void onSpeechDiscernFail(int code, String msg);
    }

    interface UploadVoiceMessageCallback {
        void onUploadVoiceMessageSuccess(UploadFileRespInfo info);

        void onUploadVoiceMessageFail(int code, String msg);
    }

    /**
     * On success the built message comes back. On failure only a message text comes back.
     */
    interface UploadAndSendRichMessageCallBack {
        void onSendSuccess(RichMessage message);

        void onSendFail(String msg);
    }

    /**
     * Same shape as the rich variant: the built voice message on success, only a message text on
     * failure.
     */
    interface UploadAndSendVoiceMessageCallBack {
        void onSendSuccess(VoiceMessage message);

        void onSendFail(String msg);
    }

    void TextSendind(String text, String time, OnMessageNotifyListener textAudioCallback);

    void deleFormPath(String path);

    void destroy();

    void downloadVoiceByUrl(String url, String expand, ResultCallback callback);

    /**
     * The three converters take the same notify type, one per message kind.
     */
    RichMessage getRichMessage(TextMessageNotify textMessageNotify);

    TextMessage getTextMessage(TextMessageNotify textMessageNotify);

    VoiceMessage getVoiceMessage(TextMessageNotify textMessageNotify);

    void init(Context context, RTV.Env env, String appId);

    boolean isPlaying();

    boolean isRecording();

    void querySupportLang(String srcLang, String destLang, ResultCallback<QuerySupportLanguageRes> resultCallback);

    void queryVoiceTranslateResult(String translateId, String appid, ResultCallback<QueryVoiceTranslateResultRes> resultCallback);

    /**
     * Sends text and a voice URL together. The SendRichMessageResp result code tells which part
     * was missing or whether the upload failed.
     */
    void sendRichMessage(String text, String voiceUrl, long length, String expand, SendRichMessageCallBack callback);

    void sendShutupReq(long roomId, int chatType, int duration, int shutupOrOpen);

    void sendTextMessage(String text, String expand, SendTextMessageCallBack callback);

    void sendVoiceMessage(String voiceUrl, long length, String expand, SendVoiceMessageCallBack callback);

    void setIsProxy(boolean isProxy);

    void setMaxVoiceCacheSize(int size);

    void setOnMessageNotifyListener(OnMessageNotifyListener onMessageNotifyListener);

    void setVolumeNotifyListener(VolumeNotifyListener volumeNotifyListener);

    void speechDiscern(LANGUAGE language, TYPE type, String filePath, DURATION duration, SpeechDiscernCallback callback, String requestId);

    void speechDiscernByUrl(LANGUAGE language, TYPE type, String url, DURATION duration, SpeechDiscernCallback callback, String requestId);

    /**
     * Returns whether playback began. The URL form below returns nothing and reports only through
     * its listener.
     */
    boolean startPlayVoice(String filePath, PlayListener playCompletionListener);

    void startPlayVoiceByUrl(String url, String expand, PlayListener playCompletionListener);

    /**
     * The shorter overloads below leave out duration, then mode. Per RecordListener, mode 2 also
     * uploads the take and mode 3 also recognizes it.
     */
    boolean startVoiceRecord(String path, int mode, int duration, RecordListener listener, String expand);

    boolean startVoiceRecord(String path, int mode, RecordListener listener, String expand);

    boolean startVoiceRecord(String path, RecordListener listener, String expand);

    boolean stopPlayVoice();

    boolean stopVoiceRecord();

    void translateVoice(String path, String srcLang, String destLang, String appId, String srcText, ResultCallback<VoiceTranslateRes> resultCallback);

    void uploadAndSendRichMessage(String voiceFilePath, long length, UploadAndSendRichMessageCallBack callBack);

    void uploadAndSendVoiceMessage(String voiceFilePath, long length, UploadAndSendVoiceMessageCallBack callBack);

    void uploadVoiceMessage(String path, UploadVoiceMessageCallback callback);
}
