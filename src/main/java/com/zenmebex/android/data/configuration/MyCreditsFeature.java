/*
 * Holds the credits feature's maximum and label as raw strings, returned unchanged and possibly
 * null.
 */
package com.zenmebex.android.data.configuration;

public class MyCreditsFeature extends BasicFeature {
    String maximum_credits;
    String credits_label;

    public String getMaximumCredits() { return maximum_credits; }
    public String getCreditsLabel() { return credits_label; }
}
