/*
 * Drives the playlist screen through its visible controls under Robolectric and checks both the
 * drawn views and the state of the shared AudioService. setUp gives each test a fresh host and a
 * screen that is already launched. Every helper that presses a control then calls deliver, so any
 * service intent the press started is handled before the assertions run. Screen-side evidence
 * comes from the one-line player() summary, ScreenTestHost.rows and each row's row_current mark,
 * while service() reads playback state, the current item and the shuffle and repeat modes
 * directly. Separate tests cover recreation with lost or kept saved state, the track-info dialogs,
 * tone setting through the write-settings and storage permission round trip, sharing, and the
 * AutoPlayTrack extra.
 */
package com.ixlerel.dev14664.app121395;

import static com.ixlerel.dev14664.app121395.ScreenTestHost.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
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

import java.util.Arrays;
import java.util.List;

/**
 * Screen 1579264630 opened from the launcher under Robolectric, bound to the real AudioService;
 * the services it starts are delivered to the real services as the system would.
 */
@RunWith(RobolectricTestRunner.class)
public class Audioplayer_1579264630_4bab4cf5bb_13cd1b0eecTest {
    /**
     * Asset folder of this screen's playlist, with a trailing slash. The opening test adds a slash
     * to the service playlist's folder before comparing, so that folder carries none.
     * openTrackInfo appends track_1.wav to it to build the data source that the metadata shadow is
     * keyed on.
     */
    private static final String FOLDER = "Audioplayer_1579264630_4bab4cf5bb_13cd1b0eec/playlist_2/";
    private ScreenTestHost host;
    /**
     * controller and activity are set only together, by open and recreate, so activity is always
     * the instance that controller drives. A test must not keep an older activity reference across
     * recreate.
     */
    private ActivityController<Audioplayer_1579264630_4bab4cf5bb_13cd1b0eec> controller;
    private Audioplayer_1579264630_4bab4cf5bb_13cd1b0eec activity;

    @Before
    public void setUp() {
        host = new ScreenTestHost();
        // Every test starts with the screen launched with no extras; autoPlaysTheTrackOfItsExtra
        // tears this one down before opening its own.
        open(null);
    }

    private void open(Intent extras) {
        controller = host.launch(Audioplayer_1579264630_4bab4cf5bb_13cd1b0eec.class, extras);
        activity = controller.get();
    }

    /**
     * lostKeys is handed to the host's recreate. The track-info toast test names GettingTrackInfo
     * through it, so the restored screen comes back without that saved entry.
     */
    private void recreate(String... lostKeys) {
        controller = host.recreate(controller, lostKeys);
        activity = controller.get();
    }

    /**
     * Returns the intents the host delivered. The ringtone test uses an empty list to show that no
     * service was started yet, and the first element to check which service was.
     */
    private List<Intent> deliver() {
        return host.deliver();
    }

    private AudioService service() {
        return host.audio.get();
    }

    private View row(int position) {
        return ScreenTestHost.row(activity, position);
    }

    /**
     * Clicking and then delivering makes playback started by the row visible in service() and
     * player() at once.
     */
    private void tapRow(int position) {
        row(position).performClick();
        deliver();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        deliver();
    }

    /** The toolbar's options menu, as the user sees it. */
    private Menu optionsMenu() {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    private void menu(int id) {
        // performIdentifierAction with flags 0 runs the item as if the user selected it, and
        // deliver then processes any service intent the item started, such as stop.
        optionsMenu().performIdentifierAction(id, 0);
        deliver();
    }

    /** Long-presses a row and picks the context-menu item with the given title. */
    private void contextMenu(int position, String item) {
        // A long press opens the context menu as an AlertDialog, and idle lets it show before its
        // adapter is read.
        row(position).performLongClick();
        idle();
        ShadowAlertDialog menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        int index = 0;
        // Linear search by the item's title. The title must be present, because the loop has no
        // upper bound.
        while (!item.equals(menu.getAdapter().getItem(index).toString())) {
            index++;
        }
        menu.clickOnItem(index);
        deliver();
    }

    /**
     * The host's one-line summary of the player views, compared whole in the tests, for example
     * "No track | 0:00/0:00 | play | 0s/0s" before anything plays.
     */
    private String player() {
        return ScreenTestHost.playerLine(activity);
    }

    @Test
    public void opensWithItsPlaylistAndPlayerControls() {
        assertEquals("Audio Player 2", activity.getTitle().toString());
        assertEquals(Arrays.asList("Track 1", "Track 2"), ScreenTestHost.rows(activity));
        assertEquals("No track | 0:00/0:00 | play | 0s/0s", player());
        assertEquals(2, service().getPlaylist().size());
        // The service's folder has no trailing slash, so one is added before comparing with
        // FOLDER.
        assertEquals(FOLDER, service().getPlaylist().folder + "/");
        // Opening loads the two-track playlist into the service without starting playback.
        assertTrue(service().isStopped());
    }

    @Test
    public void tappingARowPlaysThatTrack() {
        // Rows are zero-based, so row 1 is Track 2 (track_2.wav). Its 10 s length then shows as
        // 0:10 and 10s, and the button offers pause.
        tapRow(1);
        assertTrue(service().isPlaying());
        assertEquals("track_2.wav", service().getCurrentItem().uri);
        assertEquals("Track 2 | 0:00/0:10 | pause | 0s/10s", player());
    }

    @Test
    public void playPausePreviousNextButtonsAndStopFromTheMenu() {
        tapRow(0);
        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service().getState());
        assertEquals("Track 1 | 0:00/0:10 | play | 0s/10s", player());
        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, service().getState());
        click(R.id.next);
        assertEquals("Track 2 | 0:00/0:10 | pause | 0s/10s", player());
        click(R.id.prev);
        assertEquals("Track 1 | 0:00/0:10 | pause | 0s/10s", player());
        // After stop the title part is empty while the 0:10 total remains, unlike the "No track"
        // and 0:00/0:00 of a fresh screen.
        menu(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, service().getState());
        assertEquals(" | 0:00/0:10 | play | 0s/10s", player());
    }

    @Test
    public void nextAndPreviousMoveTheListMarkWhileTheServicePlaysNothingOfIt() {
        // the service has no playlist of this screen (as after another screen took it): the buttons
        // move the screen's own current track
        service().setPlaylist(null);
        // Starting with no current track, the first next marks row 0 and the second marks row 1.
        // prev then moves the mark back and leaves row 1 INVISIBLE.
        click(R.id.next);
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.row_current).getVisibility());
        click(R.id.next);
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.row_current).getVisibility());
        click(R.id.prev);
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.row_current).getVisibility());
        assertEquals(View.INVISIBLE, row(1).findViewById(R.id.row_current).getVisibility());
        // None of these presses started playback in the service.
        assertTrue(service().isStopped());
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        tapRow(0);
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        // x lies 40% of the way along the track between the paddings. On a 10 s track that is
        // about 4000 ms, hence the 100 ms tolerance below.
        float x = seekBar.getPaddingLeft() + (seekBar.getWidth() - seekBar.getPaddingLeft() - seekBar.getPaddingRight()) * 0.4f;
        float y = seekBar.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same x, 50 ms apart, act as a tap on that spot; idle then runs
        // the updates they posted.
        seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
        assertEquals(4000, seekBar.getProgress(), 100);
        // The service position must match the bar within the same tolerance, and the current-time
        // label reads 0:04.
        assertEquals(seekBar.getProgress(), service().getPosition(), 100);
        assertEquals("0:04", ((TextView) activity.findViewById(R.id.time_current)).getText().toString());
    }

    @Test
    public void shuffleAndRepeatFromIndicatorsAndMenuAreRemembered() {
        tapRow(0);
        // The indicator toggles shuffle and toasts; the menu items that follow set each mode
        // directly.
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service().getShuffleMode());
        menu(R.id.shuffle_mode_on);
        // The repeat indicator cycles: the first click gives ONE_TRACK and the second gives the
        // all-songs mode named in its toast. The menu's single item then sets ONE_TRACK again.
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        menu(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());

        // After recreation the options menu shows the last choices checked. One more repeat click
        // moves from ONE_TRACK to ALL_TRACKS, so the cycle continues from the restored mode.
        recreate();
        assertTrue(optionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(optionsMenu().findItem(R.id.repeat_mode_single).isChecked());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());
    }

    /** Gives track 1 tags (or a reading error), opens its "Track info" and waits for the answer. */
    private Dialog openTrackInfo(boolean unreadable) throws Exception {
        // Descriptors are keyed by "asset@" plus their offset, so a separately opened descriptor
        // for the same asset matches the metadata registered here.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        android.content.res.AssetFileDescriptor fd = host.app.getAssets().openFd(FOLDER + "track_1.wav");
        DataSource track1 = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        if (unreadable) {
            // An exception registered for the source makes the retriever fail on it, which gives
            // the no-tags case.
            ShadowMediaMetadataRetriever.addException(track1, new IllegalArgumentException("unreadable"));
        } else {
            ShadowMediaMetadataRetriever.addMetadata(track1, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann Artist");
            ShadowMediaMetadataRetriever.addMetadata(track1, MediaMetadataRetriever.METADATA_KEY_ALBUM, "First Album");
            ShadowMediaMetadataRetriever.addMetadata(track1, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        }
        contextMenu(0, "Track info");
        // The tags are read by a background task, so this polls up to 500 times with a 10 ms sleep
        // (about 5 s), idling after each sleep so the result can post its AlertDialog. If it never
        // appears, whatever dialog came last is returned.
        for (int i = 0; i < 500 && !(ShadowDialog.getLatestDialog() instanceof AlertDialog); i++) {
            Thread.sleep(10);
            idle();
        }
        return ShadowDialog.getLatestDialog();
    }

    /** The visible texts of the track-info dialog. */
    private static String trackInfo(Dialog dialog) {
        // Joins the title and the six fields with '|' and writes '-' for any view that is not
        // VISIBLE, so hidden fields keep their place. The unreadable track, for example, gives
        // Track info|Track 1|-|-|-|-|A short tone in E|.
        StringBuilder sb = new StringBuilder();
        for (int id : new int[]{android.support.v7.appcompat.R.id.alertTitle, R.id.title_text, R.id.artist_text,
                R.id.album_text, R.id.year_text, R.id.shoutcast_text, R.id.description_text}) {
            TextView view = (TextView) dialog.findViewById(id);
            sb.append(view.getVisibility() == View.VISIBLE ? view.getText() : "-").append('|');
        }
        return sb.toString();
    }

    @Test
    public void trackInfoShowsTheTagsOfTheTrack() throws Exception {
        Dialog dialog = openTrackInfo(false);
        assertTrue(dialog.isShowing());
        assertEquals("Track info|Track 1|Ann Artist|First Album|2019|-|A short tone in E|", trackInfo(dialog));
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void trackInfoOfAnUnreadableTrackShowsNoTags() throws Exception {
        assertEquals("Track info|Track 1|-|-|-|-|A short tone in E|", trackInfo(openTrackInfo(true)));
    }

    @Test
    public void trackInfoWithoutAnItemEndsInAToast() {
        // the "getting track info" dialog is restored after its item was lost (the tags are never read)
        ShadowPausedAsyncTask.overrideExecutor(command -> { });
        // Because the executor swallows every task, the tag read never runs, and the waiting
        // dialog is still up when recreate drops its saved GettingTrackInfo entry.
        contextMenu(0, "Track info");
        recreate("GettingTrackInfo");
        assertEquals("Unable to get track info.", ShadowToast.getTextOfLatestToast());
        // the screen removed its "getting track info" dialog (Robolectric's removeDialog does not dismiss it)
        assertEquals(null, shadowOf(activity).getDialogById(3));
    }

    /** The user's choice in the system's "modify system settings" page for this app. */
    private void allowWriteSettings(boolean allowed) {
        // MODE_ERRORED stands for the user refusing and MODE_ALLOWED for granting, set for this
        // app's uid and package.
        shadowOf(host.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(),
                host.app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /**
     * Presses a button of the latest dialog, which must be a support AlertDialog, and idles so the
     * work its click handler posted runs.
     */
    private void clickConfirm(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }

    /** The title of the media store entry that is the default tone of the type. */
    private String defaultTone(int type) {
        // Resolves the current default URI for the tone type and reads its TITLE from the media
        // store; that row must exist.
        try (Cursor row = host.app.getContentResolver().query(RingtoneManager.getActualDefaultRingtoneUri(host.app, type), null, null, null, null)) {
            assertTrue(row.moveToFirst());
            return row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.TITLE));
        }
    }

    @Test
    public void setAsRingtoneAsksForWriteSettingsAndStorageThenSetsTheTone() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        allowWriteSettings(false);
        // Without write-settings permission, the context item shows an explanation dialog instead
        // of setting the tone.
        contextMenu(1, "Set as ringtone");
        assertEquals("To set the track as a tone, the app must be allowed to change system settings.",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        clickConfirm(DialogInterface.BUTTON_POSITIVE);
        // The positive button starts the system settings page for a result, addressed to this
        // package by a package: URI.
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals("package:com.ixlerel.dev14664.app121395", settings.intent.getDataString());

        // the user allows it in the system settings and comes back: now storage is asked for
        allowWriteSettings(true);
        // Returning from settings with the permission now allowed leads on to the storage
        // permission request.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Nothing is started while the storage request is unanswered.
        assertTrue(deliver().isEmpty());
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Robolectric does not answer permission requests, so the result is fed in by hand with
        // request code 1.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // Once storage is granted, SetRingtoneService is the first delivered intent, and the
        // default ringtone becomes Track 2, the long-pressed row 1.
        assertEquals(SetRingtoneService.class.getName(), deliver().get(0).getComponent().getClassName());
        assertEquals("Track 2", defaultTone(RingtoneManager.TYPE_RINGTONE));

        // with both permissions, notification and alarm sounds are set at once
        contextMenu(0, "Set as notification sound");
        assertEquals("Track 1", defaultTone(RingtoneManager.TYPE_NOTIFICATION));
        contextMenu(0, "Set as alarm sound");
        assertEquals("Track 1", defaultTone(RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void refusingWriteSettingsSetsNothing() {
        allowWriteSettings(false);
        contextMenu(0, "Set as alarm sound");
        // Choosing the negative button starts no settings page and delivers no service intent.
        clickConfirm(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(null, shadowOf(activity).getNextStartedActivityForResult());
        assertTrue(deliver().isEmpty());
    }

    @Test
    public void sharesFromTheMenuAndFromARow() {
        // With nothing played yet, the share text names "Audio Player" rather than a track.
        menu(R.id.share);
        assertEquals("Listening to Audio Player", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        // After row 1 plays, the menu share names Track 2. The row's own Share then names that
        // row's track, Track 1, and not the one playing.
        tapRow(1);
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
    public void autoPlaysTheTrackOfItsExtra() {
        // The setUp screen is torn down and its intents delivered first. The new screen then opens
        // with AutoPlayTrack 1, a zero-based row, so Track 2 plays.
        controller.pause().stop().destroy();
        deliver();
        open(new Intent().putExtra("AutoPlayTrack", 1));
        assertTrue(service().isPlaying());
        assertEquals("Track 2 | 0:00/0:10 | pause | 0s/10s", player());
    }

    @Test
    public void stateAndTrackInfoDialogSurviveRecreation() throws Exception {
        // The screen is paused on Track 2 and then shows info for row 0 (Track 1). After recreate
        // the player still shows Track 2 paused, and the info dialog comes back with its tags.
        tapRow(1);
        click(R.id.pause);
        openTrackInfo(false);
        recreate();
        assertEquals("Track 2 | 0:00/0:10 | play | 0s/10s", player());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Identity check: the showing dialog is the one managed under id 2, while the test above
        // expects id 3 to be removed.
        assertTrue(dialog == shadowOf(activity).getDialogById(2));
        assertEquals("Track info|Track 1|Ann Artist|First Album|2019|-|A short tone in E|", trackInfo(dialog));
    }
}
