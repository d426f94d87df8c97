/*
 * Keeps an active audio cache map, tied to a cache file name, plus a static registry of maps by
 * file name that helper services can reach. Clients send action intents or bind to the service.
 * Downloads, saves, loads with merges, and updates to caches other than the active one are handed
 * to FileDownloader, AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater. Each helper reports
 * back through local broadcasts, which four inner receivers registered in onCreate handle. Each
 * status change in a map stamps lastActivityTime and is rebroadcast, and comparing that stamp with
 * lastSaveTime decides whether a save is due. A set of pending URLs and an active-download counter
 * hold the service in the foreground while downloads run.
 */
package com.ixlerel.dev14664.app121395;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Most AudioCacheApi reads and writes are forwarded to the map held in cache, which is null after
 * onDestroy, so every forwarding method checks it first.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Current cache file name.
     */
    private String currentFileName = "";
    /**
     * Pending cache file name.
     */
    private String pendingFileName = "";
    /**
     * Loading cache file name.
     */
    private String loadingFileName;
    /**
     * Saving cache file name.
     */
    private String savingFileName;
    /**
     * Reference to local broadcast manager.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * Receiver for FileDownloader broadcast.
     */
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Receiver for AudioCacheUpdater broadcast.
     */
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Receiver for AudioCacheSaver broadcast.
     */
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Receiver for AudioCacheLoader broadcast.
     */
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Map of audio caches.
     */
    private static Map<String, AudioCacheMap> caches;
    /**
     * Last time there was activity on an item in cache.
     */
    private long lastActivityTime;
    /**
     * Last time cache file was saved.
     */
    private long lastSaveTime;
    /**
     * Time the save in progress was started.
     */
    private long saveStartTime;
    /**
     * Reference to notification manager.
     */
    private NotificationManager notificationManager;
    /**
     * Reference to notification builder.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * URLs with downloads in progress.
     */
    private Set<String> pendingUrls;
    /**
     * Number of active downloads.
     */
    private int activeDownloads;
    /**
     * Listen to cache delete events to broadcast.
     */
    private AudioCacheMap.CacheDeleteListener deleteListener = new AudioCacheMap.CacheDeleteListener() {
        // The active map, and any registered map that switchCache attaches it to, calls this after
        // removing a file. Success broadcasts DELETED with key and path; failure broadcasts ERROR
        // with a localized message naming the path.
        @Override
        public final void onFileDeleted(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Active audio cache map.
     */
    private AudioCacheMap cache = new AudioCacheMap(getDefaultCapacity(), deleteListener);

    /**
     * Listen for status changes to broadcast to other interested components.
     */
    private AudioCacheApi.StatusListener cacheStatusListener = new AudioCacheApi.StatusListener() {
        // Moving lastActivityTime forward is what makes hasUnsavedChanges true, so every status
        // change, even one with no other effect, leads to a later save through saveIfChanged.
        @Override
        public final void onStatusChanged(String key, CacheItem.CacheState status) {
            lastActivityTime = System.currentTimeMillis();
            AudioCacheService service = AudioCacheService.this;
            Intent i = new Intent();
            i.setAction("com.ixlerel.dev14664.app121395.AudioCache.broadcast.STATUS_CHANGE");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            // The status is sent as its enum constant name, so receivers must compare against
            // CacheItem.CacheState names, not ordinals.
            i.putExtra("com.ixlerel.dev14664.app121395.extra.STATUS", status.name());
            i.putExtra("com.ixlerel.dev14664.app121395.extra.FILE", key);
            // localBroadcastManager is only set in onCreate, which assigns it before attaching
            // this listener to the cache, so the listener must not be attached earlier.
            service.localBroadcastManager.sendBroadcast(i);
            // forward to the listener set by clients, if any
            if (statusListener != null)
                statusListener.onStatusChanged(key, status);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes Android call onRebind, not onBind, when clients bind again after
        // all have unbound.
        return true;
    }

    @Override
    public void onCreate() {
        // The local broadcast manager is obtained first because the status listener and the four
        // receiver registrations below all use it.
        super.onCreate();
        // obtain local broadcast manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // create notification channel if needed
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from API 26; the id "audio_cache" must match the one in
        // getNotificationBuilder, or download notifications would have no channel on those
        // versions.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel audioCacheNotificationChannel =
                    new NotificationChannel("audio_cache",
                            getString(R.string.audio_manager_notification_channel),
                            importance);
            // Low importance with no lockscreen content, badge, lights or vibration keeps the
            // ongoing download notification quiet.
            audioCacheNotificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            audioCacheNotificationChannel.setShowBadge(false);
            audioCacheNotificationChannel.enableLights(false);
            audioCacheNotificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(audioCacheNotificationChannel);
        }
        // initialize an empty cache map
        if (cache == null || cache == AudioCacheMap.EMPTY)
            cache = new AudioCacheMap(getDefaultCapacity(), deleteListener);
        // listen to status changes
        cache.statusListener = cacheStatusListener;
        // register file downloader receiver
        if (downloaderReceiver == null) {
            // Each receiver is created and registered only while its field is null; onDestroy
            // unregisters it and nulls the field, so registration and unregistration stay paired.
            IntentFilter f = new IntentFilter("com.ixlerel.dev14664.app121395.FileDownloader.broadcast.DOWNLOADED");
            f.addAction("com.ixlerel.dev14664.app121395.FileDownloader.broadcast.DOWNLOADING");
            f.addAction("com.ixlerel.dev14664.app121395.FileDownloader.broadcast.PROGRESS");
            f.addAction("com.ixlerel.dev14664.app121395.FileDownloader.broadcast.CANCELLED");
            f.addAction("com.ixlerel.dev14664.app121395.FileDownloader.broadcast.ERROR");
            f.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                localBroadcastManager.registerReceiver(downloaderReceiver, f);
        }
        // register audio cache saver receiver
        if (saverReceiver == null) {
            IntentFilter f = new IntentFilter("com.ixlerel.dev14664.app121395.AudioCacheSaver.broadcast.SAVED");
            f.addAction("com.ixlerel.dev14664.app121395.AudioCacheSaver.broadcast.CANCELLED");
            f.addAction("com.ixlerel.dev14664.app121395.AudioCacheSaver.broadcast.ERROR");
            f.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, f);
                // An empty savingFileName means no save is in progress; startSaver compares the
                // requested name against it and skips duplicates.
                savingFileName = "";
            }
        }
        // register audio cache loader receiver
        if (loaderReceiver == null) {
            IntentFilter f = new IntentFilter("com.ixlerel.dev14664.app121395.AudioCacheLoader.broadcast.LOADED");
            f.addAction("com.ixlerel.dev14664.app121395.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            f.addAction("com.ixlerel.dev14664.app121395.AudioCacheLoader.broadcast.CANCELLED");
            f.addAction("com.ixlerel.dev14664.app121395.AudioCacheLoader.broadcast.ERROR");
            f.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, f);
                // An empty loadingFileName means no load is in progress; loadCache and the loader
                // receiver test against it.
                loadingFileName = "";
            }
        }
        // register audio cache updater receiver
        if (updaterReceiver == null) {
            // Updater replies carry the URL under KEY rather than FROM_URI;
            // AudioCacheUpdaterReceiver reads them that way.
            IntentFilter f = new IntentFilter("com.ixlerel.dev14664.app121395.AudioCacheUpdater.broadcast.SAVED");
            f.addAction("com.ixlerel.dev14664.app121395.AudioCacheUpdater.broadcast.CANCELLED");
            f.addAction("com.ixlerel.dev14664.app121395.AudioCacheUpdater.broadcast.ERROR");
            f.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                localBroadcastManager.registerReceiver(updaterReceiver, f);
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each action is handled on its own; START and SET_ITEM only make sure the service is
        // running.
        String action = intent.getAction();
        if (action.equals("com.ixlerel.dev14664.app121395.AudioCache.action.START")) {
            // nothing to do
        } else if (action.equals("com.ixlerel.dev14664.app121395.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.ixlerel.dev14664.app121395.extra.FILENAME");
            // A missing or empty FILENAME falls back to currentFileName. If both are empty, an
            // empty or null name reaches startSaver, which ignores it.
            if ((fileName == null || fileName.length() == 0) && (currentFileName != null && currentFileName.length() > 0)) {
                fileName = currentFileName;
            }
            // With ONLY_IF_CHANGED the save is skipped unless an activity came after the last
            // save; for example lastActivityTime 1000 and lastSaveTime 1000 means nothing is
            // saved.
            boolean onlyIfChanged = intent.getBooleanExtra("com.ixlerel.dev14664.app121395.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasUnsavedChanges())
                saveCache(fileName);
        } else if (action.equals("com.ixlerel.dev14664.app121395.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.ixlerel.dev14664.app121395.extra.FILENAME");
            // Same fallback as for SAVE_CACHE; loadCache ignores the request if that name is
            // already loading.
            if ((fileName == null || fileName.length() == 0) && (currentFileName != null && currentFileName.length() > 0)) {
                fileName = currentFileName;
            }
            loadCache(fileName);
        } else if (action.equals("com.ixlerel.dev14664.app121395.AudioCache.action.SET_ITEM")) {
            // nothing to do
        } else if (action.equals("com.ixlerel.dev14664.app121395.AudioCache.action.DOWNLOAD")) {
            String url = intent.getStringExtra("com.ixlerel.dev14664.app121395.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.ixlerel.dev14664.app121395.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.ixlerel.dev14664.app121395.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.ixlerel.dev14664.app121395.extra.AUTOPLAY_INTENT");
            // The boolean result of downloadFile is dropped here; failures only show through the
            // status and broadcasts it produces.
            downloadFile(url, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.ixlerel.dev14664.app121395.AudioCache.action.DELETE")) {
            String url = intent.getStringExtra("com.ixlerel.dev14664.app121395.extra.FROM_URI");
            deleteFile(url);
        }
        // START_NOT_STICKY means the system does not recreate the service after killing it unless
        // start intents are still pending.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onDestroy() {
        // Receivers are removed before anything else so that no late helper broadcast can reach
        // the cache after it is nulled below.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // The final save must run while cache is still set, because startSaver needs a non-null
        // map. Its SAVED reply is not heard, since the saver receiver was already unregistered
        // above.
        saveIfChanged();
        // remove the listeners
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        if (caches != null) {
            for (AudioCacheMap cacheMap : caches.values()) {
                cacheMap.statusListener = null;
                cacheMap.deleteListener = null;
            }
        }
        cache = null;
        super.onDestroy();
    }

    private void startForegroundNotification(Notification notification) {
        // Each queued download raises the counter once. The FileDownloader and AudioCacheUpdater
        // receivers lower it on completion, cancel or error, and leave the foreground only when it
        // reaches zero.
        activeDownloads++;
        // The same id is used by the PROGRESS handler's notify call, so progress updates replace
        // this foreground notification in place.
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Persists the cache only if information changed.
     */
    private void saveIfChanged() {
        // Uses currentFileName; if no cache has been selected yet the name is empty and startSaver
        // does nothing.
        if (hasUnsavedChanges()) {
            startSaver(currentFileName, cache);
        }
    }

    /**
     * Saves the active cache to the given file name.
     */
    private void saveCache(String fileName) {
        startSaver(fileName, cache);
    }

    /**
     * Starts a service for saving cache.
     */
    private void startSaver(String fileName, AudioCacheMap cacheMap) {
        // Needs a non-empty name and a map, and skips a name that is already being saved. The
        // intent carries only the file name, so the map is first published in the static registry,
        // where getCache can return it by that name.
        if (fileName != null && fileName.length() > 0 && cacheMap != null) {
            if (!fileName.equals(savingFileName)) {
                Intent i = new Intent(this, AudioCacheSaver.class);
                putCache(fileName, cacheMap);
                i.putExtra("com.ixlerel.dev14664.app121395.extra.FILENAME", fileName);
                savingFileName = fileName;
                // The start time, not the finish time, becomes lastSaveTime on SAVED. Example:
                // save starts at 5000, a status changes at 5200, SAVED arrives; lastSaveTime is
                // 5000 < 5200, so the change is still counted as unsaved.
                saveStartTime = System.currentTimeMillis();
                ContextCompat.startForegroundService(this, i);
            }
        }
    }

    /**
     * Starts a service for loading the cache from disk.
     */
    final void loadCache(String fileName) {
        // A name already loading is ignored, so repeated LOAD_CACHE requests start at most one
        // loader per name at a time.
        if (fileName != null && fileName.length() > 0) {
            if (!fileName.equals(loadingFileName)) {
                Intent i = new Intent(this, AudioCacheLoader.class);
                i.putExtra("com.ixlerel.dev14664.app121395.extra.FILENAME", fileName);
                loadingFileName = fileName;
                startService(i);
                // Clears pendingFileName when this load serves it, so the saver receiver does not
                // start the same load again.
                if (fileName.equals(pendingFileName))
                    pendingFileName = "";
            }
        }
    }

    /**
     * Sets the cache for the given file name.
     */
    public static void putCache(String fileName, AudioCacheMap cacheMap) {
        // A null map removes the name from the registry. The ConcurrentHashMap is created lazily
        // on the first put, and the guards keep null keys and values out of it, which that map
        // type rejects.
        if (fileName != null && fileName.length() > 0) {
            if (caches == null) caches = new ConcurrentHashMap<>();
            if (caches != null) {
                if (cacheMap != null)
                    caches.put(fileName, cacheMap);
                else
                    caches.remove(fileName);
            }
        }
    }

    /**
     * Obtains the cache for the given file name.
     */
    public static AudioCacheMap getCache(String fileName) {
        // Returns null for an empty name, before any putCache, or when nothing is registered under
        // the name.
        AudioCacheMap cacheMap = null;
        if (fileName != null && fileName.length() > 0 && caches != null) {
            cacheMap = caches.get(fileName);
        }
        return cacheMap;
    }

    /**
     * Merges cache entries from the given file name with the current cache.
     * Will delete the file after the entries have been merged.
     */
    public final void mergeCache(final String fileName) {
        // The "notfound_" + name flag lives in the private "AudioCacheService" preferences.
        // markNotFound sets it after a successful merge or when the loader reports the file
        // missing, so later calls do not start another loader for that name.
        if (fileName.length() > 0) {
            // check if file has already been discovered to be missing
            boolean notFound = false;
            if (fileName != null && fileName.length() > 0) {
                SharedPreferences pMeta = getSharedPreferences(
                        "AudioCacheService", Context.MODE_PRIVATE);
                if (pMeta != null)
                    notFound = pMeta.getBoolean("notfound_" + fileName, false);
            }
            // Merging the active cache file into itself is skipped; the loader's reply, flagged
            // MERGE_AND_DELETE, is handled in AudioCacheLoaderReceiver.
            if (!notFound && !fileName.equals(currentFileName)) {
                Intent i = new Intent(this, AudioCacheLoader.class);
                i.putExtra("com.ixlerel.dev14664.app121395.extra.FILENAME", fileName);
                i.putExtra("com.ixlerel.dev14664.app121395.extra.MERGE_AND_DELETE", true);
                startService(i);
            }
        }
    }

    /**
     * Switches cache to the given file name.
     * The contents of the current active cache will be copied to new cache
     * only if merge is set to true. Loads the cache if needed.
     */
    private void switchCache(String fileName, boolean merge) {
        // obtain cache and assign a new one if not available
        AudioCacheMap cacheMap = getCache(fileName);
        // No map is registered under the name, so a fresh empty map becomes active at once and is
        // registered before an asynchronous load starts. When LOADED arrives for the current name,
        // the loader receiver calls switchCache again with merge on to pick up what is registered
        // then.
        if (cacheMap == null) {
            cache = new AudioCacheMap(getDefaultCapacity(), deleteListener);
            cache.statusListener = cacheStatusListener;
            putCache(fileName, cache);
            loadCache(fileName); // load async
        } else {
            // Listeners are re-attached because onDestroy clears them on every registered map, and
            // a map reused from the registry may have none.
            cacheMap.deleteListener = deleteListener;
            cacheMap.statusListener = cacheStatusListener;
            // The merge goes into the target map from the outgoing one; it is skipped when both
            // are the same object, which avoids merging a map into itself.
            if (merge && cache != null && cacheMap != cache) {
                cacheMap.merge(cache);
            }
            cache = cacheMap;
        }
        // currentFileName changes in both branches, so downloads queued afterwards are tagged with
        // the new name.
        currentFileName = fileName;
    }

    /**
     * Switches cache for a new file name.
     * Saves the current cache before switching away from it.
     */
    public final void selectCache(String fileName) {
        // Selecting the current name does nothing. With no current name yet, the switch merges, so
        // entries gathered before any selection move into the new map; that only happens when a
        // map is already registered under the new name.
        if (fileName.length() > 0) {
            if (cache != null) {
                if (fileName.equals(currentFileName))
                    return;
                if (currentFileName == null || currentFileName.length() <= 0) {
                    switchCache(fileName, true);
                    return;
                }
                // The outgoing map is registered under its own name and saved before switching, so
                // its state survives and can be found again through getCache.
                putCache(currentFileName, cache);
                saveCache(currentFileName);
            }
            // Also reached when cache is null, for example after onDestroy; the switch then runs
            // without merging.
            switchCache(fileName, false);
        }
    }

    /**
     * Returns the default cache capacity.
     */
    static int getDefaultCapacity() {
        // Every AudioCacheMap this service creates gets this capacity.
        return 1024;
    }

    /**
     * Returns true if there are unsaved changes to persist.
     */
    private boolean hasUnsavedChanges() {
        // Example: a status change at 2000 after a save started at 1500 gives true; a save started
        // at 2000 or later gives false.
        return lastActivityTime > lastSaveTime;
    }

    // CACHE SERVICE

    /**
     * Adds the given URL to list of currently pending URLs.
     */
    private void addPending(String url) {
        // The set is created lazily. The receivers set it back to null once it empties, so every
        // reader has to handle null.
        if (pendingUrls == null)
            pendingUrls = new ArraySet<>();
        pendingUrls.add(url);
    }

    /**
     * Returns true if currently downloading the given URL.
     */
    final boolean isPending(String url) {
        // A null URL is never pending, so downloadFile(null, ...) falls through to its own guards
        // and returns false.
        return (pendingUrls != null && url != null && pendingUrls.contains(url));
    }

    /**
     * Tells the file downloader service to download the file. Will add the URL to
     * pending downloads if determined that the file can be downloaded.
     *
     * @param url the URL of the file to download.
     * @return true if the file is queued, already pending or already cached.
     */
    public final boolean download(final String url) {
        // Downloads without overwrite or autoplay; see downloadFile for when true is returned.
        return downloadFile(url, false, false, null);
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        // One builder is shared for all downloads. setContentText and setProgress change it in
        // place, so each build reflects the last values set by any download.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    public final boolean downloadFile(String url, boolean overwrite, boolean autoplay, PendingIntent pendingIntent) {
        // A URL already pending returns true without starting a second download or raising the
        // counter again.
        if (isPending(url)) {
            // already pending download
            return true;
        }
        // Returns false when there is no active map, the URL is empty, or CacheSettings.hasSpace()
        // is false.
        if (cache != null && url != null && url.length() > 0) {
            if (!overwrite) {
                if (cache.isCached(url)) {
                    String path = cache.getPath(url);
                    // An entry marked cached whose file is gone from disk falls through and is
                    // downloaded again.
                    if (new File(path).exists()) {
                        cache.setStatus(url, CacheItem.CacheState.READY);
                        broadcastAlreadyInCache(url, path);
                        return true;
                    }
                }
            }
            if (CacheSettings.hasSpace()) {
                // Marking QUEUED before the downloader starts lets cancelDownload cancel the item
                // even before it reaches DOWNLOADING.
                cache.setStatus(url, CacheItem.CacheState.QUEUED);
                File userDir = new File(cache.getDirectory());
                userDir.mkdirs();
                // The generated name is stored first and TO_PATH is then read back through
                // getPath, so the downloader writes exactly where the map will later report the
                // file.
                String path = cache.generateFileName(url);
                cache.setFileName(url, path);
                Intent i = new Intent(this, FileDownloader.class);
                i.putExtra("com.ixlerel.dev14664.app121395.extra.FROM_URI", url);
                i.putExtra("com.ixlerel.dev14664.app121395.extra.TO_PATH", cache.getPath(url));
                i.putExtra("com.ixlerel.dev14664.app121395.extra.ACCEPT_HEADER", "audio/*");
                i.putExtra("com.ixlerel.dev14664.app121395.extra.AUTOPLAY", autoplay);
                // The active cache name tags the download. If the user switches caches before it
                // finishes, the receiver sees a different name and routes DOWNLOADED through
                // AudioCacheUpdater.
                i.putExtra("com.ixlerel.dev14664.app121395.extra.AUDIO_CACHE_FILENAME", currentFileName);
                i.putExtra("com.ixlerel.dev14664.app121395.extra.TIMESTAMP", System.currentTimeMillis());
                if (pendingIntent != null) {
                    i.putExtra("com.ixlerel.dev14664.app121395.extra.AUTOPLAY_INTENT", pendingIntent);
                }
                i.putExtra("com.ixlerel.dev14664.app121395.extra.OVERWRITE", overwrite);
                ArrayList<String> unacceptableMimes = new ArrayList<String>();
                unacceptableMimes.add("text/html");
                i.putStringArrayListExtra("com.ixlerel.dev14664.app121395.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimes);
                // keep the service in the foreground while downloading
                startForegroundNotification(getNotificationBuilder()
                        .setContentText("")
                        .build());
                // The service enters the foreground just above, before the downloader is started,
                // and the counter is raised once for this URL.
                startService(i);
                // add to pending downloads
                addPending(url);
                // true means the download was started, not that it succeeded.
                return true;
            }
        }
        return false;
    }

    public final void cancelDownload(String url) {
        if (cache != null && url != null && url.length() > 0) {
            // Only QUEUED or DOWNLOADING items are cancelled. No local state changes here; the
            // CANCELLED broadcast from FileDownloader updates status, pending set and counter.
            CacheItem.CacheState status = cache.getStatus(url);
            // check in case user has queued it to cancel before download starts
            if (status == CacheItem.CacheState.QUEUED
                    || status == CacheItem.CacheState.DOWNLOADING) {
                Intent i = new Intent(
                        "com.ixlerel.dev14664.app121395.FileDownloader.action.CANCEL"
                        , null
                        , getApplicationContext()
                        , FileDownloader.class);
                i.putExtra("com.ixlerel.dev14664.app121395.extra.FROM_URI", url);
                i.putExtra("com.ixlerel.dev14664.app121395.extra.TIMESTAMP", System.currentTimeMillis());
                i.putExtra("com.ixlerel.dev14664.app121395.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(i);
            }
        }
    }

    /**
     * Deletes the cached file of the given URL and resets its cache entry.
     */
    public final boolean deleteFile(final String urlString) {
        // Returns true whenever the URL has a cached entry, including when its path is empty.
        // Returns false when any guard fails: no active map, empty URL, no space, or no cached
        // entry.
        if (cache != null && urlString != null && urlString.length() > 0) {
            if (CacheSettings.hasSpace()) {
                // delete the file if the cache map contains this key
                if (cache.isCached(urlString)) {
                    final String path = cache.getPath(urlString);
                    if (path != null && path.length() > 0) {
                        // The file is already gone, so the entry is reset at once and no DELETED
                        // broadcast is sent.
                        if (!new File(path).exists()) {
                            cache.setDownloaded(urlString, false);
                            cache.setStatus(urlString, CacheItem.CacheState.READY);
                        } else {
                            // Deletion runs through FileDeleteTask and this method returns before
                            // it finishes. The entry is reset and DELETED broadcast only in the
                            // callback; a failed delete broadcasts ERROR and leaves the entry as
                            // downloaded.
                            FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {

                                @Override
                                public final void onDeleted(boolean removed) {
                                    if (removed) {
                                        cache.setDownloaded(urlString, false);
                                        cache.setStatus(urlString, CacheItem.CacheState.READY);
                                        broadcastDeleted(urlString, path);
                                    } else {
                                        broadcastErrorMessage(urlString, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            });
                            String[] files = {path};
                            task.execute(files);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * This and the delegates below return "", false or CacheItem.empty(), or do nothing, once
     * cache is null.
     */
    public final String getCacheDirectory() {
        if (cache != null) {
            return cache.getDirectory();
        }
        return "";
    }

    public final CacheItem getItem(String path) {
        if (cache != null) {
            return cache.getItem(path);
        }
        return CacheItem.empty();
    }

    public final boolean hasEntry(String path) {
        if (cache != null) {
            return cache.hasEntry(path);
        }
        return false;
    }

    public final boolean isCached(String path) {
        if (cache != null) {
            return cache.isCached(path);
        }
        return false;
    }

    public final void setDownloaded(String path, boolean value) {
        if (cache != null) {
            cache.setDownloaded(path, value);
        }
    }

    /**
     * Sizes are int here; callers with byte counts as long must narrow them.
     */
    public final void setSize(String path, int value) {
        if (cache != null) {
            cache.setSize(path, value);
        }
    }

    public final void setStatus(String path, CacheItem.CacheState status) {
        if (cache != null) {
            cache.setStatus(path, status);
        }
    }

    public final void setSizeAndStatus(String path, int size, CacheItem.CacheState status) {
        if (cache != null) {
            cache.setSizeAndStatus(path, size, status);
        }
    }

    public final String getPath(String url) {
        if (cache != null) {
            return cache.getPath(url);
        }
        return "";
    }

    public final String getFileName(String url) {
        if (cache != null) {
            return cache.getFileName(url);
        }
        return "";
    }

    /**
     * Also sent by the updater receiver for downloads that belong to another cache, so listeners
     * cannot tell which cache the file went to.
     */
    final void broadcastDownloaded(String url, String path) {
        Intent i = new Intent();
        i.setAction("com.ixlerel.dev14664.app121395.AudioCache.broadcast.DOWNLOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.ixlerel.dev14664.app121395.extra.FROM_URI", url);
        i.putExtra("com.ixlerel.dev14664.app121395.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(i);
    }

    private void broadcastAlreadyInCache(String url, String path) {
        Intent i = new Intent();
        i.setAction("com.ixlerel.dev14664.app121395.AudioCache.broadcast.ALREADY_IN_CACHE");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.ixlerel.dev14664.app121395.extra.FROM_URI", url);
        i.putExtra("com.ixlerel.dev14664.app121395.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(i);
    }

    final void broadcastLoaded(String fileName) {
        Intent i = new Intent();
        i.setAction("com.ixlerel.dev14664.app121395.AudioCache.broadcast.LOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.ixlerel.dev14664.app121395.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(i);
    }

    /**
     * Used for both saver and loader cancellations; only FILENAME identifies which one.
     */
    final void broadcastCancelled(String fileName) {
        Intent i = new Intent();
        i.setAction("com.ixlerel.dev14664.app121395.AudioCache.broadcast.CANCELLED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.ixlerel.dev14664.app121395.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(i);
    }

    final void broadcastDeleted(String url, String path) {
        Intent i = new Intent();
        i.setAction("com.ixlerel.dev14664.app121395.AudioCache.broadcast.DELETED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.ixlerel.dev14664.app121395.extra.FROM_URI", url);
        i.putExtra("com.ixlerel.dev14664.app121395.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(i);
    }

    /**
     * Carries an empty FILE extra and no message; used when a save or load fails, or a download
     * fails without a message.
     */
    final void broadcastError() {
        Intent i = new Intent();
        i.setAction("com.ixlerel.dev14664.app121395.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.ixlerel.dev14664.app121395.extra.FILE", "");
        localBroadcastManager.sendBroadcast(i);
    }

    /**
     * FILE holds the key, a URL or for merge deletes a file path, so listeners can match the
     * message to an item.
     */
    final void broadcastErrorMessage(String key, String errorMessage) {
        Intent i = new Intent();
        i.setAction("com.ixlerel.dev14664.app121395.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.ixlerel.dev14664.app121395.extra.ERROR_MESSAGE", errorMessage);
        i.putExtra("com.ixlerel.dev14664.app121395.extra.FILE", key);
        localBroadcastManager.sendBroadcast(i);
    }

    /**
     * Read by cacheStatusListener after each broadcast; while null, status changes are only
     * broadcast.
     */
    private StatusListener statusListener;

    /**
     * Uses the same preferences and "notfound_" prefix that mergeCache reads. apply() updates
     * memory at once and writes to disk in the background, so a following mergeCache call already
     * sees the flag.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences pMeta = context.getSharedPreferences(
                    "AudioCacheService", Context.MODE_PRIVATE);
            if (pMeta != null) {
                SharedPreferences.Editor editor = pMeta.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Handles FileDownloader broadcasts. Each branch tests a different action, so at most one runs
     * per broadcast.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // true if the download belongs to the currently active cache
            String cacheFileName = intent.getStringExtra("com.ixlerel.dev14664.app121395.extra.AUDIO_CACHE_FILENAME");
            // A download counts as the active cache's own only when its tag equals
            // currentFileName. A download tagged with another cache is still handled when the
            // active map has an entry for the URL.
            boolean updateCurrentCache = cacheFileName != null && cacheFileName.equals(currentFileName) ? true : false;
            if ("com.ixlerel.dev14664.app121395.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String url = intent.getStringExtra("com.ixlerel.dev14664.app121395.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    // only handle downloads of the active cache or of URLs it already references
                    if (updateCurrentCache || cache.hasEntry(url)) {
                        // The receivers are unregistered in onDestroy before cache is nulled, so
                        // cache is non-null here.
                        String toPath = intent.getStringExtra("com.ixlerel.dev14664.app121395.extra.TO_PATH");
                        cache.setStatus(url, CacheItem.CacheState.DOWNLOADING);
                        // The URL is recorded even if it was queued elsewhere, so later isPending
                        // checks see it.
                        addPending(url);
                        AudioCacheService service = AudioCacheService.this;
                        Intent i = new Intent();
                        i.setAction("com.ixlerel.dev14664.app121395.AudioCache.broadcast.DOWNLOADING");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra("com.ixlerel.dev14664.app121395.extra.FROM_URI", url);
                        i.putExtra("com.ixlerel.dev14664.app121395.extra.TO_PATH", toPath);
                        service.localBroadcastManager.sendBroadcast(i);
                    }
                }
            }
            if ("com.ixlerel.dev14664.app121395.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String url = intent.getStringExtra("com.ixlerel.dev14664.app121395.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    // only handle downloads of the active cache or of URLs it already references
                    if (updateCurrentCache || cache.hasEntry(url)) {
                        String toPath = intent.getStringExtra("com.ixlerel.dev14664.app121395.extra.TO_PATH");
                        // Marked downloaded before the status change, so the listener and
                        // STATUS_CHANGE broadcast see a consistent entry.
                        cache.setDownloaded(url, true);
                        cache.setStatus(url, CacheItem.CacheState.DOWNLOADED);
                        // A cancelled PendingIntent is ignored, so a failed autoplay does not stop
                        // the rest of the handling.
                        if (intent.getBooleanExtra("com.ixlerel.dev14664.app121395.extra.AUTOPLAY", false)) {
                            PendingIntent playIntent = intent.getParcelableExtra("com.ixlerel.dev14664.app121395.extra.AUTOPLAY_INTENT");
                            if (playIntent != null) {
                                try {
                                    playIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // ignore
                                }
                            }
                        }
                        // check if active downloads count must be decremented
                        boolean shouldDecrement = updateCurrentCache || isPending(url);
                        // shouldDecrement was computed just above, before this removal, because
                        // isPending(url) turns false once the URL leaves the set.
                        if (pendingUrls != null) {
                            pendingUrls.remove(url);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }
                        broadcastDownloaded(url, toPath);
                        // Example: two downloads raise the counter to 2; the first DOWNLOADED
                        // lowers it to 1 and the service stays in the foreground; the second
                        // lowers it to 0, triggers a save if changed, and stopForeground(true)
                        // also removes the notification.
                        if (shouldDecrement) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // downloads of another cache are recorded by the audio cache updater
                    if (!updateCurrentCache) {
                        // Runs even when the block above also ran because the active map has an
                        // entry for the URL, so a download tagged with another cache updates both
                        // the active map and that cache.
                        String toPath = intent.getStringExtra("com.ixlerel.dev14664.app121395.extra.TO_PATH");
                        // Needs a cache name, URL and path; without them the other cache is not
                        // updated.
                        if (cacheFileName != null && !cacheFileName.isEmpty() && url != null && !url.isEmpty() && toPath != null && !toPath.isEmpty()) {
                            Intent i = new Intent("com.ixlerel.dev14664.app121395.AudioCacheUpdater.action.SET_DOWNLOADED"
                                    , null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // Copies every extra of the downloader broadcast, so autoplay
                                // settings travel with the request.
                                i.putExtras(intent.getExtras());
                            }
                            i.putExtra("com.ixlerel.dev14664.app121395.extra.AUDIO_CACHE_FILENAME", cacheFileName);
                            i.putExtra("com.ixlerel.dev14664.app121395.extra.KEY", url);
                            i.putExtra("com.ixlerel.dev14664.app121395.extra.PATH", toPath);
                            // AudioCacheUpdater answers with SAVED, CANCELLED or ERROR, handled by
                            // AudioCacheUpdaterReceiver, which finishes the pending and counter
                            // cleanup.
                            ContextCompat.startForegroundService(AudioCacheService.this, i);
                        }
                    }
                }
            }
            if ("com.ixlerel.dev14664.app121395.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String url = intent.getStringExtra("com.ixlerel.dev14664.app121395.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    // only handle downloads of the active cache or of URLs it already references
                    if (updateCurrentCache || cache.hasEntry(url)) {
                        // Progress and total are read as long but narrowed to int for setProgress.
                        long downloaded = intent.getLongExtra("com.ixlerel.dev14664.app121395.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.ixlerel.dev14664.app121395.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("com.ixlerel.dev14664.app121395.extra.TO_PATH");
                        String detailText = "";
                        if (toPath != null) {
                            // Shows only the last path segment: "/data/a/song.mp3" gives
                            // "song.mp3", "C:\\a\\b.mp3" gives "b.mp3", and a path with no
                            // separator is shown whole.
                            int idx = toPath.lastIndexOf('/');
                            if (idx < 0) {
                                idx = toPath.lastIndexOf('\\');
                            }
                            if (idx >= 0) {
                                detailText = toPath.substring(idx + 1);
                            } else {
                                detailText = toPath;
                            }
                        }
                        Notification notification = getNotificationBuilder()
                                .setContentText(detailText)
                                .setProgress((int) total, (int) downloaded, false)
                                .build();
                        // Reusing the foreground notification's id updates it in place;
                        // setOnlyAlertOnce on the builder keeps updates from alerting again.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            if ("com.ixlerel.dev14664.app121395.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.ixlerel.dev14664.app121395.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    // only handle downloads of the active cache or of URLs it already references
                    if (updateCurrentCache || cache.hasEntry(url)) {
                        // The status changes whenever the URL is relevant, but the counter and
                        // pending set are only adjusted below when the download was this cache's
                        // own or pending.
                        cache.setStatus(url, CacheItem.CacheState.CANCELLED);
                        if (updateCurrentCache || isPending(url)) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(url);
                                if (pendingUrls.isEmpty())
                                    pendingUrls = null;
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            if ("com.ixlerel.dev14664.app121395.FileDownloader.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.ixlerel.dev14664.app121395.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    // only handle downloads of the active cache or of URLs it already references
                    if (updateCurrentCache || cache.hasEntry(url)) {
                        // A message, when present, is broadcast without a FILE extra; otherwise
                        // broadcastError sends an empty FILE.
                        cache.setStatus(url, CacheItem.CacheState.ERROR);
                        String errorMessage = intent.getStringExtra("com.ixlerel.dev14664.app121395.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            AudioCacheService service = AudioCacheService.this;
                            Intent i = new Intent();
                            i.setAction("com.ixlerel.dev14664.app121395.AudioCache.broadcast.ERROR");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            i.putExtra("com.ixlerel.dev14664.app121395.extra.ERROR_MESSAGE", errorMessage);
                            service.localBroadcastManager.sendBroadcast(i);
                        } else {
                            broadcastError();
                        }
                        // Same cleanup as for CANCELLED: remove from the pending set, lower the
                        // counter, and at zero save and leave the foreground.
                        if (updateCurrentCache || isPending(url)) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(url);
                                if (pendingUrls.isEmpty())
                                    pendingUrls = null;
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Audio cache updater receiver.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        /**
         * Handles AudioCacheUpdater replies for downloads tagged with another cache. Only SAVED
         * broadcasts DOWNLOADED; CANCELLED and ERROR only clean up pending state.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev14664.app121395.AudioCacheUpdater.broadcast.SAVED".equals(action)) {

                String url = intent.getStringExtra("com.ixlerel.dev14664.app121395.extra.KEY");
                if (url != null && url.length() > 0) {
                    String toPath = intent.getStringExtra("com.ixlerel.dev14664.app121395.extra.PATH");
                    // Autoplay fires only after the other cache has recorded the file, so playback
                    // starts once the entry is stored.
                    if (intent.getBooleanExtra("com.ixlerel.dev14664.app121395.extra.AUTOPLAY", false)) {
                        PendingIntent playIntent = intent.getParcelableExtra("com.ixlerel.dev14664.app121395.extra.AUTOPLAY_INTENT");
                        if (playIntent != null) {
                            try {
                                playIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // ignore
                            }
                        }
                    }
                    // check if active downloads count must be decremented
                    boolean shouldDecrement = isPending(url);
                    // Tested before removal for the same reason as in the downloader receiver.
                    // DOWNLOADED is broadcast either way; only a pending URL lowers the counter.
                    if (shouldDecrement) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(url);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }
                        broadcastDownloaded(url, toPath);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(url, toPath);
                    }
                }
            } else if ("com.ixlerel.dev14664.app121395.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.ixlerel.dev14664.app121395.extra.KEY");
                if (url != null && url.length() > 0) {
                    // check if download is supposed to be pending
                    boolean isPending = isPending(url);
                    // Replies for URLs no longer pending are ignored, so a late or repeated reply
                    // cannot lower the counter twice.
                    if (isPending) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(url);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.ixlerel.dev14664.app121395.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.ixlerel.dev14664.app121395.extra.KEY");
                if (url != null && url.length() > 0) {
                    // check if download is supposed to be pending
                    boolean isPending = isPending(url);
                    // No error is broadcast for updater failures; only the pending set and counter
                    // are cleaned up.
                    if (isPending) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(url);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Cache saver receiver.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        /**
         * Handles AudioCacheSaver replies. Replies whose name is not the one being saved are
         * ignored. Each outcome clears savingFileName and then starts any load waiting in
         * pendingFileName.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev14664.app121395.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.ixlerel.dev14664.app121395.extra.FILENAME");
                // Only SAVED moves lastSaveTime, to saveStartTime, so changes made while the save
                // ran are still seen as unsaved.
                if (fileName != null && fileName.equals(savingFileName)) {
                    // the save holds the changes made before it started
                    lastSaveTime = saveStartTime;
                    // broadcast cache was saved
                    AudioCacheService service = AudioCacheService.this;
                    Intent i = new Intent();
                    i.setAction("com.ixlerel.dev14664.app121395.AudioCache.broadcast.SAVED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.ixlerel.dev14664.app121395.extra.FILENAME", fileName);
                    service.localBroadcastManager.sendBroadcast(i);
                    // Clearing the name lets the next startSaver for the same file run instead of
                    // being treated as a duplicate.
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        // loadCache itself clears pendingFileName when it starts that name, so the
                        // assignment below only matters when loadCache skipped the name, for
                        // example because it is already loading.
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.ixlerel.dev14664.app121395.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.ixlerel.dev14664.app121395.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // lastSaveTime is left alone, so the changes stay unsaved and the next
                    // saveIfChanged tries again.
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.ixlerel.dev14664.app121395.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.ixlerel.dev14664.app121395.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // As with a cancel, lastSaveTime is kept so a later saveIfChanged retries.
                    broadcastError();
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Cache loader service receiver.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        /**
         * Handles AudioCacheLoader replies. LOADED is split three ways: merge-and-delete loads,
         * loads of the current cache, and loads of other names, where only the loading flag is
         * cleared.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev14664.app121395.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.ixlerel.dev14664.app121395.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.ixlerel.dev14664.app121395.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // delete after merging entries with the currently active cache
                        boolean merged = false;
                        // merged stays false unless a map was found under the loaded name, so a
                        // merge that finds nothing broadcasts no LOADED.
                        AudioCacheService service = AudioCacheService.this;
                        if (fileName != null && fileName.length() > 0) {
                            // A file equal to the active cache name is never merged into itself or
                            // deleted.
                            if (!fileName.equals(service.currentFileName)) {

                                // merge the current cache into the loaded one and make it active
                                AudioCacheMap cacheMap = getCache(fileName);
                                // The current entries go into the map registered under the loaded
                                // name, which then becomes the active map and is registered under
                                // currentFileName. The active name stays the same but its map
                                // object changes.
                                if (cacheMap != null) {
                                    if (cacheMap != null) {
                                        cacheMap.deleteListener = deleteListener;
                                        cacheMap.statusListener = cacheStatusListener;
                                        if (cacheMap != service.cache && service.cache != null)
                                            cacheMap.merge(service.cache);
                                        service.cache = cacheMap;
                                        putCache(currentFileName, service.cache);
                                    }

                                    // delete the merged in file
                                    File file = service.getFileStreamPath(fileName);
                                    // getFileStreamPath resolves the name inside the app's private
                                    // files directory, so the file deleted is the one in that
                                    // directory with the cache's name.
                                    final String path = file.getAbsolutePath();
                                    if (file.exists()) {
                                        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
                                            @Override
                                            public final void onDeleted(boolean success) {
                                                if (!success) {
                                                    // The path is used as the key since no URL applies
                                                    // to a cache file.
                                                    broadcastErrorMessage(path, getString(R.string.unable_to_delete_file, path));
                                                }
                                            }
                                        });
                                        String[] files = {path};
                                        task.execute(files);
                                    }
                                    // mark the file so it is not merged again
                                    markNotFound(service, fileName);
                                    // Marked as not found just above, so mergeCache will not load
                                    // this file again. The name is then dropped from the registry,
                                    // leaving the merged map registered only under the current
                                    // name.
                                    merged = true;
                                    if (fileName != null && fileName.length() > 0 && caches != null) {
                                        caches.remove(fileName);
                                    }
                                }
                            }
                        }
                        if (merged) {
                            // Stamping activity makes the merged entries count as unsaved, so the
                            // next saveIfChanged writes them to the current file.
                            lastActivityTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else if (fileName.equals(currentFileName)) {
                        // switch to current after finished loading
                        switchCache(fileName, true);
                        // switchCache just above picked up the map registered under the current
                        // name and merged the empty placeholder into it when the two differ. Then
                        // the pending and loading names are cleared and LOADED is broadcast.
                        if (fileName.equals(pendingFileName))
                            pendingFileName = "";
                        lastActivityTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        loadingFileName = "";
                    } else if (fileName.equals(loadingFileName)) {
                        // A load for a name that is neither current nor a merge only clears the
                        // loading flag; nothing is switched.
                        loadingFileName = "";
                    }
                }
            } else if ("com.ixlerel.dev14664.app121395.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.ixlerel.dev14664.app121395.extra.FILENAME");
                // Only the cancel of the load in progress is reported; others are dropped.
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            } else if ("com.ixlerel.dev14664.app121395.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.ixlerel.dev14664.app121395.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.ixlerel.dev14664.app121395.extra.MERGE_AND_DELETE", false);
                // A missing merge file is flagged so mergeCache stops asking for it. A missing
                // current file is reported as an error, and the active map stays the empty one
                // switchCache created.
                if (mergeAndDelete) {
                    // file to merge did not exist
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            } else if ("com.ixlerel.dev14664.app121395.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.ixlerel.dev14664.app121395.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.ixlerel.dev14664.app121395.extra.MERGE_AND_DELETE", false);
                // Errors on merge loads are dropped and not flagged, so a later mergeCache for the
                // same name will try again.
                if (!mergeAndDelete) {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }
}
