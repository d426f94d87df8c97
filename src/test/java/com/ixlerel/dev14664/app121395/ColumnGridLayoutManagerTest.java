/*
 * Checks that ColumnGridLayoutManager picks its span count from the list's width on a large
 * landscape screen but keeps the count it was given on a normal one. The shared helper lays out a
 * list three screens wide and reads the span count back.
 */
package com.ixlerel.dev14664.app121395;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    /** A list three screens wide, laid out with 2 columns of half a screen each. */
    private int spanCountAfterLayout() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        int screenWidth = ThemeUtils.getScreenWidth(activity);
        RecyclerView recycler = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
        recycler.setLayoutManager(manager);
        activity.setContentView(recycler, new FrameLayout.LayoutParams(3 * screenWidth,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // Runs the layout requests that setContentView queued on the main looper before the list
        // is measured by hand.
        shadowOf(Looper.getMainLooper()).idle();
        recycler.measure(0, 0);
        // Gives the list its full width of three screens, so the manager sees the width it divides
        // into columns.
        recycler.layout(0, 0, 3 * screenWidth, 100);
        shadowOf(Looper.getMainLooper()).idle();
        return manager.getSpanCount();
    }

    @Test
    @Config(qualifiers = "xlarge-land")
    public void tabletPicksTheSpanCountThatKeepsTheColumnWidth() {
        // The column width stays at half a screen, so three screens hold 3 / 0.5 = 6 columns.
        assertEquals(6, spanCountAfterLayout());
    }

    @Test
    @Config(qualifiers = "normal")
    public void phoneKeepsTheGivenSpanCount() {
        // On a normal screen the 2 spans passed to the constructor are left unchanged.
        assertEquals(2, spanCountAfterLayout());
    }
}
