/*
 * Single process-wide instance. setCacheDir names the folder, addFile trims after a file is added,
 * and setMaxSize trims at once. Until a cache dir is set, every trim does nothing.
 */
package com.fenberix.extension.cache;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Keeps the downloaded-voice folder within its maximum size (bytes): after each added file the
 * oldest other files go first until the folder fits.
 */
public class VoiceCacheManager {

    private static final VoiceCacheManager INSTANCE = new VoiceCacheManager();
    private File cacheDir;
    /**
     * The default limit is 50 MiB, that is 52428800 bytes.
     */
    private long maxSize = 50L * 1024 * 1024;

    public static VoiceCacheManager getInstance() {
        return INSTANCE;
    }

    public synchronized void setCacheDir(File dir) {
        cacheDir = dir;
        dir.mkdirs();
    }

    /**
     * An int limit caps at about 2 GiB.
     */
    public synchronized void setMaxSize(int size) {
        maxSize = size;
        trim(null);
    }

    public synchronized void addFile(String path) {
        trim(new File(path));
    }

    private void trim(File keep) {
        File[] files = cacheDir == null ? null : cacheDir.listFiles();
        if (files == null) {
            return;
        }
        long total = 0;
        for (File f : files) {
            total += f.length();
        }
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                // Oldest modification time first. For example, with limit 10 and files of 6 bytes
                // (oldest), 5, and 4 (newest, just added), the total of 15 drops to 9 after only
                // the 6-byte file is deleted.
                return Long.compare(a.lastModified(), b.lastModified());
            }
        });
        for (int i = 0; i < files.length && total > maxSize; i++) {
            // keep spares the file just added, even when it is the oldest or is larger than the
            // limit on its own.
            if (files[i].isFile() && !files[i].equals(keep)) {
                long len = files[i].length();
                // Only a successful delete lowers the total, so a file that cannot be deleted
                // sends the loop on to newer ones.
                if (files[i].delete()) {
                    total -= len;
                }
            }
        }
    }
}
