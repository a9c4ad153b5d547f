/*
 * Stand-in for the native codec library (AMR-NB / AMR-WB encoders and the resampler), which cannot
 * be had. The encoders frame 20 ms of 16-bit little-endian PCM into AMR-shaped frames: the frame
 * header byte of the requested mode (frame type in bits 3-6, quality bit set) followed by that
 * mode's payload size in bytes, each payload byte the mean magnitude (>> 7) of its slice of the
 * samples. The resampler averages each group of input samples into one output sample.
 */
package com.fenberix.jni;

public class Native {
    private static final int[] AMR_PAYLOAD = {12, 13, 15, 17, 19, 20, 26, 31};
    private static final int[] AMRWB_PAYLOAD = {17, 22, 32, 36, 40, 46, 50, 58, 60};
    private static volatile boolean amrOpen;
    private static volatile boolean amrwbOpen;
    private static volatile int resampleStep = 1;

    public static void codec_AmrEncoder2_open() {
        amrOpen = true;
    }

    public static void codec_AmrEncoder2_close() {
        amrOpen = false;
    }

    /** 160 samples (8 kHz, 20 ms) in; returns the frame length, or -1 when closed or short. */
    public static int codec_AmrEncoder2_pcm2amr(byte[] pcm, byte[] out, int mode) {
        return amrOpen ? frame(pcm, 160, out, mode, AMR_PAYLOAD) : -1;
    }

    public static void codec_AmrwbEncoder_open() {
        amrwbOpen = true;
    }

    public static void codec_AmrwbEncoder_close() {
        amrwbOpen = false;
    }

    /** 320 samples (16 kHz, 20 ms) in; returns the frame length, or -1 when closed or short. */
    public static int codec_AmrwbEncoder_pcm2amr(byte[] pcm, byte[] out, int mode) {
        return amrwbOpen ? frame(pcm, 320, out, mode, AMRWB_PAYLOAD) : -1;
    }

    public static void audio_resampe_init(int inRate, int outRate) {
        // The step is an integer, unlike a true resampler. For example, 44100 to 16000 gives step
        // 2, so the output runs at 22050 samples per second, and an out rate above the in rate
        // gives step 1, which is a plain copy with no upsampling.
        resampleStep = Math.max(1, inRate / outRate);
    }

    public static int audio_resampe_run(short[] in, int n, short[] out) {
        int count = n / resampleStep;
        for (int i = 0; i < count; i++) {
            int sum = 0;
            for (int j = 0; j < resampleStep; j++) {
                sum += in[i * resampleStep + j];
            }
            out[i] = (short) (sum / resampleStep);
        }
        return count;
    }

    public static void audio_resampe_close() {
        resampleStep = 1;
    }

    private static int frame(byte[] pcm, int samples, byte[] out, int mode, int[] payloadSizes) {
        if (mode < 0 || mode >= payloadSizes.length || pcm.length < samples * 2) {
            return -1;
        }
        int payload = payloadSizes[mode];
        if (out.length < payload + 1) {
            return -1;
        }
        // The frames carry a real AMR header but no AMR speech bits, so an AMR decoder accepts
        // them without giving the input audio back.
        out[0] = (byte) ((mode << 3) | 0x04);
        for (int i = 0; i < payload; i++) {
            int from = i * samples / payload, to = (i + 1) * samples / payload;
            long sum = 0;
            for (int s = from; s < to; s++) {
                sum += Math.abs((short) ((pcm[2 * s] & 0xff) | (pcm[2 * s + 1] << 8)));
            }
            out[i + 1] = (byte) Math.min(255, (sum / Math.max(1, to - from)) >> 7);
        }
        return payload + 1;
    }
}
