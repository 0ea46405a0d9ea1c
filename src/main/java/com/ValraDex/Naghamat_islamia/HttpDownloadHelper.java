package com.ValraDex.Naghamat_islamia;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/** Opens HTTP connections and streams their bodies into files, reporting progress. */
public class HttpDownloadHelper {
    public interface ProgressCallback {
        /** Bytes between two progress reports. */
        int getChunkSize();

        /** Reports the bytes written so far; returning true stops the download. */
        boolean onProgress(long progressBytes);

        void setTotalBytes(long totalBytes);
    }

    public static HttpURLConnection openConnection(String url, String acceptHeader, String userAgent,
            int connectTimeoutMillis, int readTimeoutMillis) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(connectTimeoutMillis);
        connection.setReadTimeout(readTimeoutMillis);
        if (acceptHeader != null) {
            connection.setRequestProperty("Accept", acceptHeader);
        }
        return connection;
    }

    /** True when the response's content type, without its parameters, is one of mimeTypes. */
    public static boolean isContentTypeUnacceptable(HttpURLConnection connection, Collection<String> mimeTypes)
            throws IOException {
        String contentType = connection.getContentType();
        if (contentType == null) {
            return false;
        }
        String type = contentType.split(";")[0].trim();
        for (String mimeType : mimeTypes) {
            if (type.equalsIgnoreCase(mimeType)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes the response body to file. Progress is reported every chunk and at the end; an error
     * response throws an IOException with its status line. A download that is stopped or fails
     * leaves no partial file behind.
     */
    public static void download(HttpURLConnection connection, File file, ProgressCallback callback)
            throws IOException {
        try {
            if (connection.getResponseCode() >= 400) {
                throw new IOException(connection.getResponseCode() + " " + connection.getResponseMessage());
            }
            callback.setTotalBytes(connection.getContentLength());
            long chunkSize = callback.getChunkSize();
            long progress = 0;
            long nextReport = chunkSize;
            byte[] buffer = new byte[8192];
            boolean complete = false;
            try {
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                        progress += count;
                        if (progress >= nextReport) {
                            nextReport += chunkSize;
                            if (callback.onProgress(progress)) {
                                return;
                            }
                        }
                    }
                }
                // The last report: a download stopped by then keeps no file either.
                complete = !callback.onProgress(progress);
            } finally {
                if (!complete) {
                    file.delete();
                }
            }
        } finally {
            connection.disconnect();
        }
    }
}
