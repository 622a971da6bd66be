/*
 * Downloads a URL into a file over a blocking HttpURLConnection, so it has to run off the main
 * thread. Connect and read limits of 10 seconds each keep a dead server from hanging it.
 */
package com.zm.h5rt.utils;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class UpdateUtil {
    private static final String TAG = UpdateUtil.class.getSimpleName();

    /** Fetches url into dirPath + fileName; false, with no file left, when the fetch fails. */
    public static boolean download(String url, String dirPath, String fileName) {
        // The two parts are joined as plain text, so dirPath needs its own trailing separator:
        // "/data/x/" + "a.png".
        File file = new File(dirPath + fileName);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // Any status but 200 returns false before the file is opened, so no file is created.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }
            // Both streams are closed before true is returned, so the file is complete by then; an
            // existing file at that path is overwritten.
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
            }
            return true;
        } catch (IOException e) {
            Log.e(TAG, "download " + url, e);
            // A failure mid-copy removes the partial file, so a later look at the path never finds
            // half a download.
            file.delete();
            return false;
        } finally {
            // Runs on every path, including the early non-200 return.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
