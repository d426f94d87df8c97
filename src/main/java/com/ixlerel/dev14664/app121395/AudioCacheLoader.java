/*
 * Reads the cache index file named by the FILENAME extra into a new AudioCacheMap, registers that
 * map with AudioCacheService under the same name, and reports LOADED, FILE_NOT_FOUND or ERROR as a
 * local broadcast whose action ends in that word. The MERGE_AND_DELETE flag is not acted on here;
 * it is only copied into the broadcast for its receiver.
 */
package com.ixlerel.dev14664.app121395;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads the cache index from an app-private file, hands it to AudioCacheService and
 * broadcasts the outcome.
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA_FILENAME = "com.ixlerel.dev14664.app121395.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.ixlerel.dev14664.app121395.extra.MERGE_AND_DELETE";
    private static final String BROADCAST = "com.ixlerel.dev14664.app121395.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        // The new map has the default capacity and no delete listener.
        AudioCacheMap cacheMap = new AudioCacheMap();
        String result;
        try {
            // nothing stops this service while it works, so the load is never cancelled
            cacheMap.load(this, fileName, new CancelFlag());
            // The map reaches AudioCacheService only after load returned without an exception.
            AudioCacheService.putCache(fileName, cacheMap);
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent(BROADCAST + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
