/*
 * Checks that ColumnGridLayoutManager takes its span count from the list's width on a large-screen
 * configuration and keeps the count it was given on a small one. Both tests build the same
 * 1280-pixel list through list and differ only in their device qualifiers.
 */
package com.syvevel.acv;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The span count follows the list's width on a tablet and keeps the default on a phone.
 */
@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    /** A list 1280 pixels wide with a default of 2 columns, laid out in a window. */
    private static RecyclerView list() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView list = new RecyclerView(activity);
        // 2 is the default span count that the phone test expects to see unchanged.
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 2);
        list.setLayoutManager(layoutManager);
        FrameLayout frame = new FrameLayout(activity);
        frame.addView(list, new FrameLayout.LayoutParams(1280, ViewGroup.LayoutParams.MATCH_PARENT));
        activity.setContentView(frame);
        // Idling the main looper runs layout, so the list has its real width before the span count
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1280, list.getWidth());
        return list;
    }

    private static int spanCount(RecyclerView list) {
        return ((GridLayoutManager) list.getLayoutManager()).getSpanCount();
    }

    @Test
    @Config(qualifiers = "sw600dp-w800dp-h1280dp-mdpi")
    public void tabletColumnsFollowTheListWidthAndStayWhenAttachedAgain() {
        RecyclerView list = list();
        // At mdpi 1280 pixels are 1280 dp, which the manager turns into 3 columns.
        assertEquals(3, spanCount(list));

        ViewGroup frame = (ViewGroup) list.getParent();
        // Detaching and attaching the list again must not put the span count back to the default.
        frame.removeView(list);
        frame.addView(list);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, spanCount(list));
    }

    @Test
    @Config(qualifiers = "sw360dp-w360dp-h640dp-mdpi")
    public void phoneKeepsTheDefault() {
        // The same 1280-pixel list on a 360dp-wide screen still gets 2 columns.
        assertEquals(2, spanCount(list()));
    }
}
