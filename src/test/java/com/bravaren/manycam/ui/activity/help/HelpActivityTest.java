/*
 * Starts HelpActivity by intent and swipes through its three pages, checking after each one that
 * the pager's current item, the colour of each dot and the visible page title all match. The close
 * button then has to finish the activity. Swipes are made of raw touch events, and the page shown
 * is found by its layout position, not from the adapter.
 */
package com.bravaren.manycam.ui.activity.help;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.bravaren.manycam.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The help pager, started by intent (nothing in the app starts it): paged through with swipes,
 * its dots follow the page, and its close button finishes it.
 */
@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {

    @Test
    public void pagesThroughWithTheDotsAndCloses() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HelpActivity.class);
        HelpActivity activity = Robolectric.buildActivity(HelpActivity.class, intent).setup().get();
        ViewPager pager = activity.findViewById(R.id.view_pager);
        LinearLayout dots = activity.findViewById(R.id.layout_dots);
        // One dot per page.
        assertEquals(3, dots.getChildCount());

        // Page 0 is checked as it opens; each later page is reached by one swipe from the page
        // before, so exactly the dot at the current index must be green.
        for (int page = 0; page < 3; page++) {
            if (page > 0) {
                swipeLeft(pager);
            }
            assertEquals(page, pager.getCurrentItem());
            for (int i = 0; i < 3; i++) {
                int colour = ((TextView) dots.getChildAt(i)).getCurrentTextColor();
                assertEquals("dot " + i + " on page " + page, i == page ? Color.GREEN : Color.WHITE, colour);
            }
            assertEquals("Page " + (page + 1) + " of 3", shownTitle(pager));
        }

        activity.findViewById(R.id.activity_help_close).performClick();
        assertTrue(activity.isFinishing());
    }

    /** A finger drawn from right to left across most of the pager. */
    private static void swipeLeft(ViewPager pager) {
        // The finger starts at 90% of the width and moves 8% of the width in each of ten steps,
        // ending at 10%; with a width of 480 it runs from 432 to 48. The events are 20 ms apart,
        // and only the tenth is ACTION_UP.
        float y = pager.getHeight() / 2f;
        float from = pager.getWidth() * 0.9f;
        long start = SystemClock.uptimeMillis();
        pager.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, from, y, 0));
        for (int i = 1; i <= 10; i++) {
            float x = from - i * pager.getWidth() * 0.08f;
            int action = i < 10 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP;
            pager.dispatchTouchEvent(MotionEvent.obtain(start, start + i * 20, action, x, y, 0));
        }
        // lets the frames after the swipe run (the pager lays out the pages it adds)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The title of the page laid out at the pager's current item. */
    private static String shownTitle(ViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            // Pages lie side by side, so page k has its left edge at k times the width; with
            // current item 2 and a width of 480, that is 960. If no child sits there, an
            // AssertionError names the item.
            if (page.getLeft() == pager.getCurrentItem() * pager.getWidth()) {
                return ((TextView) page.findViewById(R.id.help_page_title)).getText().toString();
            }
        }
        throw new AssertionError("no page at " + pager.getCurrentItem());
    }
}
