/*
 * Builds a form from a TextTurnRequest and posts it asynchronously through SpeechHttpClient to the
 * address ServerUrls picks for the env. It then parses the JSON reply. Network failures and parsed
 * or malformed replies all pass through one answer helper that posts to the main thread, so the
 * listener is called there.
 */
package com.fenberix.extension.audio;

import android.os.Handler;
import android.os.Looper;

import com.fenberix.extension.LiteIm;
import com.fenberix.extension.bean.TextTurnRequest;
import com.fenberix.extension.config.ServerUrls;
import com.fenberix.extension.http.SpeechHttpClient;
import com.yaya.sdk.MLog;
import com.yaya.sdk.RTV;

import org.json.JSONObject;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Response;

/**
 * Text to audio: posts the request to the env's text2audio address and answers through
 * onTextVoiceMeassage on the main thread: "0" with the audio file's URL, otherwise the server's
 * result code (or "-1" for a transport or parse error) and message.
 */
public class TextToAudio {

    /**
     * Bound to the main looper when constructed, so a TextToAudio may be created on any thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public void convert(SpeechHttpClient http, TextTurnRequest req, final LiteIm.OnMessageNotifyListener listener, RTV.Env env) {
        FormBody body = new FormBody.Builder()
                .add("appId", String.valueOf(req.getAppId()))
                .add("fenberixId", String.valueOf(req.getFenberixId()))
                .add("text", req.getText())
                .add("time", String.valueOf(req.getTime()))
                .add("format", req.getFormat())
                .build();
        http.postRequest(ServerUrls.urlForEnv(env), body).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Transport failures report "-1" with the exception's message and no URL.
                answer("-1", e.getMessage(), null);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body can be read only once, so it is kept as a string before the response is
                // closed and parsed.
                String res = response.body().string();
                response.close();
                try {
                    JSONObject json = new JSONObject(res);
                    // A missing or non-integer result throws and lands in the catch. msg defaults
                    // to empty text and url to null. For example, {"result":0,"url":"u"} yields
                    // "0", "" and "u".
                    answer(String.valueOf(json.getInt("result")), json.optString("msg"), json.optString("url", null));
                } catch (Exception e) {
                    // Logs the raw reply so a malformed answer can be inspected.
                    MLog.w("TextToAudio", "bad answer: " + res);
                    answer("-1", "bad response", null);
                }
            }

            private void answer(final String code, final String msg, final String url) {
                // Posting moves the listener call off the HTTP callback thread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onTextVoiceMeassage(code, msg, url);
                    }
                });
            }
        });
    }
}
