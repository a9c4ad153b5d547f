/*
 * Sets up each voice extension test with a host activity, the extension initialised against the
 * shared VoiceCloudServer, and a logged-in voice account. Tests begin only once init has fetched
 * its app info. The callbacks from recorded() and result() append what they receive to got, in
 * order. awaitGot() then pumps the main looper until enough entries arrive. The microphone shadow
 * plays a generated tone at real-time pace, amr() writes a short AMR file through the native
 * encoder, and field() reads private state by reflection.
 */
package com.fenberix.extension;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.fenberix.extension.audio.record.RecordListener;
import com.fenberix.extension.translate.ResultCallback;
import com.fenberix.im.sdk.lib.YvLoginInit;
import com.fenberix.jni.Native;
import com.yaya.cloud.VoiceCloudServer;
import com.yaya.sdk.RTV;
import com.yaya.sdk.YayaRTV;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * A host activity with the extension initialised against the voice cloud stand-in (-Dyaya.server),
 * then the voice SDK logged in, as a host does; the mic feeds a 440 Hz tone in real time.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class VoiceTestBase {
    static final String APP_ID = "1001234";
    static final long ROOM = 77;
    /**
     * Created once and kept for the whole JVM run, so every test extending this base uses the same
     * server instance.
     */
    static VoiceCloudServer cloud;

    LiteIm im;
    Activity host;
    /**
     * Returned by the voice SDK login in setUpHost, so it is refreshed before each test.
     */
    long accountId;
    /** Everything the callbacks of a test report, in order. */
    final List<Object> got = new ArrayList<>();

    @Before
    public void setUpHost() throws Exception {
        if (cloud == null) {
            cloud = new VoiceCloudServer();
        }
        // Set before init so the extension picks up this base URL; tearDownHost clears it again.
        System.setProperty("yaya.server", cloud.baseUrl());
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            // Running sample index kept across reads, so consecutive buffers continue one wave
            // with no phase jump.
            int t;

            @Override
            public int readInShortArray(short[] buf, int off, int size, boolean blocking) {
                for (int i = 0; i < size; i++, t++) {
                    // A 440 Hz sine at 16000 samples per second with peak 8000, one cycle every
                    // 16000 / 440 ≈ 36.4 samples; t = 0 gives 0 and t = 9 gives about 8000.
                    buf[off + i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * t / 16000.0));
                }
                // Paces delivery to real time at 16 samples per ms: a 320-sample read blocks 20
                // ms, and with integer division a read under 16 samples does not sleep.
                sleep(size / 16);
                return size;
            }
        });
        // Every media source reports a 200 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
        host = Robolectric.buildActivity(Activity.class).setup().get();
        // Order kept: the login library first, then the extension's init, then the voice login.
        YvLoginInit.initApplicationOnCreate(RuntimeEnvironment.getApplication(), APP_ID);
        im = YayaLiteIM.getInstance();
        im.init(host, RTV.Env.Test, APP_ID);
        accountId = YayaRTV.getInstance().login("player", ROOM);
        // Blocks until appInfoCode() reads 0, failing after 10 s.
        await(() -> appInfoCode() == 0);
    }

    /** The app-info result init fetched and handed to the chunk uploader (-1 before it came). */
    int appInfoCode() throws Exception {
        Object http = field(im, "httpManager");
        // Gives -1 while httpManager is still unset; otherwise reads the uploader's sessionCode
        // and unboxes it from Integer.
        return http == null ? -1 : (Integer) field(field(http, "uploader"), "sessionCode");
    }

    @After
    public void tearDownHost() {
        // The static cloud server is not stopped here, so the next test reuses it.
        im.destroy();
        System.clearProperty("yaya.server");
    }

    /** Runs the main looper until the condition holds (10 s at most). */
    void await(Callable<Boolean> condition) throws Exception {
        // The deadline is checked only after a failed poll, so a condition that turns true on the
        // last idle still passes.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Each poll first drains tasks posted to the main looper, then sleeps 10 ms so
            // background threads can move on.
            shadowOf(Looper.getMainLooper()).idle();
            sleep(10);
        }
    }

    /** Waits until the callbacks reported n things and returns the last. */
    Object awaitGot(int n) throws Exception {
        await(() -> got.size() >= n);
        // got is 0-based, so the nth report sits at n - 1, and earlier entries stay in place.
        return got.get(n - 1);
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Interruption is rethrown unchecked so callers need no throws clause.
            throw new RuntimeException(e);
        }
    }

    File file(String name) {
        return new File(host.getFilesDir(), name);
    }

    /** An AMR file of tone frames, encoded by the codec stand-in: 10 voiced frames then 2 silent. */
    File amr(String name, int amplitude) throws IOException {
        File f = file(name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            // The AMR header goes in first, ahead of every frame.
            out.write("#!AMR\n".getBytes());
            Native.codec_AmrEncoder2_open();
            byte[] pcm = new byte[320];
            byte[] frame = new byte[32];
            // 12 frames of 160 samples each: frames 0 to 9 carry a sine with a period of 6π ≈
            // 18.85 samples, and frames 10 and 11 are zero.
            for (int i = 0; i < 12; i++) {
                for (int s = 0; s < 160; s++) {
                    short v = (short) (i < 10 ? amplitude * Math.sin(s / 3.0) : 0);
                    // Each 16-bit sample is stored little-endian: the low byte first, then the
                    // high byte taken from v >> 8.
                    pcm[2 * s] = (byte) v;
                    pcm[2 * s + 1] = (byte) (v >> 8);
                }
                // The encoder returns how many bytes of frame it filled, and only that many are
                // written to the file.
                out.write(frame, 0, Native.codec_AmrEncoder2_pcm2amr(pcm, frame, 7));
            }
            Native.codec_AmrEncoder2_close();
        }
        return f;
    }

    /** A recording listener that reports start, finish (as its arguments) and errors to got. */
    RecordListener recorded() {
        return new RecordListener() {
            @Override
            public void onRecordStart() {
                got.add("start");
            }

            @Override
            public void onRecordFinish(String path, long length, String url, String text, String expand) {
                // The five finish arguments go into one array entry, so a test reads a whole
                // finish as a single report.
                got.add(new Object[]{path, length, url, text, expand});
            }

            @Override
            public void onRecordException(int code, String msg) {
                // Only the error code is recorded; the message is dropped.
                got.add(code);
            }
        };
    }

    <T> ResultCallback<T> result() {
        return new ResultCallback<T>() {
            @Override
            public void onResult(T value) {
                got.add(value);
            }

            @Override
            public void onError(Exception e) {
                // The Exception object itself is appended, so a test tells success from failure by
                // the entry's type.
                got.add(e);
            }
        };
    }

    /** A private field of the extension's own parts, for what no public call shows. */
    @SuppressWarnings("unchecked")
    static <T> T field(Object target, String name) throws Exception {
        // getDeclaredField searches only the runtime class, not its superclasses, so the field
        // must be declared on that exact class.
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(target);
    }
}
