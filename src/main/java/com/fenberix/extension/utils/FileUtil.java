/*
 * Computes a file's MD5 as lower-case hex by streaming it through MessageDigest, and compares it
 * with an expected hash, ignoring case.
 */
package com.fenberix.extension.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 of voice files, used as the expand of sent voice messages and checked after downloads.
 */
public class FileUtil {

    /** Lower-case hex MD5 of the file, or null when it cannot be read. */
    public static String getMd5ByFile(File file) throws FileNotFoundException {
        // Opening the file outside the try lets a missing file throw FileNotFoundException to the
        // caller. null is returned only for read errors or a missing MD5 algorithm.
        InputStream in = new FileInputStream(file);
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                md.update(buf, 0, n);
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : md.digest()) {
                // %02x prints each byte unsigned in two digits: -1 becomes ff and 10 becomes 0a,
                // giving 32 characters in all.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (IOException | NoSuchAlgorithmException e) {
            return null;
        } finally {
            try {
                in.close();
            } catch (IOException ignored) {
            }
        }
    }

    public static boolean md5Check(String expectedMd5, File file) throws FileNotFoundException {
        String md5 = getMd5ByFile(file);
        // Returns false when the hash cannot be computed or expectedMd5 is null; case is ignored,
        // so an upper-case expected value still matches.
        return md5 != null && md5.equalsIgnoreCase(expectedMd5);
    }
}
