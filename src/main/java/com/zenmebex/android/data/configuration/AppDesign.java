/*
 * Holds the design section's color map, read through the loader's ColorMapAdapter.
 */
package com.zenmebex.android.data.configuration;

public class AppDesign {
    ColorMap colors;

    public ColorMap getColors() {
        return colors;
    }
}
