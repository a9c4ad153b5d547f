/*
 * Builds speech-discern and file-upload requests on the addresses from ServerUrls and sends them
 * on a client with 60-second timeouts. A SpeechUploader created in the constructor receives a
 * 2-second client for chunk uploads, together with the queued chunks and session listeners passed
 * through here. speechDiscern and uploadFile return calls that are already enqueued, whose results
 * reach the caller's Callback on an OkHttp thread; postRequest returns a call the caller still has
 * to execute or enqueue. rebuildClients and resetClients replace both clients, and calls created
 * before that keep the client they were made on.
 */
package com.fenberix.extension.http;

import android.content.Context;
import android.net.Uri;

import com.yaya.sdk.MLog;
import com.fenberix.session.listener.SessionListener;
import com.fenberix.extension.config.ServerUrls;
import com.fenberix.extension.model.SpeechRequest;
import com.fenberix.extension.utils.FileNameUtils;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * HTTP client for speech discern/upload flows.
 * Keeps a long-timeout and a short-timeout client and delegates chunked uploading to SpeechUploader.
 */
public class SpeechHttpClient {

    private ServerUrls serverUrls;
    private String appId;
    private String fenberixId;
    private Context context;
    private SpeechUploader uploader;

    private Boolean ready = false;
    private Map<Integer, byte[]> pendingData = new HashMap<Integer, byte[]>();
    private SessionListener sessionListener;
    /**
     * Used for speechDiscern, uploadFile and postRequest.
     */
    private OkHttpClient client;
    /**
     * Only handed to the uploader, whose blocking chunk sends then time out after 2 seconds per
     * phase.
     */
    private OkHttpClient quickClient;

    public SpeechHttpClient(ServerUrls serverUrls, String appId, String fenberixId, Context context, boolean proxy) {
        this.serverUrls = serverUrls;
        this.appId = appId;
        this.fenberixId = fenberixId;
        this.context = context;
        uploader = new SpeechUploader(this.serverUrls, this.appId, this.fenberixId, this.context);
        // Builds both clients and passes the quick one to the uploader, which also starts a new
        // UploadSession there.
        rebuildClients(proxy);
    }

    private void rebuildClients(boolean proxy) {
        // Connection, read and write each time out after 60 seconds, and retrying on connection
        // failure lets OkHttp reconnect or try another route.
        client = new OkHttpClient.Builder()
                .writeTimeout(60000, TimeUnit.MILLISECONDS)
                .readTimeout(60000, TimeUnit.MILLISECONDS)
                .connectTimeout(60000, TimeUnit.MILLISECONDS)
                .retryOnConnectionFailure(true)
                .build();

        quickClient = new OkHttpClient.Builder()
                .writeTimeout(2000, TimeUnit.MILLISECONDS)
                .readTimeout(2000, TimeUnit.MILLISECONDS)
                .connectTimeout(2000, TimeUnit.MILLISECONDS)
                .retryOnConnectionFailure(true)
                .build();

        uploader.setHttpClient(quickClient);
    }

    /**
     * If the request has a URL, this is a GET that carries it, URL-encoded, as a parameter;
     * otherwise the local file is POSTed. The other values go into the query as they are.
     */
    public Call speechDiscern(SpeechRequest speechReq, Callback callback) {
        MLog.d("ExtensionHttp", "speechDiscernReq: " + speechReq);
        // Any non-null URL, even an empty one, selects the GET branch.
        boolean usingUrl = !(speechReq.getUrl() == null);
        StringBuilder builder = new StringBuilder(serverUrls.speechDiscernUrl());
        builder.append("?");
        builder.append("appId=" + speechReq.getAppId());
        builder.append("&fenberixId=" + speechReq.getFenberixId());
        builder.append("&textType=" + speechReq.getType());
        builder.append("&format=" + speechReq.getFormat());
        builder.append("&rate=" + speechReq.getSampleRate());
        builder.append("&channel=" + speechReq.getChannel());
        builder.append("&cuid=" + speechReq.getMac());
        builder.append("&len=" + speechReq.getLength());
        builder.append("&lan=" + speechReq.getLanguage());
        builder.append("&expires=" + speechReq.getDuration());
        if (usingUrl) {
            builder.append("&url=" + Uri.encode(speechReq.getUrl()));
        }
        String requestUrl = builder.toString();
        MLog.d("ExtensionHttp", "speechDiscernReq url: " + requestUrl);

        RequestBody requestBody;
        Request request;
        if (usingUrl) {
            request = new Request.Builder().get().url(requestUrl).build();
        } else {
            File file = new File(speechReq.getPath());
            // A missing file is reported through callback.onFailure with a null Call and no
            // request is made; the method then returns null, so callers must allow for that.
            if (!file.exists()) {
                MLog.w("ExtensionHttp", "file not found : " + file.toString());
                if (callback != null) {
                    callback.onFailure(null, new FileNotFoundException(file.toString()));
                }
                return null;
            }
            // The file is streamed as the body of a POST carrying the same query string.
            requestBody = RequestBody.create(MediaType.parse("application/java-achive"), file);
            request = new Request.Builder().post(requestBody).url(requestUrl).build();
        }

        Call call = client.newCall(request);
        // Enqueued on the 60-second client; the returned Call can be used to cancel it.
        call.enqueue(callback);
        return call;
    }

    public Call uploadFile(String path, Callback callback) {
        // The URL is uploadBaseUrl plus table_up?f=<new file name>.amr&t=<appId><formatCode>; for
        // appId 100 and format code 5 the t value is 1005.
        StringBuilder builder = new StringBuilder(serverUrls.uploadBaseUrl()).append("table_up?");
        builder.append("f=").append(FileNameUtils.newFileName(context)).append(".amr");
        builder.append("&t=").append(appId).append(serverUrls.formatCode());
        String tableUpurl = builder.toString();
        MLog.d("ExtensionHttp", "uploadFile " + tableUpurl + "|" + path);
        File file = new File(path);
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/java-achive"), file);
        Request request = new Request.Builder().url(tableUpurl).post(requestBody).build();
        // Sent on the 60-second client, not on the uploader's quick one.
        Call call = client.newCall(request);

        call.enqueue(callback);
        MLog.d("ExtensionHttp", "enqueued");
        return call;
    }

    public Call postRequest(String url, RequestBody requestBody) {
        // Unlike the methods above, the call is only created, not enqueued.
        Request request = new Request.Builder().url(url).post(requestBody).build();
        return client.newCall(request);
    }

    public OkHttpClient getClient() {
        return client;
    }

    public void attachSession(SessionListener listener) {
        sessionListener = listener;
        // The uploader reads the listener's session code at once, so listener must not be null.
        uploader.attachSession(sessionListener);
    }

    public void setSessionListener(final SpeechUploader.UploadListener listener) {
        // Each call makes the uploader start another consumer thread and restart chunk indexes at
        // 0; the wrapper only forwards both callbacks, which arrive on uploader threads.
        uploader.setSession(new SpeechUploader.UploadListener() {
            @Override
            public void onSessionEnd(boolean flag) {
                listener.onSessionEnd(flag);
            }

            @Override
            public void onSessionEndMessage(boolean flag, String message) {
                listener.onSessionEndMessage(flag, message);
            }
        });
    }

    /**
     * Like the constructor, this hands the uploader the 2-second client, so a stalled chunk upload
     * fails fast and is queued again.
     */
    public void resetClients(boolean proxy) {
        client = null;
        quickClient = null;
        client = new OkHttpClient.Builder()
                .writeTimeout(60000, TimeUnit.MILLISECONDS)
                .readTimeout(60000, TimeUnit.MILLISECONDS)
                .connectTimeout(60000, TimeUnit.MILLISECONDS)
                .retryOnConnectionFailure(true)
                .build();

        quickClient = new OkHttpClient.Builder()
                .writeTimeout(2000, TimeUnit.MILLISECONDS)
                .readTimeout(2000, TimeUnit.MILLISECONDS)
                .connectTimeout(2000, TimeUnit.MILLISECONDS)
                .retryOnConnectionFailure(true)
                .build();

        if (uploader != null) {
            // setHttpClient also replaces the uploader's UploadSession.
            uploader.setHttpClient(quickClient);
        }
    }

    public void queueChunk(byte[] data, int len, int discernFlag, int finishFlag, String fileId) {
        // The uploader numbers the chunk itself, one more than the previous push, and queues it
        // only if it has data or ends the file.
        uploader.pushChunk(data, len, discernFlag, finishFlag, fileId);
    }

    public void queueChunkBackup(byte[] data, int len, int discernFlag, int finishFlag, String fileId) {
        // Goes to the uploader's separate discern queue, which has its own index counter that
        // setSession does not reset.
        uploader.pushDiscernChunk(data, len, discernFlag, finishFlag, fileId);
    }
}
