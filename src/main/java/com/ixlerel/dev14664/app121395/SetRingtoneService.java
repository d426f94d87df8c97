/*
 * Handles one request at a time on the IntentService worker thread. onHandleIntent reads the
 * track, asset folder and tone type from the intent extras. copyToMediaStore opens the source as a
 * stream and writes it through copy into the public folder for that tone type, and the returned
 * media store Uri becomes the default sound for the type. An IOException or RuntimeException along
 * the way, or a null Uri, ends in the ERROR broadcast instead of RINGTONE_SET. On Android Q and
 * later the media store creates the file and the app writes into it; on older versions the file is
 * written directly and then registered by its path.
 */
package com.ixlerel.dev14664.app121395;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track (a bundled asset, a file or a URL) to the Ringtones, Notifications or Alarms
 * folder of the external storage, registers it with the media store and makes it the default
 * sound of the requested {@link RingtoneManager} type. Replies with the local broadcast
 * {@link #RINGTONE_SET} or {@link #ERROR}.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Request extras: AUDIO_ITEM holds the parcelable AudioItem, AUDIO_FOLDER the asset subfolder
     * and RINGTONE_TYPE a RingtoneManager type constant.
     */
    static final String AUDIO_ITEM = "com.ixlerel.dev14664.app121395.SetRingtoneService.AUDIO_ITEM";
    static final String AUDIO_FOLDER = "com.ixlerel.dev14664.app121395.SetRingtoneService.AUDIO_FOLDER";
    static final String RINGTONE_TYPE = "com.ixlerel.dev14664.app121395.SetRingtoneService.RINGTONE_TYPE";
    /**
     * Unlike the three keys above, these two are the actions of the reply broadcast.
     */
    static final String RINGTONE_SET = "com.ixlerel.dev14664.app121395.SetRingtoneService.RINGTONE_SET";
    static final String ERROR = "com.ixlerel.dev14664.app121395.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A request without AUDIO_ITEM fails with a NullPointerException inside copyToMediaStore,
        // which the RuntimeException catch turns into the ERROR reply.
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        String folder = intent.getStringExtra(AUDIO_FOLDER);
        // Without the extra the type falls back to TYPE_RINGTONE, which also selects the Ringtones
        // folder below.
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // Starts as ERROR so that every path that does not reach setActualDefaultRingtoneUri
        // reports failure.
        String result = ERROR;
        try {
            Uri uri = copyToMediaStore(item, folder, type);
            if (uri != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                result = RINGTONE_SET;
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        // The reply carries only its action. Every category of an intent must appear in a
        // receiver's filter, so filters for this reply must list CATEGORY_DEFAULT.
        Intent reply = new Intent(result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    /**
     * Copies the track into the external storage folder of the tone type and returns its media
     * store entry, or null if the media store refused it.
     */
    private Uri copyToMediaStore(AudioItem item, String folder, int type) throws IOException {
        InputStream in;
        // Picks the source. An asset is prefixed with a non-empty folder, so folder "tones" and
        // uri "bell.mp3" open "tones/bell.mp3". A uri containing "://" is read as a URL, and
        // anything else is opened as a local file path.
        if (item.isAsset()) {
            in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        } else if (item.uri.contains("://")) {
            in = new URL(item.uri).openStream();
        } else {
            in = new FileInputStream(item.uri);
        }
        // The stream is opened before this try, and the finally closes it whether the copy
        // succeeds or throws.
        try {
            String directory;
            // Maps the tone type to a folder. Any other value, such as TYPE_ALL, goes to
            // Ringtones.
            if (type == RingtoneManager.TYPE_ALARM) {
                directory = Environment.DIRECTORY_ALARMS;
            } else if (type == RingtoneManager.TYPE_NOTIFICATION) {
                directory = Environment.DIRECTORY_NOTIFICATIONS;
            } else {
                directory = Environment.DIRECTORY_RINGTONES;
            }
            // Both branches use the last path segment of the source as the file name, so
            // "tones/bell.mp3" becomes "bell.mp3".
            String name = Uri.parse(item.uri).getLastPathSegment();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // For a type other than the three, all three flags are false while the file still
            // lands in Ringtones.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            ContentResolver resolver = getContentResolver();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // scoped storage: the media store creates the file, the app writes it
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                // A null Uri skips the copy and is returned as is, and onHandleIntent then reports
                // ERROR.
                Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri != null) {
                    try {
                        // copy closes the output stream itself.
                        copy(in, resolver.openOutputStream(uri));
                    } catch (IOException | RuntimeException e) {
                        // The entry created by insert is removed before rethrowing, so a failed
                        // write leaves no empty media store row.
                        resolver.delete(uri, null, null);
                        throw e;
                    }
                }
                return uri;
            }
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            // An existing directory passes. Otherwise mkdirs must succeed or the request ends in
            // ERROR.
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("Cannot create " + dir);
            }
            File file = new File(dir, name);
            // FileOutputStream replaces an existing file of the same name.
            copy(in, new FileOutputStream(file));
            // The DATA column links the media store entry to the file that was just written.
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            return resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
        } finally {
            in.close();
        }
    }

    /**
     * Copies in 8 KB chunks until read returns -1. Only the output stream is closed here, even on
     * failure; the caller closes the input.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } finally {
            out.close();
        }
    }
}
