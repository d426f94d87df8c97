/*
 * Robolectric tests of the audio player screen, run through ScreenTestHost, which launches and
 * recreates the activity and runs the AudioService it binds. Each UI step (click, menu,
 * contextMenu, row taps) is followed by host.deliver(), so service commands and broadcasts reach
 * the screen before the assertions. Most checks compare playerLine, a one-line summary of the
 * player controls whose third field is the play/pause button label, together with the bound
 * service's state. The later tests cover saved state across recreation, track info read from
 * shadow metadata, sharing, and the permission chain for setting a ringtone.
 */
package com.ixlerel.dev14664.app121395;

import static com.ixlerel.dev14664.app121395.ScreenTestHost.idle;
import static com.ixlerel.dev14664.app121395.ScreenTestHost.playerLine;
import static com.ixlerel.dev14664.app121395.ScreenTestHost.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toolbar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class Audioplayer_1579254010_2fc2e27d4e_699a507115Test {
    private ScreenTestHost host;
    private ActivityController<Audioplayer_1579254010_2fc2e27d4e_699a507115> controller;
    private Audioplayer_1579254010_2fc2e27d4e_699a507115 activity;

    @Before
    public void setUp() {
        host = new ScreenTestHost();
        // Each test starts from the screen launched with no extras, as from the launcher.
        open(null);
    }

    private void open(Intent extras) {
        controller = host.launch(Audioplayer_1579254010_2fc2e27d4e_699a507115.class, extras);
        activity = controller.get();
    }

    private AudioService service() {
        // The service instance that the screen bound.
        return host.audio.get();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        host.deliver();
    }

    private void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        host.deliver();
    }

    /** Long-presses a row and picks the context-menu item with the given title. */
    private void contextMenu(int position, String item) {
        // The loop scans the menu adapter until an entry's text equals the title, so the title
        // must be present in the menu.
        row(activity, position).performLongClick();
        idle();
        ShadowAlertDialog menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        int index = 0;
        while (!item.equals(menu.getAdapter().getItem(index).toString())) {
            index++;
        }
        menu.clickOnItem(index);
        host.deliver();
    }

    @Test
    public void opensFromTheLauncherWithItsPlaylistAndControls() {
        assertEquals("Audio Player", activity.getTitle().toString());
        assertEquals(Arrays.asList("Track 1", "Track 2"), ScreenTestHost.rows(activity));
        // Before anything plays, the line shows no track, zero times and the play button.
        assertEquals("No track | 0:00/0:00 | play | 0s/0s", playerLine(activity));
        // the screen handed its playlist to the service it bound
        assertEquals(2, service().getPlaylist().size());
        assertTrue(service().isStopped());
    }

    @Test
    public void tappingARowPlaysThatTrack() {
        // Tapping row 1 plays track_2.wav; its 10 s length appears both as 0:10 and as 10s.
        row(activity, 1).performClick();
        host.deliver();
        assertTrue(service().isPlaying());
        assertEquals("track_2.wav", service().getCurrentItem().uri);
        assertEquals("Track 2 | 0:00/0:10 | pause | 0s/10s", playerLine(activity));
    }

    @Test
    public void playPausePreviousNextAndStopFromTheMenu() {
        row(activity, 0).performClick();
        host.deliver();
        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service().getState());
        // Pausing flips the button field to "play".
        assertEquals("play", playerLine(activity).split(" \\| ")[2]);
        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, service().getState());
        click(R.id.next);
        assertEquals("Track 2 | 0:00/0:10 | pause | 0s/10s", playerLine(activity));
        click(R.id.prev);
        assertEquals("Track 1 | 0:00/0:10 | pause | 0s/10s", playerLine(activity));
        menu(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, service().getState());
        // STOP clears the title but leaves the 0:10 duration on screen.
        assertEquals(" | 0:00/0:10 | play | 0s/10s", playerLine(activity));
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        row(activity, 0).performClick();
        host.deliver();
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        // x lies 40% of the way across the bar's track, between the paddings. The down and up at
        // one point move the bar there: 40% of 10000 ms is 4000, within 100, and the label reads
        // 0:04.
        float x = seekBar.getPaddingLeft()
                + (seekBar.getWidth() - seekBar.getPaddingLeft() - seekBar.getPaddingRight()) * 0.4f;
        float y = seekBar.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
        assertEquals(4000, seekBar.getProgress(), 100);
        assertEquals(seekBar.getProgress(), service().getPosition(), 100);
        assertEquals("0:04", ((TextView) activity.findViewById(R.id.time_current)).getText().toString());
    }

    @Test
    public void shuffleAndRepeatFromIndicatorsAndMenuAreRemembered() {
        row(activity, 0).performClick();
        host.deliver();
        // The shuffle indicator turns shuffle on and shows a toast; the menu items set modes
        // outright. The repeat indicator moves from off to ONE_TRACK.
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service().getShuffleMode());
        menu(R.id.shuffle_mode_on);
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());

        // After recreation, the checked menu items and the service's modes both still match the
        // last choices.
        controller = host.recreate(controller);
        activity = controller.get();
        Menu options = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        assertTrue(options.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(options.findItem(R.id.repeat_mode_all).isChecked());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
    }

    /**
     * Opens "Track info" of the first row and waits for its dialog. The bundled WAV carries no tags:
     * the host (Robolectric's metadata retriever) gives them.
     */
    private Dialog openTrackInfo() throws Exception {
        // The transform names each descriptor source "asset@" plus its offset, so the key built
        // here for track_1.wav matches the one the screen's retriever uses. The loop then waits up
        // to 200 rounds of 10 ms for the AlertDialog.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor afd = host.app.getAssets()
                .openFd("Audioplayer_1579254010_2fc2e27d4e_699a507115/playlist_0/track_1.wav");
        DataSource track1 = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(track1, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann Artist");
        ShadowMediaMetadataRetriever.addMetadata(track1, MediaMetadataRetriever.METADATA_KEY_ALBUM, "First Album");
        ShadowMediaMetadataRetriever.addMetadata(track1, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        contextMenu(0, "Track info");
        for (int i = 0; i < 200 && !(ShadowDialog.getLatestDialog() instanceof AlertDialog); i++) {
            Thread.sleep(10);
            idle();
        }
        return ShadowDialog.getLatestDialog();
    }

    private static String trackInfo(Dialog dialog) {
        StringBuilder sb = new StringBuilder();
        // Reads the dialog title, the track title, artist, album, year and description, each
        // followed by '|'.
        for (int id : new int[]{android.support.v7.appcompat.R.id.alertTitle, R.id.title_text,
                R.id.artist_text, R.id.album_text, R.id.year_text, R.id.description_text}) {
            sb.append(((TextView) dialog.findViewById(id)).getText()).append('|');
        }
        return sb.toString();
    }

    @Test
    public void trackInfoShowsTheTagsOfTheTrack() throws Exception {
        Dialog dialog = openTrackInfo();
        assertTrue(dialog.isShowing());
        assertEquals("Track info|Track 1|Ann Artist|First Album|2019|A short tone in A|", trackInfo(dialog));
        // The stream-info field stays hidden for a bundled track.
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void trackInfoRestoredWithoutItsItemEndsInAToast() {
        // a slow device: the tag task has not run when the screen is recreated, and the saved
        // state has lost the item it was for
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        // With every async task dropped, the tag lookup never finishes; the recreate with
        // "GettingTrackInfo" leaves the restored screen without the item, so it ends in a toast.
        contextMenu(0, "Track info");
        controller = host.recreate(controller, "GettingTrackInfo");
        assertEquals("Unable to get track info.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void stateAndTrackInfoDialogSurviveRecreation() throws Exception {
        row(activity, 1).performClick();
        host.deliver();
        openTrackInfo();
        // After recreation, track 2 is still playing, and the dialog with id 2 is restored showing
        // track 1's tags.
        controller = host.recreate(controller);
        activity = controller.get();
        assertEquals("Track 2 | 0:00/0:10 | pause | 0s/10s", playerLine(activity));
        Dialog dialog = shadowOf(activity).getDialogById(2);
        assertTrue(dialog.isShowing());
        assertEquals("Track info|Track 1|Ann Artist|First Album|2019|A short tone in A|", trackInfo(dialog));
    }

    @Test
    public void autoPlaysTheTrackOfItsExtra() {
        // The first screen is torn down and delivered before the relaunch with AutoPlayTrack 1,
        // which then starts track 2 by itself.
        controller.pause().stop().destroy();
        host.deliver();
        Intent extras = new Intent().putExtra("AutoPlayTrack", 1);
        open(extras);
        assertTrue(service().isPlaying());
        assertEquals("Track 2 | 0:00/0:10 | pause | 0s/10s", playerLine(activity));
    }

    @Test
    public void sharesFromTheMenuAndFromARow() {
        row(activity, 1).performClick();
        host.deliver();
        // The menu shares the current track; a row's Share uses that row's track instead.
        menu(R.id.share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Track 2", share.getStringExtra(Intent.EXTRA_TEXT));
        contextMenu(0, "Share");
        share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Track 1", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void setsARingtoneAfterTheSettingsAndStoragePermissions() {
        // Mounted storage plus a refused WRITE_SETTINGS op make the screen explain the need first,
        // then open the system settings page for a result.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager appOps = (AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(),
                host.app.getPackageName(), AppOpsManager.MODE_ERRORED);
        contextMenu(1, "Set as ringtone");
        // first the user lets the app change system settings
        AlertDialog rationale = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("To set the track as a tone, the app must be allowed to change system settings.",
                ((TextView) rationale.findViewById(android.R.id.message)).getText().toString());
        rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        // Once the op is allowed and the result delivered, the screen asks for storage. Granting
        // it copies the track into a Ringtones folder and sets it as the default ringtone, whose
        // media row carries the title "Track 2".
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(),
                host.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        // then it asks for storage
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        host.deliver();
        Uri tone = RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE);
        assertTrue(String.valueOf(tone), tone != null);
        try (Cursor row = host.app.getContentResolver().query(tone, null, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals("Track 2", row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.TITLE)));
            File copy = new File(row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)));
            assertEquals(Environment.DIRECTORY_RINGTONES, copy.getParentFile().getName());
            assertTrue(copy.length() > 0);
        }
    }
}
