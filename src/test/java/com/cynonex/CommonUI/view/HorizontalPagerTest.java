/*
 * Checks under Robolectric that the horizontal pager places its children side by side, one screen
 * wide each, and that a swipe moves at most one screen without going past the first or last child.
 * The swipe helper builds a drag from one down event, four evenly spaced moves and one up event.
 * The switch listener records each reported screen index, and the test checks the whole sequence
 * at the end.
 */
package com.cynonex.CommonUI.view;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HorizontalPagerTest
{
    /**
     * Sends a drag along y=50: down at fromX, then moves at one quarter, half, three quarters and
     * all of the way, 100 ms apart, then up at toX 500 ms after the down. For 50 to 250 the moves
     * land at 100, 150, 200 and 250.
     */
    private static void swipe(View v, float fromX, float toX)
    {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 50, 0));
        for (int i = 1; i <= 4; i++)
        {
            float x = fromX + (toX - fromX) * i / 4;
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100 * i, MotionEvent.ACTION_MOVE, x, 50, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, toX, 50, 0));
    }

    @Test
    public void swipesOneScreenAtATimeWithinItsChildren()
    {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        HorizontalPager pager = new HorizontalPager(activity);
        for (int i = 0; i < 3; i++)
        {
            View child = new View(activity);
            child.setClickable(true);
            pager.addView(child);
        }
        List<Integer> switched = new ArrayList<Integer>();
        pager.setOnScreenSwitchListener(switched::add);
        pager.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        pager.layout(0, 0, 300, 100);
        // With an exact width of 300, the second child starting at x=300 shows that each child
        // fills one screen.
        assertEquals(300, pager.getChildAt(1).getLeft());

        swipe(pager, 50, 250);   // to the right on the first screen: stays
        swipe(pager, 250, 50);   // left: second screen
        swipe(pager, 250, 50);   // left: third
        swipe(pager, 250, 50);   // left again: there is no fourth
        swipe(pager, 50, 250);   // back to the second
        assertEquals(List.of(1, 2, 1), switched);
    }
}
