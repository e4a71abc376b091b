/*
 * A one-line bridge that gives image code the same dp-to-pixel conversion as
 * HomePageFragment.dpToPx, so both compute identical pixel sizes.
 */
package com.bravonor.browser.imageloader;

import android.content.Context;

import com.bravonor.browser.white.homepage.HomePageFragment;

public class DensityUtil {

    /**
     * Rounded to the nearest pixel, as HomePageFragment.dpToPx does it.
     */
    public static int dpToPx(Context context, float dp) {
        return HomePageFragment.dpToPx(context, dp);
    }
}
