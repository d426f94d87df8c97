/*
 * Tests the podcast playlist screen, whose playlist comes from an expanded feed saved as JSON in
 * the app's files folder and reused while fresh. setUp clears the playlist manager's current
 * playlist, keys asset data sources by offset, and takes a new host and its AudioService, so no
 * playlist carries over from an earlier test. The helpers launch the screen, press views, menu
 * items or context items, and then drive the host so that started services run before the
 * assertions. reopen imitates process death by saving state by hand. The tests cover loading,
 * staleness and refresh of the saved file, playback controls, shuffle and repeat, track info,
 * tones, sharing and auto-play.
 */
package com.ixlerel.dev14664.app121395;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toolbar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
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
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Audioplayer_1579264913_73f5173e90_540214d030Test {
    /**
     * Name of the saved playlist inside getFilesDir(). Tests read and rewrite it to plant changed,
     * stale or broken entries.
     */
    private static final String FILE = "Audioplayer_1579264913_73f5173e90_540214d030_playlist.json";
    /**
     * Asset folder with no trailing slash; the track-info test appends /episode_1.wav to it.
     */
    private static final String FOLDER = "Audioplayer_1579264913_73f5173e90_540214d030/playlist_3";

    private ScreenTestHost host;
    private Application app;
    /**
     * Fetched once from host.audio in setUp and used across every launch and recreation in the
     * test.
     */
    private AudioService service;

    @Before
    public void setUp() {
        // The current playlist is set through a static method and so would outlive a test;
        // clearing it forces each test to load its own.
        Audioplayer_1579264913_73f5173e90_540214d030_PlaylistManager.setCurrentPlaylist(null);
        // an episode opened from the assets is known by its place in the package, whatever its descriptor
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        host = new ScreenTestHost();
        app = host.app;
        service = host.audio.get();
    }

    private static void idle() {
        ScreenTestHost.idle();
    }

    private void drive() {
        host.deliver();
    }

    private ActivityController<Audioplayer_1579264913_73f5173e90_540214d030> open(Intent extras) {
        return host.launch(Audioplayer_1579264913_73f5173e90_540214d030.class, extras);
    }

    /**
     * Saves the screen's state at once, before anything queued runs, and opens it again from that state, as
     * when the process dies meanwhile. The showing managed dialog is saved as the framework saves it.
     */
    private void reopen(ActivityController<Audioplayer_1579264913_73f5173e90_540214d030> controller) {
        Bundle state = new Bundle();
        // The live activity's state is saved before it is paused, so anything still queued is
        // caught in the bundle.
        new Instrumentation().callActivityOnSaveInstanceState(controller.get(), state);
        // A dialog must have been shown: getDialogById would otherwise give null, and saving its
        // state would fail.
        int id = shadowOf(controller.get()).getLastShownDialogId();
        Bundle dialogs = new Bundle();
        dialogs.putBundle("android:dialog_" + id, shadowOf(controller.get()).getDialogById(id).onSaveInstanceState());
        dialogs.putIntArray("android:savedDialogIds", new int[]{id});
        state.putBundle("android:savedDialogs", dialogs);
        // The old screen is destroyed before the new one is built, so only the bundle links the
        // two instances.
        controller.pause().stop().destroy();
        // setup(state) passes the bundle as the saved state through create, start and resume;
        // drive then runs the service work the new screen queued.
        Robolectric.buildActivity(Audioplayer_1579264913_73f5173e90_540214d030.class,
                host.launcherIntent(Audioplayer_1579264913_73f5173e90_540214d030.class)).setup(state);
        drive();
    }

    private static String rows(Audioplayer_1579264913_73f5173e90_540214d030 activity) {
        // Rows joined by commas, for example "Episode 1,Episode 2".
        return String.join(",", ScreenTestHost.rows(activity));
    }

    private static String text(Audioplayer_1579264913_73f5173e90_540214d030 activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private File savedFile() {
        return new File(app.getFilesDir(), FILE);
    }

    private void click(Audioplayer_1579264913_73f5173e90_540214d030 activity, int id) {
        activity.findViewById(id).performClick();
        drive();
    }

    /** The options menu of the screen's toolbar (its action bar). */
    private static Menu optionsMenu(Audioplayer_1579264913_73f5173e90_540214d030 activity) {
        // Invalidating and idling first rebuilds the menu, so its checked states and action views
        // match the screen's current state.
        activity.invalidateOptionsMenu();
        idle();
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    private void menu(Audioplayer_1579264913_73f5173e90_540214d030 activity, int id) {
        optionsMenu(activity).performIdentifierAction(id, 0);
        drive();
    }

    /** Long-presses the row and picks the context menu item with that title. */
    private void contextItem(Audioplayer_1579264913_73f5173e90_540214d030 activity, int row, String title) {
        // The long press shows the context menu as an AlertDialog, whose adapter holds MenuItem
        // objects compared by title.
        ScreenTestHost.row(activity, row).performLongClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter items = menu.getListView().getAdapter();
        // The search is bounded by the adapter's count. A missing title fails with an
        // AssertionError that carries the title.
        for (int i = 0; i < items.getCount(); i++) {
            if (title.equals(((MenuItem) items.getItem(i)).getTitle().toString())) {
                shadowOf(menu).clickOnItem(i);
                drive();
                return;
            }
        }
        throw new AssertionError(title);
    }

    /** Waits for the track-info task of the screen and returns the dialog it shows. */
    private static Dialog trackInfoDialog() throws InterruptedException {
        // Polls up to 1000 rounds of idle plus a 10 ms sleep (about 10 s). It accepts only a
        // showing dialog that has title_text, so the context menu and any other dialog without
        // that view are skipped.
        for (int i = 0; i < 1000; i++) {
            idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null) {
                return dialog;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no track info");
    }

    private static String visibleText(Dialog dialog, int id) {
        View view = dialog.findViewById(id);
        // Hidden fields read as empty strings, so a missing tag compares equal to "".
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : "";
    }

    private Intent nextShare() {
        // Takes started activities from the application's shadow. Each call consumes one and
        // requires it to be ACTION_SEND.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent;
    }

    @Test
    public void opensWithTheExpandedPodcastFeedAndPlayerControls() {
        Audioplayer_1579264913_73f5173e90_540214d030 activity = open(null).get();

        assertEquals("Podcast", activity.getTitle().toString());
        assertEquals("Episode 1,Episode 2", rows(activity));
        // Before any playback, play is visible and pause is GONE, the title reads No track, and
        // the seek bar is disabled.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals("No track", text(activity, R.id.track_title));
        assertEquals("0:00", text(activity, R.id.time_current));
        assertFalse(activity.findViewById(R.id.seekbar).isEnabled());
    }

    @Test
    public void playlistFileIsLoadedWhileFreshAndExpandedWhenMissingStaleOrRefreshed() throws Exception {
        ActivityController<Audioplayer_1579264913_73f5173e90_540214d030> first = open(null);
        // The first launch has already written the expanded feed to the file.
        String saved = new String(Files.readAllBytes(savedFile().toPath()), StandardCharsets.UTF_8);
        assertTrue(saved.contains("\"Episode 2\""));
        first.pause().stop().destroy();
        drive();

        // a fresh saved file is what the screen shows
        Files.write(savedFile().toPath(), saved.replace("Episode 1", "Saved episode").getBytes(StandardCharsets.UTF_8));
        // The rewritten file's changed title is what the screen shows, so a fresh file is read
        // instead of expanding the feed.
        ActivityController<Audioplayer_1579264913_73f5173e90_540214d030> second = open(null);
        assertEquals("Saved episode,Episode 2", rows(second.get()));

        // refresh expands the feed again, with a progress view in its place meanwhile, and saves it
        Menu options = optionsMenu(second.get());
        MenuItem refresh = options.findItem(R.id.refresh);
        // getActionView is checked before drive, while the refresh is still pending. After drive
        // it is null, and the feed's own titles are back on screen and in the file.
        options.performIdentifierAction(R.id.refresh, 0);
        assertNotNull(refresh.getActionView());
        drive();
        assertNull(refresh.getActionView());
        assertEquals("Episode 1,Episode 2", rows(second.get()));
        assertTrue(new String(Files.readAllBytes(savedFile().toPath()), StandardCharsets.UTF_8).contains("\"Episode 1\""));
        second.pause().stop().destroy();
        drive();

        // a file older than a day is stale: expanded again
        String old = saved.replace("Episode 1", "Old episode").replaceFirst("\"timestamp\":\\d+",
                "\"timestamp\":" + (System.currentTimeMillis() - 2 * 86400000L));
        // The timestamp is moved back two days (2 × 86,400,000 = 172,800,000 ms), so the planted
        // "Old episode" file is passed over and the feed's titles show.
        Files.write(savedFile().toPath(), old.getBytes(StandardCharsets.UTF_8));
        assertEquals("Episode 1,Episode 2", rows(open(null).get()));
        // After this expansion the manager reports SAVED for the app.
        assertEquals(PlaylistStatus.SAVED,
                Audioplayer_1579264913_73f5173e90_540214d030_PlaylistManager.readStatus(app));
    }

    @Test
    public void tappingARowPlaysThatTrack() {
        Audioplayer_1579264913_73f5173e90_540214d030 activity = open(null).get();
        ScreenTestHost.row(activity, 1).performClick();
        drive();

        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("Episode 2", service.getCurrentItem().title);
        assertEquals("Episode 2", text(activity, R.id.track_title));
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals("0:10", text(activity, R.id.time_total));
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        assertTrue(seekBar.isEnabled());
        // The seek bar's max is the host's TRACK_MS, which matches the 0:10 total.
        assertEquals(ScreenTestHost.TRACK_MS, seekBar.getMax());
        assertEquals(View.VISIBLE, ScreenTestHost.row(activity, 1).findViewById(R.id.row_current).getVisibility());
    }

    @Test
    public void playerButtonsMenuStopAndSeekBarDriveThePlayback() {
        Audioplayer_1579264913_73f5173e90_540214d030 activity = open(null).get();
        // Play with no current track starts the first row, Episode 1.
        click(activity, R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("Episode 1", text(activity, R.id.track_title));

        click(activity, R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // The change listener is called directly with fromUser true, as a drag would call it,
        // while paused. The service position and the label follow at 2000 ms, shown as 0:02.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        idle();
        assertEquals(2000, service.getPosition());
        assertEquals("0:02", text(activity, R.id.time_current));
        click(activity, R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());

        click(activity, R.id.next);
        assertEquals("Episode 2", text(activity, R.id.track_title));
        click(activity, R.id.prev);
        assertEquals("Episode 1", service.getCurrentItem().title);

        // Stop brings back the play button and resets the current time to 0:00.
        menu(activity, R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals("0:00", text(activity, R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFromIndicatorsAndMenuAreRememberedAfterRecreation() {
        ActivityController<Audioplayer_1579264913_73f5173e90_540214d030> controller = open(null);
        Audioplayer_1579264913_73f5173e90_540214d030 activity = controller.get();
        click(activity, R.id.play);

        click(activity, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        click(activity, R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        click(activity, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());

        menu(activity, R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
        menu(activity, R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        // The last choices before recreation are shuffle on and repeat single.
        menu(activity, R.id.shuffle_mode_on);

        // host.recreate keeps the same service, which still holds both modes, and the rebuilt menu
        // shows them checked.
        activity = host.recreate(controller).get();
        assertTrue(optionsMenu(activity).findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(optionsMenu(activity).findItem(R.id.repeat_mode_single).isChecked());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
    }

    @Test
    public void trackInfoShowsTheTagsAndSurvivesRecreation() throws Exception {
        // Tags are registered on the asset's data source before the screen opens, so the first
        // read finds them.
        AssetFileDescriptor fd = app.getAssets().openFd(FOLDER + "/episode_1.wav");
        DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Host");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Season 1");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");
        ActivityController<Audioplayer_1579264913_73f5173e90_540214d030> controller = open(null);

        contextItem(controller.get(), 0, "Track info");
        Dialog dialog = trackInfoDialog();
        assertEquals("Track info", ((TextView) dialog.findViewById(
                android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals("Episode 1", visibleText(dialog, R.id.title_text));
        assertEquals("The Host", visibleText(dialog, R.id.artist_text));
        assertEquals("Season 1", visibleText(dialog, R.id.album_text));
        assertEquals("2026", visibleText(dialog, R.id.year_text));
        assertEquals("The first episode.", visibleText(dialog, R.id.description_text));

        controller = host.recreate(controller);
        Dialog restored = trackInfoDialog();
        // Recreation builds a new dialog instead of reusing the old one, yet it shows the same
        // tags.
        assertNotSame(dialog, restored);
        assertEquals("The Host", visibleText(restored, R.id.artist_text));
        assertEquals("2026", visibleText(restored, R.id.year_text));
        restored.dismiss();

        // recreated while the tags are read, and so while the playlist is loaded again
        List<Runnable> reads = new ArrayList<>();
        // Tag reads are captured instead of run, so the screen is recreated while the read is
        // still pending. Running them afterwards must still put the tags into the new screen's
        // dialog.
        ShadowPausedAsyncTask.overrideExecutor(reads::add);
        contextItem(controller.get(), 0, "Track info");
        host.recreate(controller);
        reads.forEach(Runnable::run);
        assertEquals("The Host", visibleText(trackInfoDialog(), R.id.artist_text));
    }

    @Test
    public void settingANotificationSoundAsksForWriteSettingsAndStorageThenSetsIt() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
        // MODE_ERRORED stands for write settings being refused before the screen opens.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        Audioplayer_1579264913_73f5173e90_540214d030 activity = open(null).get();

        contextItem(activity, 1, "Set as notification sound");
        android.support.v7.app.AlertDialog ask = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("To set the track as a tone, the app must be allowed to change system settings.",
                ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        // The positive button leads to the system's write-settings page, started for a result.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());

        // the user allows it in the system settings, and storage when asked
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Answers with the recorded request's own code and permissions, so the screen's request
        // code need not be known here.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        // drive runs the tone service the grant started.
        drive();

        // The default notification sound now names Episode 2, the long-pressed row 1.
        Uri tone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
        try (Cursor row = app.getContentResolver().query(tone, null, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals("Episode 2", row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.TITLE)));
        }
    }

    @Test
    public void trackInfoOfAnEpisodeWhoseFileIsGoneShowsNoTagsOrEndsInAToastWhenRecreatedMeanwhile() throws Exception {
        // The first launch writes the file, and the screen is then closed so its content can be
        // edited.
        open(null).pause().stop().destroy();
        drive();
        String saved = new String(Files.readAllBytes(savedFile().toPath()), StandardCharsets.UTF_8);
        // Row 1's file name is pointed at an asset that is not present, so its tags cannot be
        // read.
        Files.write(savedFile().toPath(), saved.replace("episode_2.wav", "episode_9.wav").getBytes(StandardCharsets.UTF_8));
        ActivityController<Audioplayer_1579264913_73f5173e90_540214d030> controller = open(null);

        contextItem(controller.get(), 1, "Track info");
        Dialog dialog = trackInfoDialog();
        // Title and description come from the playlist entry, while the artist field stays hidden.
        assertEquals("Episode 2", visibleText(dialog, R.id.title_text));
        assertEquals("", visibleText(dialog, R.id.artist_text));
        assertEquals("The second episode.", visibleText(dialog, R.id.description_text));
        dialog.dismiss();
        idle();

        // the state is saved, and the app killed, before the answer shows: the restored wait ends in a toast
        ScreenTestHost.row(controller.get(), 1).performLongClick();
        // Picks the first context item by position and skips drive, so reopen saves the screen
        // while that request is still pending.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        reopen(controller);
        assertEquals("Unable to get track info.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareFromTheMenuAndFromARow() {
        Audioplayer_1579264913_73f5173e90_540214d030 activity = open(null).get();
        // Play comes first so that the menu share names the playing Episode 1; the row's Share
        // then names row 1, Episode 2.
        click(activity, R.id.play);
        menu(activity, R.id.share);
        assertEquals("Listening to Episode 1", nextShare().getStringExtra(Intent.EXTRA_TEXT));

        contextItem(activity, 1, "Share");
        assertEquals("Listening to Episode 2", nextShare().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void autoPlayTrackIsPlayedAndThePlayerStateSurvivesRecreation() {
        // AutoPlayTrack 1 is a zero-based row, so Episode 2 plays as soon as the screen opens.
        ActivityController<Audioplayer_1579264913_73f5173e90_540214d030> controller =
                open(new Intent().putExtra("AutoPlayTrack", 1));
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("Episode 2", service.getCurrentItem().title);

        // After recreate the service still holds Episode 2, and the new screen rebuilds the title,
        // the pause button, the total time and the row mark from it.
        Audioplayer_1579264913_73f5173e90_540214d030 activity = host.recreate(controller).get();
        assertEquals("Episode 2", service.getCurrentItem().title);
        assertEquals("Episode 2", text(activity, R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals("0:10", text(activity, R.id.time_total));
        assertEquals(View.VISIBLE, ScreenTestHost.row(activity, 1).findViewById(R.id.row_current).getVisibility());
    }
}
