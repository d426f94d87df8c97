/*
 * Checks that the ringtone service, given a bundled asset track and a ringtone type, copies the
 * asset into the public directory for that type, adds it to the media store with only that type's
 * flag set, makes it the default for that type and answers with a local broadcast. A missing asset
 * yields only an error broadcast and no default. listen() records every reply action in order, and
 * setTone runs the service's work synchronously and then drains the main looper so that queued
 * broadcasts reach the receiver before the assertions.
 */
package com.ixlerel.dev14664.app121395;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    private static final String FOLDER = "Audioplayer_1579254010_2fc2e27d4e_699a507115/playlist_0";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> replies = new ArrayList<>();

    @Before
    public void listen() {
        // Clears the broadcast manager's static singleton so that getInstance builds one for this
        // test's application, instead of reusing a manager left over from an earlier test.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
        filter.addAction(SetRingtoneService.ERROR);
        // Every category on a broadcast must appear in the filter, so adding the default category
        // lets replies that carry it still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                replies.add(intent.getAction());
            }
        }, filter);
    }

    private void setTone(String file, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(SetRingtoneService.AUDIO_ITEM,
                        new AudioItem(file, "Track one", "", AudioItem.TrackType.ASSET))
                .putExtra(SetRingtoneService.AUDIO_FOLDER, FOLDER)
                .putExtra(SetRingtoneService.RINGTONE_TYPE, type);
        // Calls onHandleIntent directly, so the copy and the database writes finish on the test
        // thread before this returns.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        // The reply broadcasts are posted to the main looper, so nothing reaches the receiver
        // until the looper is idled here.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void setsEachTypeFromABundledAsset() throws Exception {
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] dirs = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM};
        ContentResolver resolver = app.getContentResolver();
        long size;
        // The asset's length is read first so that each copy can be checked byte for byte in size.
        try (AssetFileDescriptor asset = app.getAssets().openFd(FOLDER + "/track_1.wav")) {
            size = asset.getLength();
        }
        // The index i selects matching entries from the three parallel arrays, and replies.get(i)
        // holds because each call adds exactly one reply.
        for (int i = 0; i < types.length; i++) {
            setTone("track_1.wav", types[i]);

            assertEquals(SetRingtoneService.RINGTONE_SET, replies.get(i));
            Uri tone = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
            try (Cursor row = resolver.query(tone, null, null, null, null)) {
                assertTrue(row.moveToFirst());
                assertEquals("Track one", row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.TITLE)));
                for (int f = 0; f < flags.length; f++) {
                    // Only the flag for the current type is 1. For example, when i is 1
                    // (notification), IS_RINGTONE must be 0, IS_NOTIFICATION 1 and IS_ALARM 0.
                    assertEquals(flags[f], f == i ? 1 : 0, row.getInt(row.getColumnIndexOrThrow(flags[f])));
                }
                File copy = new File(row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)));
                assertEquals(dirs[i], copy.getParentFile().getName());
                // Only the prefix is checked, so a copied file name may carry a suffix.
                assertTrue(copy.getName(), copy.getName().startsWith("track_1"));
                assertEquals(size, copy.length());
            }
        }
        assertEquals(3, replies.size());
    }

    @Test
    public void aMissingFileBroadcastsError() {
        setTone("missing.wav", RingtoneManager.TYPE_ALARM);

        assertEquals("[" + SetRingtoneService.ERROR + "]", replies.toString());
        // A failed copy must leave the alarm default unset.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }
}
