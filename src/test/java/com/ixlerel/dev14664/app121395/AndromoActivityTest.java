/*
 * Robolectric tests of the AndromoActivity lifecycle, run through TestScreen, a subclass that
 * records what each hook sees. The first test checks the order of hooks: layout and action bar
 * exist when the subclass onCreate body runs, the toolbar swatch callback comes after that body,
 * and the delayed ad load runs once. The second test drives the Up button through the static
 * parents array. Every TestScreen built later reads that array, so the test resets it at its end.
 */
package com.ixlerel.dev14664.app121395;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toolbar;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AndromoActivityTest {

    /** A screen as the player screens are written: layout hook, toolbar, views looked up in onCreate. */
    public static class TestScreen extends AndromoActivity
            implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
        /**
         * Static so a test can set it before Robolectric builds the activity; every instance
         * shares it.
         */
        static String[] parents = new String[0];
        final List<Integer> clicked = new ArrayList<>();
        final List<Integer> menuOpened = new ArrayList<>();
        MenuItem contextItem;
        /**
         * Captured in onCreate after super.onCreate, to show that the layout and action bar are
         * already in place.
         */
        View recyclerInBody;
        ActionBar actionBarInBody;
        boolean bodyRan;
        /**
         * Copied from bodyRan when the swatch arrives, so it is true only if the whole onCreate
         * body finished first.
         */
        boolean bodyRanBeforeSwatch;
        int swatchHighlight;
        int swatchAccent;
        int adLoads;

        @Override
        protected void setContentView() {
            // The layout hook supplies audio_main, which must hold the recycler and toolbar views
            // the tests look up.
            setContentView(R.layout.audio_main);
        }

        @Override
        protected boolean isToolbarEnabled() {
            return true;
        }

        @Override
        protected boolean isParentReachable() {
            return new ParentChecker().isReachable(this, "material");
        }

        @Override
        public String[] getParentClassNamesArray() {
            return parents;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            recyclerInBody = findViewById(R.id.recycler);
            actionBarInBody = getActionBar();
            setToolbarTitle(R.string.Audioplayer_1579264913_73f5173e90_540214d030_activity_title);
            // Set last, so a true value means every earlier line of the body ran.
            bodyRan = true;
        }

        @Override
        protected void onToolbarSwatchReady(int highlightColor, int accentColor) {
            bodyRanBeforeSwatch = bodyRan;
            swatchHighlight = highlightColor;
            swatchAccent = accentColor;
        }

        @Override
        public void onDelayedAdLoad() {
            adLoads++;
        }

        @Override
        public void onTrackClicked(int position) {
            clicked.add(position);
        }

        @Override
        public void onCreateItemContextMenu(ContextMenu menu, int position) {
            menuOpened.add(position);
            // Adds a share entry in group 4 whose item id is the row position, so the selected
            // item identifies its row.
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }

        @Override
        public boolean onContextItemSelected(MenuItem item) {
            contextItem = item;
            // Stores the item for assertions and returns true to mark it handled.
            return true;
        }
    }

    @Test
    public void layoutAndToolbarAreReadyBeforeTheScreenBodyAndSwatchComesAfterIt() {
        // setup() drives the activity through create, start and resume before the assertions.
        TestScreen screen = Robolectric.buildActivity(TestScreen.class).setup().get();

        assertNotNull(screen.recyclerInBody);
        Toolbar toolbar = (Toolbar) screen.findViewById(R.id.toolbar);
        assertNotNull(screen.actionBarInBody);
        assertEquals("Podcast", toolbar.getTitle().toString());
        assertTrue(screen.bodyRanBeforeSwatch);
        assertEquals(0xFF3F51B5, screen.swatchHighlight); // the theme's colorPrimary
        // -1 is the int form of opaque white, 0xFFFFFFFF.
        assertEquals(-1, screen.swatchAccent);
        // Exactly one delayed ad load happened during setup.
        assertEquals(1, screen.adLoads);
    }

    @Test
    public void upGoesToTheFirstDeclaredParentOtherThanItself() {
        String parent = "com.ixlerel.dev14664.app121395.Audioplayer_1579254010_2fc2e27d4e_699a507115";
        // The first entry is the screen itself and the second cannot be loaded, so Up must skip
        // both and target the third.
        TestScreen.parents = new String[]{TestScreen.class.getName(), "com.example.Missing", parent};
        TestScreen screen = Robolectric.buildActivity(TestScreen.class).setup().get();
        // A usable parent turns on the Up indicator.
        assertTrue((screen.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

        assertTrue(shadowOf(screen).clickMenuItem(android.R.id.home));
        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(parent, up.getComponent().getClassName());
        // CLEAR_TOP goes with finishing the current screen, so Up returns to the parent instead of
        // stacking a new copy on top.
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(screen.isFinishing());

        // When no entry is usable there is no Up indicator, and a home click neither starts
        // anything nor finishes the screen.
        TestScreen.parents = new String[]{TestScreen.class.getName(), "com.example.Missing"};
        TestScreen top = Robolectric.buildActivity(TestScreen.class).setup().get();
        assertEquals(0, top.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        shadowOf(top).clickMenuItem(android.R.id.home);
        assertNull(shadowOf(top).getNextStartedActivity());
        assertFalse(top.isFinishing());
        // Resets the shared static so later tests start with no parents.
        TestScreen.parents = new String[0];
    }
}
