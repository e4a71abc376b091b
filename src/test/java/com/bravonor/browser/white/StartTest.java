/*
 * Checks the first screen after a plain launch. The home header is present, the toolbar is visible
 * and the page count reads "1". The back, forward and home icons are dimmed to image alpha 120,
 * and home is disabled.
 */
package com.bravonor.browser.white;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startShowsOneHomePageWithItsToolbar() {
        BrowserActivity activity = Robolectric.buildActivity(BrowserActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        assertNotNull(activity.findViewById(R.id.rl_search_header_include_home_page));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.toolbar1).getVisibility());
        assertEquals("1", ((TextView) activity.findViewById(R.id.btn_add_new_page)).getText().toString());
        // All three navigation icons share the same dimmed alpha.
        for (int id : new int[]{R.id.btnBack1, R.id.btnForward1, R.id.btnHome1}) {
            assertEquals(120, ((ImageView) activity.findViewById(id)).getImageAlpha());
        }
        assertFalse(activity.findViewById(R.id.btnHome1).isEnabled());
    }
}
