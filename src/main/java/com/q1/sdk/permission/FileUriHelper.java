/*
 * Checks that a file exists as a readable regular file and gives back a file Uri built from its
 * absolute path.
 */
package com.q1.sdk.permission;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Turns a file the game wrote into a Uri that can be handed to another app (the share dialog).
 */
public final class FileUriHelper {

    private FileUriHelper() {
    }

    /**
     * The file must exist and be readable; otherwise there is nothing to hand on.
     */
    public static Uri getValidUri(Context context, File file) throws FileNotFoundException {
        // A null file, a directory, a missing file or an unreadable one all throw the same
        // exception.
        if (file == null || !file.isFile() || !file.canRead()) {
            throw new FileNotFoundException("file not found: " + file);
        }
        // The absolute path makes the Uri complete even when the File was built from a relative
        // path.
        return Uri.fromFile(file.getAbsoluteFile());
    }
}
