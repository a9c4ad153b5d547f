/*
 * Every call goes through post(): the URL from ApiUrlBuilder is passed through resolveUrl, the
 * parameters become form fields, and the request is sent on one shared OkHttpClient. create(),
 * createRaw() and send() differ only in how they treat the answer text. A missing or unreadable
 * answer becomes an empty JSONObject through parse().
 */
package com.q1.sdk.internal.report;

import android.text.TextUtils;

import com.q1.sdk.internal.SdkLog;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

/**
 * Posts a command's parameters, form-encoded, to the URL ApiUrlBuilder names for it and returns
 * the server's JSON answer. Blocking: call it off the main thread. The system property q1.server
 * (for example http://127.0.0.1:8080) replaces the URL's scheme, host and port, keeping its path.
 * A request that fails (no connection, no JSON) yields an empty JSONObject, whose code reads as
 * -9 (ResponseParser).
 */
public final class RequestFactory {

    /**
     * One client serves every call and shares its connection pool. A call fails with an
     * IOException after 15 s trying to connect or 20 s waiting on a read, and post() turns that
     * into null.
     */
    private static final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .build();

    private RequestFactory() {
    }

    /** Posts the command; the answer may come wrapped (JSONP or an XML string), the object is taken out. */
    public static JSONObject create(int command, Map<String, Object> params) {
        String body = post(command, params);
        if (body != null) {
            // Only the text from the first '{' to the last '}' is kept, so "cb({\"code\":0});"
            // becomes "{\"code\":0}". With no '{', or no '}' after it, the text is passed to
            // parse() whole.
            int start = body.indexOf('{');
            int end = body.lastIndexOf('}');
            if (start >= 0 && end > start) {
                body = body.substring(start, end + 1);
            }
        }
        return parse(body);
    }

    /** Posts the command and reads the answer as plain JSON. */
    public static JSONObject createRaw(int command, Map<String, Object> params) {
        return parse(post(command, params));
    }

    /** Posts a log command; the answer is only logged. */
    public static void send(int command, Map<String, Object> params) {
        String body = post(command, params);
        // The answer is not parsed, and a failed post logs "null".
        SdkLog.logInfo("RequestFactory", "send " + command + " -> " + body);
    }

    static String resolveUrl(String url) {
        String server = System.getProperty("q1.server");
        if (TextUtils.isEmpty(server)) {
            return url;
        }
        int schemeEnd = url.indexOf("://");
        int pathStart = schemeEnd < 0 ? -1 : url.indexOf('/', schemeEnd + 3);
        String path = pathStart < 0 ? "/" : url.substring(pathStart);
        // A server value ending in '/' loses that slash; otherwise joining it with a path that
        // starts with '/' would give "//".
        if (server.endsWith("/")) {
            server = server.substring(0, server.length() - 1);
        }
        return server + path;
    }

    private static String post(int command, Map<String, Object> params) {
        String url = resolveUrl(ApiUrlBuilder.buildApiUrl(command));
        FormBody.Builder form = new FormBody.Builder();
        if (params != null) {
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                Object value = entry.getValue();
                // Null values are sent as empty fields and everything else through String.valueOf,
                // so 5 becomes "5" and true becomes "true".
                form.add(entry.getKey(), value == null ? "" : String.valueOf(value));
            }
        }
        Request request = new Request.Builder().url(url).post(form.build()).build();
        SdkLog.logInfo("RequestFactory", "POST " + url + " " + params);
        // try-with-resources closes the response. The HTTP status is only logged, so the text of
        // an error page is still returned and parsed.
        try (Response response = client.newCall(request).execute()) {
            ResponseBody body = response.body();
            String text = body == null ? null : body.string();
            SdkLog.logInfo("RequestFactory", "answer " + response.code() + " " + text);
            return text;
        } catch (IOException e) {
            // Only an IOException, such as no connection or a timeout, is caught here; it is read
            // as no answer.
            SdkLog.logError("request " + command + " failed: " + e);
            return null;
        }
    }

    private static JSONObject parse(String body) {
        // With no answer the result is an empty object, so ResponseParser.getCode reads -9.
        if (body == null) {
            return new JSONObject();
        }
        try {
            return new JSONObject(body);
        } catch (Exception e) {
            SdkLog.logError("not JSON: " + body);
            return new JSONObject();
        }
    }
}
