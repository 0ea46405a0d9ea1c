/*
 * Runs off the main thread and asks the stream's host for /7.html, keeping roughly the first 64 KB
 * of the reply. It strips tags and splits the line into seven fields. Any failure stores an error
 * code and yields LoadResult.none(). The html and errorCode fields carry state from doInBackground
 * to onPostExecute on the main thread. An AsyncTask runs only once, so each fetch needs a new
 * task.
 */
package com.ValraDex.Naghamat_islamia;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's status from its server's 7.html page, whose body is the line
 * "current listeners,status,peak listeners,max listeners,unique listeners,bitrate,song title".
 */
public class MetadataFetchTask extends AsyncTask<String, Void, LoadResult> implements InfoTaskHandle {

    /** Error codes handed to onError with the page text. */
    public static final int ERROR_UNREADABLE = -1;
    public static final int ERROR_CONNECTION = -2;
    public static final int ERROR_HTTP = -3;

    /** Called on the main thread: onError first when the fetch failed, then onLoadComplete (none() on failure). */
    public interface LoadListener {
        void onLoadComplete(LoadResult result);

        default void onError(String html, int code) {
        }
    }

    private final LoadListener listener;
    private String html;
    private int errorCode;

    public MetadataFetchTask(LoadListener listener) {
        this.listener = listener;
    }

    @Override
    protected LoadResult doInBackground(String... streamUrls) {
        try {
            URL stream = new URL(streamUrls[0]);
            HttpURLConnection connection = (HttpURLConnection) new URL(stream, "/7.html").openConnection();
            // Stream servers hand the status page only to browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                // On a non-200 reply the error stream is read instead, so the server's text still
                // reaches onError; read() turns a null stream into "".
                boolean ok = connection.getResponseCode() == HttpURLConnection.HTTP_OK;
                html = read(ok ? connection.getInputStream() : connection.getErrorStream());
                if (!ok) {
                    errorCode = ERROR_HTTP;
                    return LoadResult.none();
                }
            } finally {
                // Disconnects after the body has been read, on the success and HTTP-error paths
                // alike.
                connection.disconnect();
            }
        } catch (IOException e) {
            // This covers a malformed URL as well as connect and read failures. html stays null
            // when the exception comes before the page was read, so onError can receive null.
            errorCode = ERROR_CONNECTION;
            return LoadResult.none();
        }
        // The limit of 7 keeps commas inside the song title: "5,1,12,100,9,128,Artist, Song"
        // yields the title "Artist, Song".
        String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
        try {
            LoadResult result = new LoadResult();
            result.currentListeners = Integer.parseInt(fields[0].trim());
            result.status = Integer.parseInt(fields[1].trim());
            result.peakListeners = Integer.parseInt(fields[2].trim());
            result.maxListeners = Integer.parseInt(fields[3].trim());
            result.uniqueListeners = Integer.parseInt(fields[4].trim());
            result.bitrate = Integer.parseInt(fields[5].trim());
            result.streamTitle = fields[6].trim();
            return result;
        } catch (RuntimeException e) {
            // Catches NumberFormatException for a non-numeric field and
            // ArrayIndexOutOfBoundsException when the page has fewer than seven fields.
            errorCode = ERROR_UNREADABLE;
            return LoadResult.none();
        }
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        try {
            // Reading stops once 64 KB is stored, but the last chunk can push the total up to
            // 65535 + 4096 bytes. The chunk read when the check fails is discarded.
            for (int n; (n = in.read(buffer)) != -1 && out.size() < 65536; ) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        return out.toString("UTF-8");
    }

    @Override
    protected void onPostExecute(LoadResult result) {
        // Zero means success, since every error code is negative and the field starts at 0.
        if (errorCode != 0) {
            listener.onError(html, errorCode);
        }
        listener.onLoadComplete(result);
    }
}
