/*
 * Downloads one request at a time in onHandleIntent: it writes TO_PATH plus ".part", renames that
 * file on completion, and reports DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR as local
 * broadcasts whose actions end in those words. Cancel requests are caught in onStartCommand, which
 * runs on the main thread for each start, so they take effect during a running download instead of
 * waiting in the queue. A cancel stores a time per URL in cancelTimes, and the worker compares
 * that time with each request's TIMESTAMP before and during the transfer.
 */
package com.ixlerel.dev14664.app121395;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads {@code FROM_URI} over HTTP to {@code TO_PATH} and reports each step with a local
 * broadcast that carries all request extras.
 */
public class FileDownloader extends IntentService {
    private static final String ACTION_CANCEL = "com.ixlerel.dev14664.app121395.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.ixlerel.dev14664.app121395.FileDownloader.broadcast.";
    private static final String EXTRA = "com.ixlerel.dev14664.app121395.extra.";
    /**
     * Time of the latest cancel request of each URL: it cancels the downloads requested before.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();
    private LocalBroadcastManager localBroadcast;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcast = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // seen here, not queued behind the running download
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String url = intent.getStringExtra(EXTRA + "FROM_URI");
            if (url != null)
                cancelTimes.put(url, intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
        }
        // The cancel intent is still queued, but onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(String url, long timestamp) {
        Long cancelTime = cancelTimes.get(url);
        // A cancel at time t stops requests stamped t or earlier: a cancel at 1000 stops requests
        // stamped 900 or 1000, but not 1100. A request without TIMESTAMP reads 0, so any recorded
        // cancel for its URL stops it, since this class never removes entries.
        return cancelTime != null && cancelTime >= timestamp;
    }

    private Intent reply(String name, Intent request) {
        Intent i = new Intent(BROADCAST + name);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // Every reply carries all request extras, including FROM_URI, TO_PATH and TIMESTAMP.
        i.putExtras(request);
        return i;
    }

    private void sendError(Intent request, String message) {
        localBroadcast.sendBroadcast(reply("ERROR", request).putExtra(EXTRA + "ERROR_MESSAGE", message));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction()))
            return;
        String url = intent.getStringExtra(EXTRA + "FROM_URI");
        String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
        long timestamp = intent.getLongExtra(EXTRA + "TIMESTAMP", 0);
        // Checked before any network work, so a request cancelled while still queued only gets
        // CANCELLED.
        if (isCancelled(url, timestamp)) {
            localBroadcast.sendBroadcast(reply("CANCELLED", intent));
            return;
        }
        File target = new File(toPath);
        // An existing target is reported as DOWNLOADED with no request made, unless OVERWRITE is
        // set.
        if (target.exists() && !intent.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
            localBroadcast.sendBroadcast(reply("DOWNLOADED", intent));
            return;
        }
        localBroadcast.sendBroadcast(reply("DOWNLOADING", intent));
        // written aside and renamed when complete, so TO_PATH only ever holds a whole file
        File part = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            // Any status outside 2xx is an error; code 404 with message "Not Found" gives "HTTP
            // 404 Not Found".
            if (code / 100 != 2) {
                sendError(intent, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (type != null && unacceptable != null) {
                // Parameters after ';' are dropped and the type is lower-cased, so "Audio/MPEG;
                // charset=x" is compared as "audio/mpeg"; the list entries must be lower-case to
                // match.
                String mime = type.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptable.contains(mime)) {
                    sendError(intent, "Unacceptable content type " + mime);
                    return;
                }
            }
            // This is -1 when the server sends no length, and it is passed on unchanged as
            // TOTAL_BYTES.
            long total = connection.getContentLength();
            // The .part file sits in the target's directory, which has to exist before the file is
            // opened.
            target.getParentFile().mkdirs();
            boolean cancelled = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[16384];
                long done = 0;
                long lastReport = -1;
                int n;
                while ((n = in.read(buffer)) != -1) {
                    // Checked after each read returns, so a cancel is seen only once the next
                    // chunk or a read timeout arrives.
                    if (isCancelled(url, timestamp)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    long now = System.currentTimeMillis();
                    // PROGRESS goes out for the first chunk and then at most once every 500 ms, so
                    // the final byte count may never be reported before DOWNLOADED.
                    if (lastReport < 0 || now - lastReport >= 500) {
                        lastReport = now;
                        localBroadcast.sendBroadcast(reply("PROGRESS", intent)
                                .putExtra(EXTRA + "PROGRESS_BYTES", done)
                                .putExtra(EXTRA + "TOTAL_BYTES", total));
                    }
                }
            } finally {
                // Both streams are closed before the .part file is renamed or deleted.
                out.close();
                in.close();
            }
            if (cancelled) {
                part.delete();
                localBroadcast.sendBroadcast(reply("CANCELLED", intent));
            } else if (part.renameTo(target)) {
                localBroadcast.sendBroadcast(reply("DOWNLOADED", intent));
            } else {
                part.delete();
                sendError(intent, "Unable to write " + toPath);
            }
        } catch (IOException e) {
            // An I/O failure while connecting or transferring removes the partial file; getMessage
            // can be null for some exceptions.
            part.delete();
            sendError(intent, e.getMessage());
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }
}
