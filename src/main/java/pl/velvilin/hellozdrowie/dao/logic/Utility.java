/*
 * Static helpers for the request code; the private constructor keeps the class from being
 * instantiated.
 */
package pl.velvilin.hellozdrowie.dao.logic;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * Stream and connection helpers for the request code.
 */
final class Utility {

    private Utility() {
    }

    static void disconnectQuietly(HttpURLConnection connection) {
        if (connection != null) {
            connection.disconnect();
        }
    }

    /**
     * Null is ignored and an IOException from close is swallowed, so callers can use this in
     * finally blocks without masking an earlier exception.
     */
    static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException e) {
            // nothing to do
        }
    }

    /**
     * Reads to the end of the stream into memory and decodes the whole body as UTF-8 in one step.
     * A multi-byte character split across two 4096-byte reads is therefore still decoded
     * correctly. The stream is left open for the caller to close.
     */
    static String readStreamToString(InputStream inputStream) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = inputStream.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        return out.toString("UTF-8");
    }
}
