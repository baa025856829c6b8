/*
 * Checks under Robolectric that launching MotionElfActivity starts MotionElfService and finishes
 * the activity at once. It also checks that the activity still reports its options menu as shown.
 */
package com.android.motionelfdriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class MotionElfActivityTest {

    @Test
    public void launchStartsTheServiceAndFinishes() {
        MotionElfActivity activity = Robolectric.setupActivity(MotionElfActivity.class);
        assertEquals(MotionElfService.class.getName(),
                shadowOf(activity).getNextStartedService().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        // The activity is already finishing, but onCreateOptionsMenu is called directly with a
        // fake menu, and true means it would display.
        assertTrue(activity.onCreateOptionsMenu(new RoboMenu(activity)));
    }
}
