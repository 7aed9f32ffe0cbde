/*
 * Small shared helpers: permission checks that log a missing grant, stream reading and copying,
 * the connectors placed between SQL conditions, and a fresh identity hash used as a send-batch
 * token.
 */
package com.dalvavel.tracker;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class Utils {
    static boolean checkPermission(Context context, String permission) {
        boolean granted = hasPermission(context, permission);
        if (!granted) {
            TrackerLog.info("Permission not granted: " + permission);
        }

        return granted;
    }

    /**
     * API 23 and up asks the Context, older versions ask PackageManager. Pass the short name, for
     * example "INTERNET", because the prefix is added here.
     */
    private static boolean hasPermission(Context context, String permission) {
        // Starts granted and turns false only when the platform reports the full permission name
        // as not granted.
        boolean granted = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (context.checkSelfPermission("android.permission." + permission) != PackageManager.PERMISSION_GRANTED)
                granted = false;
        } else {
            if (context.getPackageManager().checkPermission("android.permission." + permission, context.getPackageName()) != PackageManager.PERMISSION_GRANTED)
                granted = false;
        }

        return granted;
    }

    /**
     * Returns null for a null stream; the close flag decides whether the caller's stream is
     * closed, and the bytes are decoded with the platform default charset.
     */
    static String readStreamToString(InputStream stream, boolean close) throws IOException {
        if (stream == null)
            return null;

        ByteArrayOutputStream result = new ByteArrayOutputStream();

        copyStream(stream, result);

        if (close)
            stream.close();

        String response = result.toString();
        result.close();

        return response;
    }

    static void copyStream(InputStream input, OutputStream output) throws IOException {
        try {
            byte[] b = new byte[1024];

            int read;
            // Copies in 1 KB chunks until read returns -1 at the end; any failure, not only IO,
            // comes out as an IOException.
            while ((read = input.read(b)) > 0)
                output.write(b, 0, read);

        } catch (Exception e) {
            throw new IOException("Stream parse error", e);
        }
    }

    static String getLogicalConnector(int i) {
        // Clamps positive indexes to 1, so index 0 gives a blank and every later condition gets
        // AND.
        return getLogicalOperator(Math.min(i, 1));
    }

    static String getLogicalOperator(int i) {
        return i == 0 ? " " : (i == 1 ? " AND " : (i == -1 ? " OR " : " "));
    }

    static int newIdentityHash() {
        return new Object().hashCode();
    }
}
