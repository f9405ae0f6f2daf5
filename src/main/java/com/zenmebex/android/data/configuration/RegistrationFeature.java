/*
 * Carries the registration feature's link string, returned as stored and possibly null.
 */
package com.zenmebex.android.data.configuration;

public class RegistrationFeature extends BasicFeature {
    String link;

    public String getLink() {
        return link;
    }
}
