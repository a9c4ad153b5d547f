/*
 * Records through LiteIm under Robolectric's AudioRecord shadow in three modes: 1 writes a local
 * AMR file, 2 also uploads it in chunks and finishes with a URL, and 3 adds recognized text. A
 * finished take reaches got as an array of path, length in milliseconds, URL, text and tag. Some
 * tests put a local relay in front of the voice cloud to delay or refuse chunk uploads, or drive
 * SpeechUploader directly. These check chunk ordering, retries and session changes.
 */
package com.fenberix.extension;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fenberix.extension.bean.AudioChunk;
import com.fenberix.extension.config.ServerUrls;
import com.fenberix.extension.event.DiscernResult;
import com.fenberix.extension.event.EventBus;
import com.fenberix.extension.http.SpeechUploader;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.ToLongFunction;

import okhttp3.OkHttpClient;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAudioRecord;

public class RecordTest extends VoiceTestBase {
    /**
     * Holds the relay server when a test starts one; stopRelay shuts it down after each test.
     */
    HttpServer relay;

    /**
     * Sends the extension through a relay to the voice cloud: each chunk upload is held for the
     * milliseconds the rule gives for its query, then passed on, or refused (result 1) when the
     * rule's number is negative.
     */
    void relayChunks(ToLongFunction<String> rule) throws Exception {
        // Port 0 takes a free port. The cached pool lets a held upload wait without blocking other
        // requests, which the overlap tests depend on.
        relay = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        relay.setExecutor(Executors.newCachedThreadPool());
        relay.createContext("/", ex -> {
            // Only uploads to /uploadFile are held or refused; other paths are passed on at once.
            // For example, a rule giving -1000 holds the request a second and then answers result
            // 1 without forwarding it.
            long hold = ex.getRequestURI().getPath().equals("/uploadFile") ? rule.applyAsLong(ex.getRequestURI().getQuery()) : 0;
            byte[] body = ex.getRequestBody().readAllBytes();
            // A refusal is held too, for the magnitude of its number.
            sleep(Math.abs(hold));
            byte[] answer = "{\"result\":1}".getBytes();
            if (hold >= 0) {
                HttpURLConnection c = (HttpURLConnection) new URL(cloud.baseUrl() + ex.getRequestURI()).openConnection();
                c.setRequestMethod(ex.getRequestMethod());
                // Output is opened only when there is a body, since HttpURLConnection turns a GET
                // with output into a POST.
                c.setDoOutput(body.length > 0);
                if (body.length > 0) {
                    c.getOutputStream().write(body);
                }
                answer = c.getInputStream().readAllBytes();
            }
            ex.sendResponseHeaders(200, answer.length);
            ex.getResponseBody().write(answer);
            ex.close();
        });
        relay.start();
        // The yaya.server property points the extension's uploads at the relay, which forwards
        // them to the cloud.
        System.setProperty("yaya.server", "http://127.0.0.1:" + relay.getAddress().getPort());
    }

    @After
    public void stopRelay() {
        if (relay != null) {
            relay.stop(0);
        }
    }

    /**
     * Starts a take with the given mode, waits ms of wall-clock time and stops it. It returns the
     * finish array, which is the second entry after start.
     */
    Object[] recordFor(int mode, long ms) throws Exception {
        assertTrue(im.startVoiceRecord(file("take.amr").getPath(), mode, 60, recorded(), "tag"));
        assertEquals("start", awaitGot(1));
        assertTrue(im.isRecording());
        long end = System.currentTimeMillis() + ms;
        await(() -> System.currentTimeMillis() > end);
        assertTrue(im.stopVoiceRecord());
        return (Object[]) awaitGot(2);
    }

    @Test
    public void mode1WritesALocalAmrFileAndFinishesWithPathAndLength() throws Exception {
        int[] loudest = {0};
        im.setVolumeNotifyListener(volume -> loudest[0] = Math.max(loudest[0], volume));
        Object[] done = recordFor(1, 700);
        assertEquals(17, loudest[0]); // the tone's RMS: 8000 / sqrt(2) of 32768
        // The file must be the 6-byte AMR magic line followed by whole 32-byte frames, the first
        // of which starts with 0x3C.
        byte[] amr = Files.readAllBytes(new File((String) done[0]).toPath());
        assertEquals("#!AMR\n", new String(amr, 0, 6));
        assertEquals(0, (amr.length - 6) % 32);
        assertEquals(0x3C, amr[6]);
        // A 700 ms take must report at least 500 ms. Mode 1 gives no URL, the tag comes back, and
        // a second stop returns false because nothing is recording.
        assertTrue((Long) done[1] >= 500);
        assertNull(done[2]);
        assertEquals("tag", done[4]);
        assertFalse(im.isRecording());
        assertFalse(im.stopVoiceRecord());
    }

    @Test
    public void aTakeUnderHalfASecondIsTooShort() throws Exception {
        // Stopped right after starting, the take is under half a second and reports -102 instead
        // of finishing.
        assertTrue(im.startVoiceRecord(file("short.amr").getPath(), 1, recorded(), null));
        im.stopVoiceRecord();
        await(() -> got.contains(-102));
    }

    @Test
    public void mode2UploadsTheTakeInIndexedChunksAndFinishesWithItsUrl() throws Exception {
        Object[] done = recordFor(2, 1500);
        // The URL is downloaded again so the served file can be compared byte for byte with the
        // local one.
        assertNotNull(done[2]);
        im.downloadVoiceByUrl((String) done[2], null, result());
        String copy = (String) awaitGot(3);
        // 1.5 s is more than two 30-frame chunks: the served file is the local one, header once.
        assertTrue(new File((String) done[0]).length() > 6 + 2 * 30 * 32);
        assertArrayEquals(Files.readAllBytes(new File((String) done[0]).toPath()), Files.readAllBytes(new File(copy).toPath()));
    }

    @Test
    public void aMode2TakeEndingOnAFullBatchFinishesWithTheJoinedFile() throws Exception {
        int[] reads = {0};
        CountDownLatch stopped = new CountDownLatch(1);
        // The shadowed source gives a tone for exactly 60 reads, one frame each, with a sleep to
        // pace them. The 61st read blocks until the take is stopped and then returns 0, so the
        // take ends on two full 30-frame chunks.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buf, int off, int size, boolean blocking) {
                if (++reads[0] > 60) {
                    try {
                        stopped.await();
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                    return 0;
                }
                for (int i = 0; i < size; i++) {
                    buf[off + i] = (short) (8000 * Math.sin(i / 3.0));
                }
                sleep(size / 16);
                return size;
            }
        });
        assertTrue(im.startVoiceRecord(file("take.amr").getPath(), 2, 60, recorded(), null));
        // Stopping only after the 61st read has begun keeps the frame count at 60. The latch is
        // released after the stop so the blocked read can return.
        await(() -> reads[0] > 60);
        assertTrue(im.stopVoiceRecord());
        stopped.countDown();
        Object[] done = (Object[]) awaitGot(2);
        // 6 + 60 × 32 = 1926 bytes, the header plus 60 frames. The served copy must match it, with
        // no chunk lost or doubled at the batch boundary.
        assertEquals(6 + 60 * 32, new File((String) done[0]).length());
        im.downloadVoiceByUrl((String) done[2], null, result());
        assertArrayEquals(Files.readAllBytes(new File((String) done[0]).toPath()), Files.readAllBytes(new File((String) awaitGot(3)).toPath()));
    }

    @Test
    public void aSessionStartedWhileTheLastOnesFinalChunkIsOnItsWayIndexesItsChunksFromZero() throws Exception {
        // take-a's uploads are held 800 ms, so its final chunk is still on its way when take-b
        // starts its own session.
        relayChunks(q -> q.contains("fileId=take-a&") ? 800 : 0);
        SpeechUploader uploader = new SpeechUploader(new ServerUrls(false), APP_ID, "1", host);
        uploader.setHttpClient(new OkHttpClient());
        SpeechUploader.UploadListener none = new SpeechUploader.UploadListener() {
            @Override
            public void onSessionEnd(boolean flag) {
            }

            @Override
            public void onSessionEndMessage(boolean flag, String message) {
            }
        };
        // One buffer of 30 frames of 32 bytes is used as every chunk's data.
        byte[] frames = new byte[30 * 32];
        uploader.setSession(none);
        // The fourth argument is 1 for a final chunk. take-a sends only its final chunk before
        // take-b begins.
        uploader.pushChunk(frames, frames.length, 0, 1, "take-a");
        uploader.setSession(none);
        uploader.pushChunk(frames, frames.length, 0, 0, "take-b");
        // The sleep outlasts take-a's 800 ms hold, and the subscription comes after it, so only
        // take-b's finish is recorded.
        sleep(1200);
        EventBus.getInstance().subscribe(2, event -> got.add(((DiscernResult) event.getPayload().getResult()).getUrl()));
        uploader.pushChunk(frames, frames.length, 0, 1, "take-b");
        // The joined file is the header plus take-b's two chunks. That holds only if take-b
        // indexed its chunks from 0 despite take-a's late final chunk.
        try (InputStream joined = new URL((String) awaitGot(1)).openStream()) {
            assertEquals(6 + 2 * frames.length, joined.readAllBytes().length);
        }
    }

    @Test
    public void aMode2TakeAfterAMode3TakeHasNoText() throws Exception {
        // got is cleared between takes so recordFor's entry numbers start over. The mode 2 take
        // must not inherit the mode 3 take's text.
        assertFalse(((String) recordFor(3, 800)[3]).isEmpty());
        got.clear();
        assertNull(recordFor(2, 800)[3]);
    }

    @Test
    public void mode3AlsoRecognizesTheText() throws Exception {
        Object[] done = recordFor(3, 800);
        assertNotNull(done[2]);
        assertFalse(((String) done[3]).isEmpty());
        // the backup upload carries the whole take, as the local file has it after its header
        BlockingDeque<AudioChunk> backup = field(field(field(im, "httpManager"), "uploader"), "discernQueue");
        assertEquals(new File((String) done[0]).length() - 6, backup.getLast().getLength());
    }

    @Test
    public void aTakeFinishesWhenItsLastChunkFailsOnceWhileAnEarlierOneIsStillOnItsWay() throws Exception {
        AtomicInteger lastTries = new AtomicInteger();
        relayChunks(q -> {
            if (q.contains("finishFlag=1")) {
                // the first try is held a second, then refused
                return lastTries.incrementAndGet() == 1 ? -1000 : 0;
            }
            // chunk 0 lands while that first try is on its way
            return q.contains("dataIndex=0") ? 500 : 0;
        });
        Object[] done = recordFor(2, 800);
        // Exactly two tries of the final chunk show a single retry, and the served file must still
        // match the local take.
        assertEquals(2, lastTries.get());
        im.downloadVoiceByUrl((String) done[2], null, result());
        assertArrayEquals(Files.readAllBytes(new File((String) done[0]).toPath()), Files.readAllBytes(new File((String) awaitGot(3)).toPath()));
    }

    @Test
    public void aLastChunkRefusedOnEveryTryEndsTheTakeWithItsLocalFileOnly() throws Exception {
        AtomicInteger lastTries = new AtomicInteger();
        relayChunks(q -> {
            // Every try of the final chunk is counted and refused after a 1 ms hold.
            if (!q.contains("finishFlag=1")) {
                return 0;
            }
            lastTries.incrementAndGet();
            return -1;
        });
        Object[] done = recordFor(2, 800);
        assertTrue(new File((String) done[0]).exists());
        // Without a URL the take still finishes with its local file. The final chunk is tried four
        // times in all before the take ends.
        assertNull(done[2]);
        assertEquals(4, lastTries.get());
    }

    @Test
    public void aMissingPathOrAnUnknownModeIsRefused() throws Exception {
        // Both refusals return false and also report a code: -100 for a null path and -104 for
        // mode 4. These are read without waiting, so they arrive before startVoiceRecord returns.
        assertFalse(im.startVoiceRecord(null, 1, recorded(), null));
        assertFalse(im.startVoiceRecord(file("x.amr").getPath(), 4, recorded(), null));
        assertEquals(-100, got.get(0));
        assertEquals(-104, got.get(1));
    }
}
