/*
 * Static helpers used across the SDK: debug logging under one tag, a connectivity check, a
 * blocking HTTP GET that returns the body as UTF-8 text, and SHA-1 digests in hex.
 */
package com.quabelia.psgn;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Utils {

    public static void log(String message) {
        Log.d("PSGN", message);
    }

    /**
     * @return true if the active network is connected
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service and a missing active network both give false instead of
        // an exception.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * HTTP GET
     * @return the body as text
     */
    public static String curl(String url) throws IOException {
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        try {
            // On an error status getInputStream throws IOException, which curl passes on to the
            // caller; the finally block still disconnects.
            InputStream in = con.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            // Reads 8 KB at a time until read returns -1, collecting a body of any length in
            // memory.
            for (int n; (n = in.read(buf)) != -1; ) {
                out.write(buf, 0, n);
            }
            in.close();
            // Decodes the body as UTF-8 whatever charset the server declares.
            return out.toString("UTF-8");
        } finally {
            con.disconnect();
        }
    }

    /**
     * @return the SHA-1 digest of the text's UTF-8 bytes, in lower-case hex
     */
    public static String sha1(String text) throws NoSuchAlgorithmException, IOException {
        byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes("UTF-8"));
        StringBuilder hex = new StringBuilder();
        for (byte b : digest) {
            // %02x keeps a leading zero, so each byte gives exactly two digits: 0x0a becomes "0a"
            // and a negative byte such as -1 becomes "ff". The 20-byte digest therefore makes 40
            // characters.
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
