/*
 * Builds the first screen's playlist from its four track arrays and shows it through
 * PlaylistAdapter in the screen's own RecyclerView. It then checks that each row shows its track's
 * title in order and that only the current track's row shows the current marker. A click and a
 * long click must reach the screen with the row's position, and an item picked in the context menu
 * must reach the screen too. The test screen is passed to the adapter three times because it
 * records the clicks, the menu openings and the chosen menu item.
 */
package com.ixlerel.dev14664.app121395;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {

    @Test
    public void rowsOfAScreenPlaylistReachTheListenersWithTheirPosition() {
        AndromoActivityTest.TestScreen screen =
                Robolectric.buildActivity(AndromoActivityTest.TestScreen.class).setup().get();
        // the first screen's playlist, built as the screen builds it
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(screen);
        builder.folder = "Audioplayer_1579254010_2fc2e27d4e_699a507115/playlist_0";
        Playlist playlist = builder.addTracks(screen,
                R.array.Audioplayer_1579254010_2fc2e27d4e_699a507115_track_files,
                R.array.Audioplayer_1579254010_2fc2e27d4e_699a507115_track_titles,
                R.array.Audioplayer_1579254010_2fc2e27d4e_699a507115_track_descriptions,
                R.array.Audioplayer_1579254010_2fc2e27d4e_699a507115_track_types).build();
        // Makes the second track current, so the second row's marker must be visible and the first
        // row's must be invisible.
        playlist.setCurrentIndex(1);

        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        recycler.setLayoutManager(new LinearLayoutManager(screen));
        recycler.setAdapter(new PlaylistAdapter(screen, screen, screen, playlist,
                R.layout.audio_list_row_audioplayer_1579254010_2fc2e27d4e_699a507115));
        // Lets the RecyclerView lay out its rows before the test counts the child views.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, recycler.getChildCount());
        View first = recycler.getChildAt(0);
        View second = recycler.getChildAt(1);
        assertEquals("Track 1", ((TextView) first.findViewById(R.id.row_title)).getText().toString());
        assertEquals("Track 2", ((TextView) second.findViewById(R.id.row_title)).getText().toString());
        assertEquals(View.INVISIBLE, first.findViewById(R.id.row_current).getVisibility());
        assertEquals(View.VISIBLE, second.findViewById(R.id.row_current).getVisibility());

        second.performClick();
        // The click on the second row arrives at the screen as position 1.
        assertEquals(Collections.singletonList(1), screen.clicked);

        first.performLongClick(); // the context menu comes up as a dialog; its item goes to the screen
        assertEquals(Collections.singletonList(0), screen.menuOpened);
        // Picks the first entry of the dialog that the long click opened, then idles so the
        // selection is delivered to the screen.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        // The chosen item reaches the screen with group id 4 and item id 0.
        assertEquals(4, screen.contextItem.getGroupId());
        assertEquals(0, screen.contextItem.getItemId());
    }
}
