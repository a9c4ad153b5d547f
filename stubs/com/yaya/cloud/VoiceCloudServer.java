/*
 * Stand-in for the voice vendor's cloud (app info, chunked and whole-file upload, file serving,
 * speech recognition, text to audio and voice translation), which cannot be had here. A small
 * HTTP server on 127.0.0.1 (ephemeral port) that answers from what it received and keeps:
 *   POST /speech/config/appInfo      appid -> the app's bAppId/bAppKey/bAppSecret (made on first ask)
 *   POST /uploadFile?fileId&dataIndex&finishFlag...  one chunk; chunk 0 must start with "#!AMR\n";
 *        the finishing chunk joins chunks 0..dataIndex in order and answers the file's URL
 *   POST /table_up?f=<name>&t=...    a whole file -> file_id, the URL it is served from
 *   GET  /voice/<name>               the stored file
 *   GET|POST /speechDiscern2         recognize the file at url=... (its query aside), or the posted file
 *   POST /speechDiscern              url=... -> {url, content}
 *   POST / or /text2audio            text -> an AMR file made from the text, answered as its URL
 *   POST /translate/supportLang, /translate/voice, /translate/result
 * Recognition reads the AMR frames' levels: each run of voiced frames becomes one syllable, picked
 * by the run's mean level from the language's syllable table. Text to audio writes, per character,
 * a run of frames whose level picks that character's syllable back. Translation tags the source
 * text with the target language. Point the extension here with -Dyaya.server=<baseUrl()>.
 */
package com.yaya.cloud;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class VoiceCloudServer {

    private static final byte[] AMR_HEADER = "#!AMR\n".getBytes(StandardCharsets.US_ASCII);
    private static final int[] AMR_PAYLOAD = {12, 13, 15, 17, 19, 20, 26, 31, 5, 0, 0, 0, 0, 0, 0, 0};
    private static final Map<String, String[]> SYLLABLES = new HashMap<>();
    private static final List<String> LANGS = Arrays.asList("zh", "en", "ct", "ja", "ko");

    static {
        SYLLABLES.put("zh", new String[]{"ni", "hao", "ma", "wo", "shi", "de", "ge", "ren", "da", "xiao", "shang", "xia"});
        SYLLABLES.put("en", new String[]{"hel", "lo", "go", "to", "day", "now", "ok", "yes", "no", "one", "two", "see"});
        SYLLABLES.put("ct", new String[]{"nei", "hou", "m", "goi", "sik", "faan", "jat", "ji", "saam", "sei", "ng", "luk"});
    }

    private final HttpServer server;
    private final Gson gson = new Gson();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final Map<String, Map<Integer, byte[]>> chunks = new ConcurrentHashMap<>();
    private final Map<String, Map<String, Object>> apps = new ConcurrentHashMap<>();
    private final Map<String, Map<String, Object>> translations = new ConcurrentHashMap<>();
    private final AtomicInteger counter = new AtomicInteger();

    public VoiceCloudServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
    }

    /** http://127.0.0.1:PORT, the value for the yaya.server property. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = params(ex.getRequestURI().getRawQuery());
            byte[] body = readAll(ex.getRequestBody());
            if (path.startsWith("/voice/")) {
                byte[] file = files.get(path.substring(7));
                send(ex, file == null ? 404 : 200, file == null ? new byte[0] : file);
                return;
            }
            Map<String, Object> answer;
            switch (path) {
                case "/speech/config/appInfo": answer = appInfo(params(text(body))); break;
                case "/uploadFile": answer = chunk(q, body); break;
                case "/table_up": answer = wholeFile(q, body); break;
                case "/speechDiscern2": answer = discern(q.get("url"), body, q.get("lan")); break;
                case "/speechDiscern": {
                    Map<String, String> p = params(text(body));
                    answer = discern(p.get("url"), new byte[0], p.get("lan"));
                    answer.put("url", p.get("url"));
                    break;
                }
                case "/":
                case "/text2audio": answer = textToAudio(params(text(body))); break;
                case "/translate/supportLang": answer = supportLang(params(text(body))); break;
                case "/translate/voice": answer = translate(q, body); break;
                case "/translate/result": answer = translation(params(text(body))); break;
                default: send(ex, 404, new byte[0]); return;
            }
            send(ex, 200, gson.toJson(answer).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            send(ex, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private Map<String, Object> appInfo(Map<String, String> p) {
        String appId = p.get("appid");
        if (appId == null || appId.isEmpty()) {
            return result(1, "appid missing");
        }
        return apps.computeIfAbsent(appId, id -> {
            Map<String, Object> app = result(0, "ok");
            app.put("bAppId", 1000 + apps.size());
            app.put("bAppKey", UUID.randomUUID().toString().replace("-", ""));
            app.put("bAppSecret", UUID.randomUUID().toString().replace("-", ""));
            return app;
        });
    }

    private Map<String, Object> chunk(Map<String, String> q, byte[] body) throws InterruptedException {
        String fileId = q.get("fileId");
        if (fileId == null || q.get("appId") == null || q.get("dataIndex") == null) {
            return result(1, "fileId, dataIndex and appId required");
        }
        int index = Integer.parseInt(q.get("dataIndex"));
        if (index == 0 && !startsWithHeader(body)) {
            return result(2, "first chunk lacks the AMR header");
        }
        Map<Integer, byte[]> parts = chunks.computeIfAbsent(fileId, k -> new ConcurrentHashMap<>());
        parts.put(index, body);
        if (!"1".equals(q.get("finishFlag"))) {
            return result(0, "ok");
        }
        // Chunks are sent on parallel threads; wait briefly for the ones still on their way.
        long deadline = System.currentTimeMillis() + 5000;
        while (parts.size() < index + 1 && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        if (parts.size() < index + 1) {
            return result(3, "chunks missing");
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i <= index; i++) {
            out.write(parts.get(i), 0, parts.get(i).length);
        }
        chunks.remove(fileId);
        String name = fileId + ".amr";
        files.put(name, out.toByteArray());
        Map<String, Object> answer = result(0, "ok");
        answer.put("url", baseUrl() + "/voice/" + name);
        return answer;
    }

    private Map<String, Object> wholeFile(Map<String, String> q, byte[] body) {
        String name = q.get("f");
        if (name == null || body.length == 0) {
            return result(1, "file name and content required");
        }
        files.put(name, body);
        Map<String, Object> answer = result(0, "ok");
        answer.put("file_id", baseUrl() + "/voice/" + name);
        return answer;
    }

    private Map<String, Object> discern(String url, byte[] posted, String lan) {
        byte[] audio = posted;
        if (url != null) {
            String path = url.replaceFirst("[?#].*$", "");
            audio = path.startsWith(baseUrl() + "/voice/") ? files.get(path.substring(path.lastIndexOf('/') + 1)) : null;
            if (audio == null) {
                return result(404, "voice file not found: " + url);
            }
        }
        if (!startsWithHeader(audio)) {
            return result(4, "not an AMR file");
        }
        Map<String, Object> answer = result(0, "ok");
        answer.put("content", recognize(audio, lan));
        return answer;
    }

    /** One syllable per run of voiced frames, picked by the run's mean level. */
    static String recognize(byte[] amr, String lan) {
        String[] table = SYLLABLES.containsKey(lan) ? SYLLABLES.get(lan) : SYLLABLES.get("zh");
        StringBuilder text = new StringBuilder();
        long runSum = 0;
        int runFrames = 0;
        for (int pos = AMR_HEADER.length; pos <= amr.length; ) {
            int level = -1;
            if (pos < amr.length) {
                int payload = AMR_PAYLOAD[(amr[pos] >> 3) & 0xf];
                int sum = 0;
                for (int i = 1; i <= payload && pos + i < amr.length; i++) {
                    sum += amr[pos + i] & 0xff;
                }
                level = payload == 0 ? 0 : sum / payload;
                pos += 1 + payload;
            } else {
                pos++;
            }
            if (level >= 2) {
                runSum += level;
                runFrames++;
            } else if (runFrames > 0) {
                text.append(text.length() == 0 ? "" : " ").append(table[(int) (runSum / runFrames) % table.length]);
                runSum = 0;
                runFrames = 0;
            }
        }
        return text.toString();
    }

    private Map<String, Object> textToAudio(Map<String, String> p) {
        String text = p.get("text");
        if (text == null || text.trim().isEmpty()) {
            return result(1, "text required");
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(AMR_HEADER, 0, AMR_HEADER.length);
        for (char c : text.toCharArray()) {
            if (Character.isWhitespace(c)) {
                continue;
            }
            for (int f = 0; f < 11; f++) {
                out.write(0x3C);
                byte level = (byte) (f == 10 ? 0 : 12 + c % 12);
                for (int i = 0; i < 31; i++) {
                    out.write(level);
                }
            }
        }
        String name = "tts_" + counter.incrementAndGet() + ".amr";
        files.put(name, out.toByteArray());
        Map<String, Object> answer = result(0, "ok");
        answer.put("url", baseUrl() + "/voice/" + name);
        return answer;
    }

    private Map<String, Object> supportLang(Map<String, String> p) {
        Map<String, Object> answer = result(0, "ok");
        answer.put("support", LANGS.contains(p.get("from")) && LANGS.contains(p.get("to")));
        answer.put("langs", LANGS);
        return answer;
    }

    private Map<String, Object> translate(Map<String, String> q, byte[] audio) {
        String from = q.get("from") == null ? "zh" : q.get("from");
        String to = q.get("to");
        if (to == null || !LANGS.contains(to) || !LANGS.contains(from)) {
            return result(2, "language not supported");
        }
        if (!startsWithHeader(audio)) {
            return result(4, "not an AMR file");
        }
        String src = q.get("srcText") != null ? q.get("srcText") : recognize(audio, from);
        Map<String, Object> answer = result(0, "ok");
        answer.put("translateId", "tr" + counter.incrementAndGet());
        answer.put("srcText", src);
        answer.put("destText", "[" + to + "] " + src);
        translations.put((String) answer.get("translateId"), answer);
        return answer;
    }

    private Map<String, Object> translation(Map<String, String> p) {
        Map<String, Object> found = translations.get(String.valueOf(p.get("translateId")));
        return found != null ? found : result(1, "unknown translateId");
    }

    private static Map<String, Object> result(int code, String msg) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("result", code);
        m.put("msg", msg);
        return m;
    }

    private static boolean startsWithHeader(byte[] data) {
        return data != null && data.length >= AMR_HEADER.length
                && Arrays.equals(Arrays.copyOf(data, AMR_HEADER.length), AMR_HEADER);
    }

    private static Map<String, String> params(String query) {
        Map<String, String> out = new HashMap<>();
        if (query == null) {
            return out;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                out.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return out;
    }

    private static String text(byte[] body) {
        return new String(body, StandardCharsets.UTF_8);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        return in.readAllBytes();
    }

    private static void send(HttpExchange ex, int status, byte[] body) throws IOException {
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
