package com.fenberix.extension.config;

import android.content.Context;

import com.yaya.sdk.RTV;

/**
 * Server endpoint configuration.
 * Provides the env-based text-to-audio address, speech discern and upload URLs, and the cache directory.
 */
public class ServerUrls {

    private final boolean testEnv;

    public ServerUrls(boolean testEnv) {
        this.testEnv = testEnv;
    }

    /**
     * The one place the system property yaya.server (for example http://127.0.0.1:8080) is read:
     * when set, it replaces the scheme, host and port of every address the extension sends to,
     * keeping path and query. Unset, the address is returned as it is.
     */
    public static String server(String url) {
        String base = System.getProperty("yaya.server");
        if (base == null || base.isEmpty()) {
            return url;
        }
        int path = url.indexOf('/', url.indexOf("//") + 2);
        return base.replaceAll("/+$", "") + (path < 0 ? "" : url.substring(path));
    }

    // 根据环境决定使用什么语音服务地址
    public static String urlForEnv(RTV.Env env) {
        // A null or unrecognised env falls back to the plain-HTTP test address. The Test and
        // fallback URLs end in "?", while Product and Oversea do not.
        if (env != null) {
            if (env == RTV.Env.Test) {
                return server("https://203.0.113.10:8888/text2audio?");
            } else if (env == RTV.Env.Product) {
                return server("https://text2audio.audio-cloud.example/text2audio");
            }else if (env == RTV.Env.Oversea) {
                return server("https://ustext2audio.audio-cloud.example");
            }
        }
        return server("http://203.0.113.10:8888/text2audio?");
    }

    public String speechDiscernUrl() {
        return server(testEnv ? "http://plugin.voice-vendor.example:9777/speechDiscern2" :
                "http://yuyin.voice-vendor.example:9999/speechDiscern2");
    }

    public String cacheDirPath(Context context) {
        // Both environments yield the same path.
        return testEnv ? context.getCacheDir().toString() + "/yaya"
                : context.getCacheDir().toString() + "/yaya";
    }
    public String uploadBaseUrl() {
        // Keep the trailing slash: callers append "table_up?" directly after it.
        return server(testEnv ?
                "https://upfile.audio-cloud.example/" :
                "https://upfile.audio-cloud.example/");
    }

    public String uploadFileUrl() {
        return server("https://upfile.audio-cloud.example/uploadFile");
    }

    public String speechDiscernUploadUrl() {
        return server("https://upfile.audio-cloud.example/speechDiscern");
    }

    /**
     * Appended straight after the app id in the upload "t" parameter.
     */
    public String formatCode() {
        return "5";
    }
}
