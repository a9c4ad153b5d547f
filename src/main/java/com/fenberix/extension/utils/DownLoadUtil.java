/*
 * Fetches a URL with a blocking OkHttp call on a ThreadManager thread and streams the body to
 * savePath. It then posts one success or failure callback to the main thread. Any failure, from a
 * non-2xx status to an exception while writing, becomes the message passed to DownLoadFail.
 */
package com.fenberix.extension.utils;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Downloads a voice file to a path on the ThreadManager pool and reports on the main thread.
 */
public class DownLoadUtil {

    public interface DownLoadVoiceFileCallBack {
        void DownLoadSuccess(String path);

        void DownLoadFail(String path, String msg);
    }

    /**
     * One client shared by every download: 30 seconds to connect and 60 seconds between reads.
     */
    private static final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS).readTimeout(60, TimeUnit.SECONDS).build();
    private static final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * callBack is called without a null check, so it must not be null.
     */
    public static void downLoadVoiceToFile(final String url, final String savePath, final DownLoadVoiceFileCallBack callBack) {
        ThreadManager.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                String error = null;
                try {
                    Response response = client.newCall(new Request.Builder().url(url).get().build()).execute();
                    try {
                        // A non-2xx answer writes nothing; for example, a 404 reports http 404.
                        if (!response.isSuccessful()) {
                            error = "http " + response.code();
                        } else {
                            File file = new File(savePath);
                            // Creates any missing parent folders before the file is opened.
                            file.getParentFile().mkdirs();
                            InputStream in = response.body().byteStream();
                            OutputStream out = new FileOutputStream(file);
                            try {
                                byte[] buf = new byte[8192];
                                int n;
                                // Copies in 8 KB chunks until the stream ends.
                                while ((n = in.read(buf)) > 0) {
                                    out.write(buf, 0, n);
                                }
                            } finally {
                                // Closing in finally releases the file even when the copy throws;
                                // the outer finally closes the response and its stream.
                                out.close();
                            }
                        }
                    } finally {
                        response.close();
                    }
                } catch (Exception e) {
                    // A null error means success below. String.valueOf keeps an exception without
                    // a message from counting as success by reporting the text null instead.
                    error = String.valueOf(e.getMessage());
                }
                final String msg = error;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (msg == null) {
                            callBack.DownLoadSuccess(savePath);
                        } else {
                            callBack.DownLoadFail(savePath, msg);
                        }
                    }
                });
            }
        });
    }
}
