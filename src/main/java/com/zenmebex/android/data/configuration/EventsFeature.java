/*
 * A BasicFeature that adds a credits label, returned unchanged by getCreditsLabel.
 */
package com.zenmebex.android.data.configuration;

public class EventsFeature extends BasicFeature {
    String credits_label;

    public String getCreditsLabel() { return credits_label; }
}
