/*
 * Stream and folder helpers: the library's cache folder under the app cache, and a copy that
 * drains one stream into another and closes both.
 */
package com.belvovik.mobileads;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class FileUtils {
    private FileUtils() {
    }

    /**
     * The library's folder inside the app's cache folder, created when missing.
     */
    public static File getCacheDir(Context context) {
        File dir = new File(context.getApplicationContext().getCacheDir(), "belvovik");
        // The mkdirs result is ignored; the folder is returned either way, whether it already
        // existed or was just made.
        dir.mkdirs();
        return dir;
    }

    /**
     * Copies everything and closes both streams.
     */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            // Reads in 8 KB chunks until end of stream, writing only the bytes each read returned.
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            in.close();
            out.close();
        }
    }
}
