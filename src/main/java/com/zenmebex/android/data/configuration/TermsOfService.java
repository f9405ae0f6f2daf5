/*
 * Wraps the terms-of-service text, which getText() returns as stored and possibly null.
 */
package com.zenmebex.android.data.configuration;

public class TermsOfService {
    String terms_of_service;
    public String getText() { return terms_of_service; }
}
