/*
 * Fetches a URL in full over HttpURLConnection. Banners get the raw bytes, and tiles get the same
 * bytes as Base64 text.
 */
package ru.cynelin.start.server.hub;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Base64;

/**
 * Downloads images of the cabinet (product tiles, banners) by their URL.
 */
public final class KabinetImageLoader {

    private KabinetImageLoader() {
    }

    public static byte[] loadBannerImage(String url) throws IOException {
        return load(url);
    }

    /**
     * The tile image as Base64 text, as the catalog stores it.
     */
    public static String loadTileImage(String url) throws IOException {
        return Base64.getEncoder().encodeToString(load(url));
    }

    private static byte[] load(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // At most 5 s to connect and 30 s per read; a stall ends in SocketTimeoutException, which
        // is an IOException.
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(30000);
        try {
            // Only 200 is accepted; any other status, even another 2xx, throws an IOException
            // naming the code and the URL.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
            }
            try (InputStream in = connection.getInputStream()) {
                return in.readAllBytes();
            }
        } finally {
            // Runs on every outcome, including the error-status throw.
            connection.disconnect();
        }
    }
}
