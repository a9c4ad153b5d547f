/*
 * Numbers AMR chunks from 0 as pushChunk receives them and puts them on an unbounded queue. The
 * consumer thread that setSession starts hands each chunk to its own thread for a blocking POST to
 * the upload address, and the first chunk is prefixed with a file header. A rejected chunk is
 * queued again after a pause. The chunk marked final ends the session, and when the server accepts
 * it an UploadEvent of type 2 carries the file URL; with discernFlag 1, submitUrlForDiscern then
 * asks for a transcript that arrives as type 1. sendCount and running are shared between the
 * caller, the consumer and the send threads. Sends fail until setHttpClient has supplied a client,
 * and setSession should precede a session's pushes, since it restarts the index.
 */
package com.fenberix.extension.http;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.fenberix.session.UploadSession;
import com.fenberix.session.listener.SessionListener;
import com.fenberix.extension.config.ServerUrls;
import com.fenberix.extension.bean.AudioChunk;
import com.fenberix.extension.event.DiscernResult;
import com.fenberix.extension.event.EventBus;
import com.fenberix.extension.event.EventPayload;
import com.fenberix.extension.event.UploadEvent;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the queuing and uploading of AMR chunks plus related discern calls.
 */
public class SpeechUploader {

    /**
     * Both callbacks are called from threads this class starts, never from the caller's thread.
     */
    public interface UploadListener {
        void onSessionEnd(boolean flag);

        void onSessionEndMessage(boolean flag, String message);
    }

    private static final Logger logger = Logger.getLogger("main");

    private ServerUrls serverUrls;
    private String appId;
    private String fenberixId;
    private Context context;

    private OkHttpClient httpClient;
    private UploadSession session;

    private int sessionCode = -1;
    /**
     * Index of the last chunk pushed; -1 means none yet, so the first push gets index 0.
     */
    private int sendCount = -1;
    /**
     * Same counting for the discern queue, starting at -1 once per instance.
     */
    private int pendingCount = -1;

    private ConcurrentMap<Integer, AudioChunk> chunkMap = new ConcurrentHashMap<Integer, AudioChunk>();
    /**
     * Unbounded, so put never waits for space; it also carries the index -1 end marker.
     */
    private LinkedBlockingDeque<AudioChunk> uploadQueue = new LinkedBlockingDeque<AudioChunk>();
    private LinkedBlockingDeque<AudioChunk> discernQueue = new LinkedBlockingDeque<AudioChunk>();

    /**
     * Set by a chunk with finishFlag 1; the session ends when that chunk's own send is done.
     */
    private int finishRequested = 0;
    private int finishRequestedBackup = 0;
    /**
     * Read by the consumer loop and cleared by the send thread of the final chunk; volatile, so
     * the loop sees the change.
     */
    private volatile boolean running = true;
    private boolean started = true;
    private SessionListener sessionListener;
    private ExecutorService executor = Executors.newSingleThreadExecutor();

    public SpeechUploader(ServerUrls serverUrls, String appId, String fenberixId, Context context) {
        this.serverUrls = serverUrls;
        this.appId = appId;
        this.fenberixId = fenberixId;
        this.context = context;
    }

    /**
     * dataSize is always index + 1, so index 4 gives dataSize=5; fileId and the other values are
     * appended unencoded.
     */
    private String buildUploadUrl(int discernFlag, int finishFlag, String fileId, int index) {
        return serverUrls.uploadFileUrl()
                + "?appId=" + appId
                + "&fenberixId=" + fenberixId
                + "&format=amr"
                + "&needDiscern=" + discernFlag
                + "&fileId=" + fileId
                + "&dataIndex=" + index
                + "&dataSize=" + (index + 1)
                + "&finishFlag=" + finishFlag;
    }

    private void enqueueUploadChunk(byte[] data, int len, int discernFlag, int finishFlag, String fileId, int index) {
        AudioChunk chunk = new AudioChunk();
        chunk.setData(data);
        chunk.setLength(len);
        chunk.setDiscernFlag(discernFlag);
        chunk.setFinishFlag(finishFlag);
        chunk.setFileId(fileId);
        chunk.setIndex(index);
        try {
            // An interrupted put is printed and the chunk is not queued; otherwise the unbounded
            // deque does not block.
            uploadQueue.put(chunk);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void enqueueDiscernChunk(byte[] data, int len, int discernFlag, int finishFlag, String fileId, int index) {
        AudioChunk chunk = new AudioChunk();
        chunk.setData(data);
        chunk.setLength(len);
        chunk.setDiscernFlag(discernFlag);
        chunk.setFinishFlag(finishFlag);
        chunk.setFileId(fileId);
        chunk.setIndex(index);
        try {
            discernQueue.put(chunk);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void attachSession(final SessionListener listener) {
        sessionListener = listener;
        sessionCode = listener.getSessionCode();
    }

    /**
     * Starts one consumer thread per call, and the session's chunk indexes at 0 again. Each chunk
     * taken is sent on a new thread, so uploads overlap and may finish out of order. A failed send
     * puts the chunk back at the tail after a second, three times at most.
     */
    public void setSession(final UploadListener listener) {
        // Resets the upload index only; pendingCount, running and the queue's contents are left as
        // they are.
        sendCount = -1;
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (running) {
                    Log.i("Turbo", "Start");
                    try {
                        // Blocks until a chunk or the end marker arrives.
                        final AudioChunk chunk = uploadQueue.take();
                        // a chunk with index -1 marks the end of the session
                        if (chunk.getIndex() != -1) {
                            Thread sendThread = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    // sendChunk blocks this thread for the whole request, so the
                                    // consumer can take the next chunk meanwhile.
                                    final boolean sent = sendChunk(chunk.getData(), chunk.getLength(), chunk.getDiscernFlag(), chunk.getFinishFlag(), chunk.getFileId(), chunk.getIndex());
                                    if (!sent) {
                                        // The retry count records re-queues: counts 0, 1 and 2
                                        // pass, so a chunk is sent at most four times before it is
                                        // given up.
                                        if (chunk.getRetries() < 3) {
                                            chunk.setRetries(chunk.getRetries() + 1);
                                            try {
                                                // The one-second pause runs on the send thread, so
                                                // the consumer and other uploads are not held back.
                                                Thread.sleep(1000);
                                                uploadQueue.put(chunk);
                                            } catch (InterruptedException e) {
                                                e.printStackTrace();
                                            }
                                            // Returning here keeps a final chunk that is being
                                            // retried from ending the session yet.
                                            return;
                                        }
                                        // Given up: the final chunk ends the session below with a
                                        // failed URL event (code 1); any other stops the take.
                                        if (chunk.getFinishFlag() == 1) {
                                            EventPayload failed = new EventPayload();
                                            failed.setCode(1);
                                            EventBus.getInstance().post(new UploadEvent(2, failed));
                                        } else {
                                            listener.onSessionEnd(false);
                                        }
                                    }

                                    // The session ends once its final chunk is sent or given up,
                                    // even while earlier chunks are still on their way.
                                    // onSessionEnd gets false and an index -1 marker wakes the
                                    // consumer out of take().
                                    if (chunk.getFinishFlag() == 1) {
                                        running = false;
                                        listener.onSessionEnd(running);
                                        finishRequested = 0;
                                        try {
                                            AudioChunk endChunk = new AudioChunk();
                                            endChunk.setIndex(-1);
                                            uploadQueue.put(endChunk);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            });
                            sendThread.start();
                            continue;
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        // An interrupted take does not end the loop; it waits again while running
                        // holds.
                        continue;
                    }
                    // Reached only for the index -1 marker, since every other chunk continues
                    // above.
                    break;
                }
                Log.i("Turbo", "End");
                // running is set true again so that a later setSession loop runs, and the end
                // message then reports true with no text.
                running = true;
                listener.onSessionEndMessage(running,null);
            }
        }).start();
    }

    public void setHttpClient(OkHttpClient client) {
        httpClient = client;
        // Every change of client also starts a new UploadSession.
        session = new UploadSession();
    }

    /**
     * The result arrives as UploadEvent type 1. A failed request, a non-zero result or an answer
     * that does not read still posts code 0 with content " ", so listeners see blank text rather
     * than an error code.
     */
    public void submitUrlForDiscern(final String url) {
        // The form-style parameters are sent as an octet-stream body to the discern upload
        // address.
        String params = buildDiscernParams(url);
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/octet-stream"), params);
        Request request = new Request.Builder().url(serverUrls.speechDiscernUploadUrl()).post(requestBody).build();
        // Asynchronous on the current client; the event is posted from OkHttp's callback thread.
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                DiscernResult discernResult = new DiscernResult();
                discernResult.setUrl(url);
                discernResult.setContent(" ");
                EventPayload eventPayload = new EventPayload();
                eventPayload.setCode(0);
                eventPayload.setResult(discernResult);
                EventBus.getInstance().post(new UploadEvent(1, eventPayload));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String res = response.body().string();
                try {
                    JSONObject reader = new JSONObject(res);
                    // Only result 0 yields the server's url and content; any other value reuses
                    // onFailure with the reply text as its message.
                    if ((Integer) reader.get("result") == 0) {
                        DiscernResult discernResult = new DiscernResult();
                        discernResult.setUrl((String) reader.get("url"));
                        discernResult.setContent((String) reader.get("content"));
                        EventPayload eventPayload = new EventPayload();
                        eventPayload.setCode(0);
                        eventPayload.setResult(discernResult);
                        EventBus.getInstance().post(new UploadEvent(1, eventPayload));
                    } else {
                        onFailure(call, new IOException(res));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // An answer that is not JSON, or that lacks result, url or content, falls
                    // through to the same blank result.
                    onFailure(call, new IOException(e));
                }
            }
        });
    }
    /**
     * The index advances even for an empty chunk, which is queued only when it carries finishFlag 1,
     * so the last-marked chunk always reaches the server.
     */
    public void pushChunk(byte[] data, int len, int discernFlag, int finishFlag, String fileId) {
        // For example, pushes with len 0, then 10, then 0, then a final chunk give the 10-byte
        // chunk index 1 and the final chunk index 3, while indexes 0 and 2 are never sent.
        sendCount += 1;
        if (len != 0 || finishFlag == 1) {
            enqueueUploadChunk(data, len, discernFlag, finishFlag, fileId, sendCount);
        }
        if (finishFlag == 1) {
            finishRequested = 1;
        }
    }

    public boolean sendChunk(byte[] data, int len, int discernFlag, int finishFlag, String fileId, int index) {
        final boolean[] uploadResult = new boolean[1];
        // body leaves 6 bytes in front for the header; for len 320 the first chunk sends 326
        // bytes.
        byte[] body = new byte[len + 6];
        byte[] bodyTemp = new byte[len];
        RequestBody requestBody;

        // the first chunk carries the AMR file header
        if (index == 0) {
            System.arraycopy("#!AMR\n".getBytes(), 0, body, 0, 6);
            System.arraycopy(data, 0, body, 6, len);
            requestBody = RequestBody.create(MediaType.parse("application/octet-stream"), body);

        } else {
            // Later chunks send exactly len bytes, copied so that a longer data array is cut to
            // len.
            System.arraycopy(data, 0, bodyTemp, 0, len);
            requestBody = RequestBody.create(MediaType.parse("application/octet-stream"), bodyTemp);

        }

        String uploadUrl = buildUploadUrl(discernFlag, finishFlag, fileId, index);
        Request request = new Request.Builder().url(uploadUrl).post(requestBody).build();

        try {
            // Blocking call on the client given to setHttpClient; with the 2-second client each
            // phase times out quickly and the chunk is retried.
            Response response = httpClient.newCall(request).execute();
            String res = response.body().string();

            JSONObject reader = new JSONObject(res);
            // The result value is cast to int, and a reply whose result is 0 counts as sent for
            // any chunk.
            int result = (int) reader.get("result");
            if (result == 0) {
                // Only the final chunk reports the stored file URL, as UploadEvent type 2 with
                // empty content.
                if (finishFlag == 1) {
                    uploadResult[0] = true;
                    DiscernResult discernResult = new DiscernResult();
                    discernResult.setUrl((String) reader.get("url"));
                    discernResult.setContent("");
                    EventPayload eventPayload = new EventPayload();
                    eventPayload.setCode(0);
                    eventPayload.setResult(discernResult);
                    EventBus.getInstance().post(new UploadEvent(2, eventPayload));
                    // Transcription is requested only for the final chunk and only with
                    // discernFlag 1; it runs asynchronously after this method returns.
                    if (discernFlag == 1) {
                        submitUrlForDiscern((String) reader.get("url"));
                    }
                }
                uploadResult[0] = true;
            } else {
                uploadResult[0] = false;
            }
        } catch (Exception e) {
            // Any exception, including a missing httpClient or a reply without the expected
            // fields, leaves the result false, which makes the caller retry.
            e.printStackTrace();
        }
        return uploadResult[0];
    }

    /**
     * All values are fixed apart from appId, fenberixId and the encoded url; cuid is a new random
     * UUID with its dashes removed, 32 hex characters, on every call.
     */
    public String buildDiscernParams(String url) {
        return "appId=" + appId
                + "&fenberixId=" + fenberixId
                + "&format=amr"
                + "&rate=8000"
                + "&channel=1"
                + "&url=" + Uri.encode(url)
                + "&lan=zh"
                + "&textType=0"
                + "&len=960"
                + "&extName=amr"
                + "&cuid=" + UUID.randomUUID().toString().replace("-", "");
    }

    public void pushDiscernChunk(byte[] data, int len, int discernFlag, int finishFlag, String fileId) {
        // Mirrors pushChunk, but with the discern counter and queue; setSession never resets this
        // counter.
        pendingCount++;
        if (len != 0 || finishFlag == 1) {
            enqueueDiscernChunk(data, len, discernFlag, finishFlag, fileId, pendingCount);
        }
        if (finishFlag == 1) {
            finishRequestedBackup = 1;
        }
    }
}
