/*
 * Every public call builds a form body or an audio body and funnels into post. post resolves the
 * service's base URL from TranslatorManager at call time and keeps the Call in a shared set until
 * it finishes. It then parses the body with JsonUtil and reads its result field separately. Local
 * failures, such as a missing file, go through the same main-thread path as server errors.
 */
package com.fenberix.extension.translate;

import android.os.Handler;
import android.os.Looper;

import com.fenberix.extension.config.ServerUrls;
import com.fenberix.extension.http.SpeechHttpClient;
import com.fenberix.extension.translate.env.TranslatorManager;
import com.fenberix.extension.translate.model.QuerySupportLanguageRes;
import com.fenberix.extension.translate.model.QueryVoiceTranslateResultRes;
import com.fenberix.extension.translate.model.VoiceTranslateRes;
import com.fenberix.extension.utils.JsonUtil;

import org.json.JSONObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Voice translation against the current environment's service (TranslatorManager). Answers reach
 * the callback on the main thread: onResult for result 0, otherwise onError with the server's
 * code and message. release() cancels what is in flight and refuses later calls.
 */
public class Translator {

    private final String appId;
    private final SpeechHttpClient http;
    /**
     * Bound to the main looper, so callbacks run on the UI thread whichever thread OkHttp answers
     * on.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Holds the calls in flight: post adds each one and both callbacks remove it, so release
     * cancels only calls that have not finished.
     */
    private final Set<Call> calls = Collections.synchronizedSet(new HashSet<Call>());
    /**
     * Volatile, so a release on one thread is seen by the next post on another.
     */
    private volatile boolean released;

    public Translator(String appId, SpeechHttpClient http) {
        this.appId = appId;
        this.http = http;
    }

    public void querySupportLang(String src, String dest, ResultCallback<QuerySupportLanguageRes> cb) {
        // String.valueOf turns a null src or dest into the text null rather than failing.
        FormBody body = new FormBody.Builder().add("appId", appId).add("from", String.valueOf(src))
                .add("to", String.valueOf(dest)).build();
        post("/translate/supportLang", body, QuerySupportLanguageRes.class, cb);
    }

    /**
     * The appId parameter, not the field, goes into the request body.
     */
    public void queryTranslateResult(String id, String appId, ResultCallback<QueryVoiceTranslateResultRes> cb) {
        FormBody body = new FormBody.Builder().add("appId", String.valueOf(appId))
                .add("translateId", String.valueOf(id)).build();
        post("/translate/result", body, QueryVoiceTranslateResultRes.class, cb);
    }

    public void translateVoice(String path, String src, String dest, String appId, String srcText, ResultCallback<VoiceTranslateRes> cb) {
        // A null or missing path fails with FileNotFoundException carrying the path text, before
        // any request is built.
        File file = path == null ? null : new File(path);
        if (file == null || !file.exists()) {
            fail(cb, new FileNotFoundException(String.valueOf(path)));
            return;
        }
        // The audio is the raw body, so the other inputs travel as query parameters. Each optional
        // one is left out when null, while a null appId is sent as the text null.
        HttpUrl.Builder url = HttpUrl.get(address("/translate/voice")).newBuilder()
                .addQueryParameter("appId", String.valueOf(appId));
        if (src != null) {
            url.addQueryParameter("from", src);
        }
        if (dest != null) {
            url.addQueryParameter("to", dest);
        }
        if (srcText != null) {
            url.addQueryParameter("srcText", srcText);
        }
        // The URL is already complete and does not start with /, so post uses it as it is.
        post(url.build().toString(), RequestBody.create(MediaType.parse("audio/amr"), file), VoiceTranslateRes.class, cb);
    }

    public void release() {
        released = true;
        // Iterating a synchronized set needs its lock held, and holding it makes a callback's
        // remove wait until the loop ends. OkHttp reports a cancelled call through onFailure, so
        // its callback still gets onError.
        synchronized (calls) {
            for (Call call : calls) {
                call.cancel();
            }
            calls.clear();
        }
    }

    private String address(String path) {
        // Read on every request, so a service switched in TranslatorManager applies to the next
        // call; ServerUrls.server receives the base URL joined with the path.
        return ServerUrls.server(TranslatorManager.getInstance().getTranslator().baseUrl() + path);
    }

    private <T> void post(String pathOrUrl, RequestBody body, final Class<T> type, final ResultCallback<T> cb) {
        // After release, every new request fails at once with IllegalStateException instead of
        // reaching the network.
        if (released) {
            fail(cb, new IllegalStateException("translator released"));
            return;
        }
        // Paths that begin with / are resolved against the current service; anything else is taken
        // as a complete URL.
        final Call call = http.postRequest(pathOrUrl.startsWith("/") ? address(pathOrUrl) : pathOrUrl, body);
        calls.add(call);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call c, IOException e) {
                calls.remove(call);
                fail(cb, e);
            }

            @Override
            public void onResponse(Call c, Response response) throws IOException {
                calls.remove(call);
                // The body is read in full before the response is closed, because it is parsed
                // twice below.
                final String res = response.body().string();
                response.close();
                final T value = JsonUtil.fromJson(res, type);
                int result;
                String msg;
                try {
                    // result comes from the raw JSON, not from the bean. A missing or non-numeric
                    // result, or a body that does not parse, becomes -1 with the message bad
                    // response.
                    JSONObject json = new JSONObject(res);
                    result = json.getInt("result");
                    msg = json.optString("msg");
                } catch (Exception e) {
                    result = -1;
                    msg = "bad response";
                }
                // The request fails when the bean does not parse or when result is nonzero. For
                // example, {"result":3,"msg":"x"} reaches onError as an Exception with the message
                // 3: x.
                if (value == null || result != 0) {
                    fail(cb, new Exception(result + ": " + msg));
                    return;
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A null callback is allowed; the outcome is then dropped.
                        if (cb != null) {
                            cb.onResult(value);
                        }
                    }
                });
            }
        });
    }

    /**
     * Always posts, even when called on the main thread, so onError never runs inside the caller's
     * own call.
     */
    private void fail(final ResultCallback<?> cb, final Exception e) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (cb != null) {
                    cb.onError(e);
                }
            }
        });
    }
}
