package com.ixlerel.dev14664.app121395;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the status page (/7.html) of a live stream's server and parses it into a
 * {@link DownloadResult}. The callback runs on the UI thread; after an error it still gets
 * {@link DownloadResult#empty()} so that the waiting screen can go on.
 */
public class Downloader extends PlaybackTask<String, Void, DownloadResult> {

    /** The server answered, but had no status page (not HTTP 200). */
    static final int ERROR_NO_PAGE = -1;
    /** The server could not be reached or the answer could not be read. */
    static final int ERROR_CONNECTION = -2;
    /** The answer was not a status page. */
    static final int ERROR_NOT_STATUS = -3;

    private static final int TIMEOUT_MS = 15000;
    /** A status page is small; a server that sends more is sending audio. */
    private static final int MAX_PAGE_BYTES = 16 * 1024;

    public interface DownloadCallback {
        void onDownloaded(DownloadResult result);

        /**
         * @param html the stream URL whose status page failed.
         * @param code {@link #ERROR_NO_PAGE}, {@link #ERROR_CONNECTION} or {@link #ERROR_NOT_STATUS}.
         */
        void onError(String html, int code);
    }

    private final DownloadCallback callback;
    private String uri;
    private int errorCode;

    public Downloader(DownloadCallback callback) {
        this.callback = callback;
    }

    @Override
    protected DownloadResult doInBackground(String... uris) {
        uri = uris[0];
        HttpURLConnection connection = null;
        try {
            URL streamUrl = new URL(uri);
            URL statusUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
            connection = (HttpURLConnection) statusUrl.openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // SHOUTcast serves the audio stream instead of the page to clients that are not browsers
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                errorCode = ERROR_NO_PAGE;
                return DownloadResult.empty();
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while (body.size() < MAX_PAGE_BYTES && (n = in.read(buffer)) != -1 && !isCancelled()) {
                body.write(buffer, 0, n);
            }
            in.close();
            DownloadResult result = DownloadResult.parse(body.toString("UTF-8"));
            if (result == null) {
                errorCode = ERROR_NOT_STATUS;
                return DownloadResult.empty();
            }
            return result;
        } catch (IOException e) {
            errorCode = ERROR_CONNECTION;
            return DownloadResult.empty();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(DownloadResult result) {
        if (errorCode != 0) {
            callback.onError(uri, errorCode);
        }
        callback.onDownloaded(result);
    }
}
