/*
 * Takes the AudioCacheMap that AudioCacheService holds under the FILENAME extra, writes it to the
 * app-private file of that name, and reports SAVED or ERROR as a local broadcast whose action ends
 * in that word. On Android O and later each start first puts the service in the foreground with a
 * notification, and each handled intent ends with stopForeground.
 */
package com.ixlerel.dev14664.app121395;

import android.app.IntentService;
import android.app.Notification;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Saves the cache index that AudioCacheService holds for {@code FILENAME} to that app-private
 * file and broadcasts the outcome.
 */
public class AudioCacheSaver extends IntentService {
    private static final String EXTRA_FILENAME = "com.ixlerel.dev14664.app121395.extra.FILENAME";
    private static final String BROADCAST = "com.ixlerel.dev14664.app121395.AudioCacheSaver.broadcast.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // started with startForegroundService; the channel is AudioCacheService's
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification notification = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.audio_notification_saving))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(R.drawable.ic_save_white_24dp)
                    .setShowWhen(false).build();
            // onStartCommand runs on the main thread for every start, before the intent is queued
            // for onHandleIntent, so the foreground notification is shown right after the service
            // starts rather than after earlier queued saves.
            startForeground(R.id.audio_cache_save_notification, notification);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap cacheMap = AudioCacheService.getCache(fileName);
        // The result stays ERROR when no map is registered under the name or when the save throws.
        String result = "ERROR";
        if (cacheMap != null) {
            try {
                // nothing stops this service while it works, so the save is never cancelled
                cacheMap.save(this, fileName, new CancelFlag());
                result = "SAVED";
            } catch (IOException e) {
                // reported as ERROR
            }
        }
        Intent broadcast = new Intent(BROADCAST + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        // Runs after each intent, even if more intents are queued; true also removes the
        // notification.
        stopForeground(true);
    }
}
