package com.fenberix.extension;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.robolectric.shadows.ShadowAudioRecord;

public class RecordTest extends VoiceTestBase {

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
        byte[] amr = Files.readAllBytes(new File((String) done[0]).toPath());
        assertEquals("#!AMR\n", new String(amr, 0, 6));
        assertEquals(0, (amr.length - 6) % 32);
        assertEquals(0x3C, amr[6]);
        assertTrue((Long) done[1] >= 500);
        assertNull(done[2]);
        assertEquals("tag", done[4]);
        assertFalse(im.isRecording());
        assertFalse(im.stopVoiceRecord());
    }

    @Test
    public void aTakeUnderHalfASecondIsTooShort() throws Exception {
        assertTrue(im.startVoiceRecord(file("short.amr").getPath(), 1, recorded(), null));
        im.stopVoiceRecord();
        await(() -> got.contains(-102));
    }

    @Test
    public void mode2UploadsTheTakeInIndexedChunksAndFinishesWithItsUrl() throws Exception {
        Object[] done = recordFor(2, 1500);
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
        await(() -> reads[0] > 60);
        assertTrue(im.stopVoiceRecord());
        stopped.countDown();
        Object[] done = (Object[]) awaitGot(2);
        assertEquals(6 + 60 * 32, new File((String) done[0]).length());
        im.downloadVoiceByUrl((String) done[2], null, result());
        assertArrayEquals(Files.readAllBytes(new File((String) done[0]).toPath()), Files.readAllBytes(new File((String) awaitGot(3)).toPath()));
    }

    @Test
    public void aMode2TakeAfterAMode3TakeHasNoText() throws Exception {
        assertFalse(((String) recordFor(3, 800)[3]).isEmpty());
        got.clear();
        assertNull(recordFor(2, 800)[3]);
    }

    @Test
    public void mode3AlsoRecognizesTheText() throws Exception {
        Object[] done = recordFor(3, 800);
        assertNotNull(done[2]);
        assertFalse(((String) done[3]).isEmpty());
    }

    @Test
    public void aMissingPathOrAnUnknownModeIsRefused() throws Exception {
        assertFalse(im.startVoiceRecord(null, 1, recorded(), null));
        assertFalse(im.startVoiceRecord(file("x.amr").getPath(), 4, recorded(), null));
        assertEquals(-100, got.get(0));
        assertEquals(-104, got.get(1));
    }
}
