package com.calranix.m3uplayer;

import android.content.Context;

import java.io.File;

/** Snapshot files in the app's files directory, with the cache directory as a fallback location. */
final class SnapshotFiles {
    static File directory(Context context) {
        File directory = new File(context.getFilesDir(), "saved-library");
        // The mkdirs result is ignored, so a failure is not reported here.
        if (!directory.isDirectory()) directory.mkdirs();
        return directory;
    }

    static File file(Context context, String name) {
        return new File(directory(context), name);
    }

    static File existing(Context context, String name) {
        File durable = file(context, name);
        // The cache-directory file is returned even when it does not exist, so callers must still
        // check it.
        return durable.isFile() ? durable : new File(context.getCacheDir(), name);
    }

    /** Deletes files whose names start with the prefix from both locations. */
    static void clear(Context context, String scopePrefix) {
        // Both locations are scanned because existing may resolve a name in either one.
        File[] directories = {directory(context), context.getCacheDir()};
        for (File dir : directories) {
            File[] files = dir.listFiles();
            if (files == null) continue;
            for (File file : files) {
                if (file.getName().startsWith(scopePrefix)) file.delete();
            }
        }
    }
}
