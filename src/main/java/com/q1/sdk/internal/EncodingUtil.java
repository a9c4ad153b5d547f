/*
 * Maps text to Base64 of its UTF-8 bytes on a single line, and back again.
 */
package com.q1.sdk.internal;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * The password encoding of the wire protocol (and of the stored account history): Base64 of the
 * UTF-8 bytes, reversible with decode.
 */
public class EncodingUtil {

    public static String encode(byte[] data) {
        if (data == null) {
            // Null input gives an empty string, so encode(null) and encode("") match, and decoding
            // either one yields "".
            return "";
        }
        // For example, abc encodes to YWJj, with no line breaks.
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    public static String encode(String text) {
        return encode(text == null ? null : text.getBytes(StandardCharsets.UTF_8));
    }

    public static String decode(String encoded) {
        if (encoded == null || encoded.isEmpty()) {
            return "";
        }
        // Uses NO_WRAP to match encode; input that is not Base64 makes Base64.decode throw
        // IllegalArgumentException.
        return new String(Base64.decode(encoded, Base64.NO_WRAP), StandardCharsets.UTF_8);
    }
}
