/*
 * Small file helpers on paths; reading and writing failures are logged under TAG rather than
 * thrown.
 */
package com.syviria.myTools.io;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class IoUtils {
    private static final String TAG = "IoUtils";

    public static String getSdcardDir() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    public static boolean exists(String path) {
        return new File(path).exists();
    }

    /** makes the folders above the file at path; true when they are there */
    public static boolean mkdirp(String path) {
        File parent = new File(path).getParentFile();
        // True when the parent folder already exists or mkdirs made it; a parent that exists as a
        // plain file gives false.
        return parent.isDirectory() || parent.mkdirs();
    }

    public static void writeString(String path, String text) {
        try {
            // Replaces any existing content; a missing folder makes it fail and only log, so call
            // mkdirp first.
            Files.write(new File(path).toPath(), text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Log.e(TAG, "writeString: " + path, e);
        }
    }

    public static String readString(String path) {
        try {
            return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            Log.e(TAG, "readString: " + path, e);
            // A null result, rather than empty text, separates a missing or unreadable file from
            // an empty one.
            return null;
        }
    }
}
