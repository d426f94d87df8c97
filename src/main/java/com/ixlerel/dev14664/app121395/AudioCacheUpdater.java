/*
 * Records, from a background service, that one audio item has finished downloading. A
 * SET_DOWNLOADED request carries a cache file name, a key and a path. The service loads an
 * AudioCacheMap from that file, marks the key as downloaded at that path, and saves the map back
 * to the file. Each outcome is reported as a local broadcast (saved, cancelled or error) that
 * carries the request's extras. onStartCommand runs on the main thread and may promote the service
 * to foreground or cancel work, while onHandleIntent runs on the worker thread; the two share the
 * cancel handle in cacheTask and the isForeground flag.
 */
package com.ixlerel.dev14664.app121395;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheUpdater extends IntentService {

    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.ixlerel.dev14664.app121395.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.ixlerel.dev14664.app121395.extra.KEY";
    private static final String EXTRA_PATH = "com.ixlerel.dev14664.app121395.extra.PATH";
    private static final String ACTION_DOWNLOAD_SUCCESS = "com.ixlerel.dev14664.app121395.AudioCacheUpdater.broadcast.SAVED";
    private static final String ACTION_DOWNLOAD_CANCELLED = "com.ixlerel.dev14664.app121395.AudioCacheUpdater.broadcast.CANCELLED";
    private static final String ACTION_DOWNLOAD_ERROR = "com.ixlerel.dev14664.app121395.AudioCacheUpdater.broadcast.ERROR";
    private static final String ACTION_SET_AS_DOWNLOADED = "com.ixlerel.dev14664.app121395.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String ACTION_CANCEL_SAVE = "com.ixlerel.dev14664.app121395.AudioCacheUpdater.action.CANCEL";
    private static String CHANNEL_ID = "audio_cache";
    private static int NOTIFICATION_ID = R.id.audio_cache_save_notification;
    private LocalBroadcastManager localBroadcast;
    /**
     * Cancel handle for the load or save now in progress, or null when nothing is running. It is
     * volatile because the worker thread sets it while onStartCommand and onDestroy read and
     * cancel it from the main thread.
     */
    private volatile DownloadTask cacheTask;
    /**
     * Lets onDestroy and the end of onHandleIntent skip stopForeground when the service never went
     * foreground.
     */
    private boolean isForeground;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.localBroadcast = LocalBroadcastManager.getInstance(this);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O. Low importance with lights, vibration
        // and badge turned off keeps the save notification quiet, and VISIBILITY_SECRET hides it
        // on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel downloadChannel = new NotificationChannel(CHANNEL_ID, getString(R.string.audio_manager_notification_channel), importance);
            downloadChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            downloadChannel.setShowBadge(false);
            downloadChannel.enableLights(false);
            downloadChannel.enableVibration(false);
            notificationManager.createNotificationChannel(downloadChannel);
        }
    }

    @Override
    public void onDestroy() {
        // Cancelling here lets a load or save still running on the worker thread see its flag and
        // stop, which then sends the cancelled broadcast.
        if (cacheTask != null) {
            cacheTask.cancel();
            cacheTask = null;
        }
        if (isForeground) {
            stopForeground(true);
            isForeground = false;
        }
        super.onDestroy();
    }

    @Override	
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // On O and later, every non-null start, a cancel included, promotes the service to
            // foreground with a titled notification whose text is empty.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Context context = getApplicationContext();
                String title = getString(R.string.audio_notification_saving);
                String content = "";
                int icon = R.drawable.ic_save_white_24dp;
                Notification notification = new NotificationCompat.Builder(context, CHANNEL_ID)
                    .setContentTitle(title)
                    .setContentText(content)
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(icon)
                    .setShowWhen(false).build();

                isForeground = true;
                startForeground(NOTIFICATION_ID, notification);

            }
            String action = intent.getAction();
            // A cancel flags the current task, if there is one, and stops the service; the worker
            // notices the flag once its load or save returns.
            if (action != null && action.equals(ACTION_CANCEL_SAVE)){
                if (cacheTask != null) {
                    cacheTask.cancel();
                }

                stopForeground(true);
                isForeground = false;
                stopSelf();
            }
        }
        // The superclass hands the intent to the worker queue and returns the restart mode that
        // IntentService uses.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Every break out of this label skips the rest of the handling but still reaches the
        // stopForeground cleanup at the end.
        handleIntent:
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_SET_AS_DOWNLOADED.equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
                // Each of the three extras must be non-null and non-empty; the first one that
                // fails sends an error broadcast, and nothing is loaded or saved.
                if (filename == null || filename.length() == 0) {
                    sendErrorBroadcast(intent);
                } else {
                    final String key = intent.getStringExtra(EXTRA_KEY);
                    if (key == null || key.length() == 0) {
                        sendErrorBroadcast(intent);
                    } else {
                        final String path = intent.getStringExtra(EXTRA_PATH);
                        if (path == null || path.length() == 0) {
                            sendErrorBroadcast(intent);
                        } else {
                            AudioCacheMap cache = new AudioCacheMap();
                            // The local copy keeps the cancel check bound to this task even if
                            // onDestroy clears the field meanwhile.
                            DownloadTask task = cacheTask = new CancelFlag();
                            try {
                                cache.load(this, filename, task);
                                if (task.isCancelled()) {
                                    // It has been cancelled
                                    sendCancelledBroadcast(intent);
                                    cacheTask = null;
                                    break handleIntent;
                                }
                                cacheTask = null;
                            } catch (FileNotFoundException fe) {
                                // A missing cache file is not an error here
                            } catch (IOException e) {
                                e.printStackTrace();
                                sendErrorBroadcast(intent);
                                cacheTask = null;
                                break handleIntent;
                            }
                            // Reached after a successful load or when the cache file is missing.
                            // In both cases the key's file name, downloaded flag and DOWNLOADED
                            // status are set before saving.
                            boolean exists = true;
                            cache.setFileName(key, path);
                            cache.setDownloaded(key, exists);
                            cache.setStatus(key, CacheItem.CacheState.DOWNLOADED);

                            if (filename.length() > 0) {
                                // A new flag is published for the save so that a cancel arriving
                                // now targets this step.
                                task = cacheTask = new CancelFlag();
                                try {
                                    cache.save(this, filename, task);
                                    if (task.isCancelled()) {
                                        // It has been cancelled
                                        sendCancelledBroadcast(intent);
                                        break handleIntent;
                                    }
                                    cacheTask = null;

                                    // The success broadcast copies all of the request's extras, so
                                    // receivers can tell which key and path were saved.
                                    Intent broadcast = new Intent();
                                    broadcast.setAction(ACTION_DOWNLOAD_SUCCESS);
                                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                    if (intent != null) {
                                        broadcast.putExtras(intent.getExtras());
                                    }
                                    localBroadcast.sendBroadcast(broadcast);
                                    break handleIntent;
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }

                            // Reached when the save threw an IOException, after its stack trace
                            // has been printed.
                            sendErrorBroadcast(intent);
                        }
                    }
                }
            } else if (ACTION_CANCEL_SAVE.equals(action)) {
                // Cancellation is handled in onStartCommand()
            }
        }

        // Leaves foreground after each intent, whatever the outcome, so the notification does not
        // outlive the work; a later start request promotes the service again.
        if (isForeground) {
            stopForeground(true);
            isForeground = false;
        }
    }

    /**
     * Broadcasts CANCELLED with the request's extras; sent when a load or save returns with its
     * flag cancelled.
     */
    private void sendCancelledBroadcast(Intent originalIntent) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_DOWNLOAD_CANCELLED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            broadcast.putExtras(originalIntent.getExtras());
        }
        localBroadcast.sendBroadcast(broadcast);
    }

    private void sendErrorBroadcast(Intent originalIntent) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_DOWNLOAD_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            broadcast.putExtras(originalIntent.getExtras());
        }
        localBroadcast.sendBroadcast(broadcast);
    }

}
