/*
 * Stand-in for the voice SDK's ByteUtils: 16-bit samples to little-endian bytes.
 */
package com.yaya.sdk.util;

public class ByteUtils {
    public static byte[] shortsToByteArray(short[] shorts) {
        byte[] out = new byte[shorts.length * 2];
        for (int i = 0; i < shorts.length; i++) {
            out[2 * i] = (byte) shorts[i];
            out[2 * i + 1] = (byte) (shorts[i] >> 8);
        }
        return out;
    }
}
