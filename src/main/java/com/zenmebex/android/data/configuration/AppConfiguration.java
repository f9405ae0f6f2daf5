/*
 * Holds the app-wide configuration that Gson fills from JSON by matching its snake_case fields to
 * keys: gatherings, analytics accounts, design, OAuth provider, many URLs and boolean flags. URL
 * strings are parsed into java.net.URI objects on the first getter call and kept in transient
 * fields, which Gson neither reads nor writes. Boxed Boolean flags read as false when absent.
 * Gathering lookups scan the gatherings list by id. The loader calls onConfigurationLoaded after
 * each new configuration is set, which hands the application and this configuration to every
 * gathering.
 */
package com.zenmebex.android.data.configuration;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.zenmebex.android.Application;
import com.zenmebex.android.Config;
import com.zenmebex.android.util.Log;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

public class AppConfiguration {
    /**
     * Both action names are prefixed with this class's canonical name, so they stay distinct from
     * other broadcast actions.
     */
    public static final String ACTION_CHANGED = AppConfiguration.class.getCanonicalName() + ".ACTION_CHANGED";
    public static final String ACTION_LOADED = AppConfiguration.class.getCanonicalName() + ".ACTION_LOADED";
    final static String LOG_TAG = "com.zenmebex.unc.charlotte.alumniperks.GatheringConfiguration";

    String icon_set_url;

    /**
     * When this is null or empty, isAnalyticsEnabled reports false whatever the build flag says.
     */
    List<AnalyticsAccount> analytics_accounts;

    String authentication_url;

    String authentication_support_url;

    String password_request_url;

    String password_request_help;

    String oauth_authentication_url;

    /**
     * Boxed so a missing key stays null; isAuthenticationRequired maps null to false.
     */
    Boolean authentication_required;

    String app_lead_url;

    String app_lead_header;

    String notification_registration_url;

    String terms_of_service_url;

    String android_sender_id;

    Image banner_image;

    AppDesign design;

    List<Gathering> gatherings;

    /**
     * Ids are compared against each gathering's getId() to pick the home gatherings; null means no
     * gathering is a home gathering.
     */
    List<Long> home_gathering_ids;

    String locale;

    Boolean multi_gathering;

    OAuthProvider oauth_provider;

    String credit_awards_email_report_url;

    String gathering_list_button_label;

    private String mobile_url_scheme;

    /**
     * Cache for getAuthenticationUri. Like the other transient URI fields below, it stays null
     * until a parse succeeds.
     */
    transient URI authenticationUri;

    transient URI authenticationSupportUri;

    transient URI passwordRequestUri;

    transient URI creditAwardsEmailReportUrl;

    transient URI oauthAuthenticationUri;

    transient URI notificationRegistrationUri;

    transient URI appLeadUri;

    transient URI termsOfServiceURI;

    public List<AnalyticsAccount> getAnalyticsAccounts() {
        return analytics_accounts;
    }

    public AppDesign getAppDesign() {
        return design;
    }

    /**
     * Requires gatherings to be non-null and non-empty; otherwise the call throws instead of
     * returning null.
     */
    public Gathering getFirstGathering() {
        return gatherings.get(0);
    }

    public List<Gathering> getGatherings() {
        return gatherings;
    }

    /**
     * Keeps the order of gatherings and filters by isHomeGathering. For example, gatherings with
     * ids [3, 7, 9] and home ids [9, 3] give [3, 9]. The capacity uses the full list size as an
     * upper bound. Unlike hasGathering, this needs gatherings to be non-null.
     */
    public List<Gathering> getHomeGatherings() {
        ArrayList<Gathering> homeGatherings = new ArrayList<Gathering>(gatherings.size());
        for (Gathering gathering : gatherings) {
            if (isHomeGathering(gathering)) {
                homeGatherings.add(gathering);
            }
        }
        return homeGatherings;
    }

    /**
     * Non-throwing counterpart of getGathering(long): a null list or an unknown id gives false.
     */
    public Boolean hasGathering(long gatheringId) {
        if (gatherings != null) {
            for (Gathering gathering : gatherings) {
                if (gathering.getId() == gatheringId) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Needs both the build-time switch and at least one configured account.
     */
    public Boolean isAnalyticsEnabled() {
        return Config.ANALYTICS_ENABLED && analytics_accounts != null && analytics_accounts.size() > 0;
    }

    public Boolean isAuthenticationRequired() {
        return (authentication_required != null) ? authentication_required : false;
    }

    /**
     * Lazy parse shared by all the URI getters below. A null or empty string returns null without
     * logging. A malformed one logs and returns null, and because the cache stays null, every
     * later call parses and logs again. After a successful parse the same URI object is returned,
     * and later changes to the string field are not seen.
     */
    public URI getAuthenticationUri() {
        if(authenticationUri == null && !TextUtils.isEmpty(authentication_url)) {
            try {
                authenticationUri = new URI(authentication_url);
            } catch (URISyntaxException e) {
                Log.e(LOG_TAG, "Authentication URL is malformed: '" + authentication_url + "'.");
            }
        }
        return authenticationUri;
    }

    public URI getAuthenticationSupportUri() {
        if(authenticationSupportUri == null && !TextUtils.isEmpty(authentication_support_url)) {
            try {
                authenticationSupportUri = new URI(authentication_support_url);
            } catch (URISyntaxException e) {
                Log.e(LOG_TAG, "Authentication Support URL is malformed: '" + authentication_support_url + "'.");
            }
        }
        return authenticationSupportUri;
    }

    public String getPasswordRequestHelp() {
        return password_request_help;
    }

    public URI getPasswordRequestUrl() {
        if(passwordRequestUri == null && !TextUtils.isEmpty(password_request_url)) {
            try {
                passwordRequestUri = new URI(password_request_url);
            } catch (URISyntaxException e) {
                Log.e(LOG_TAG, "Password Request URL is malformed: '" + password_request_url + "'.");
            }
        }
        return passwordRequestUri;
    }

    public URI getCreditAwardsEmailReportUrl() {
        if (creditAwardsEmailReportUrl == null && !TextUtils.isEmpty(credit_awards_email_report_url)) {
            try {
                creditAwardsEmailReportUrl = new URI(credit_awards_email_report_url);
            } catch (URISyntaxException ex) {
                Log.e(LOG_TAG, "Credit Awards Email Report URL is malformed: '" + credit_awards_email_report_url + "'.");
            }
        }
        return creditAwardsEmailReportUrl;
    }

    public URI getOAuthAuthenticationUri() {
        if(oauthAuthenticationUri == null && !TextUtils.isEmpty(oauth_authentication_url)) {
            try {
                oauthAuthenticationUri = new URI(oauth_authentication_url);
            } catch (URISyntaxException e) {
                Log.e(LOG_TAG, "Authentication URL is malformed: '" + oauth_authentication_url + "'.");
            }
        }
        return oauthAuthenticationUri;
    }

    public URI getNotificationRegistrationUri() {
        if(notificationRegistrationUri == null && !TextUtils.isEmpty(notification_registration_url)){
            try {
                notificationRegistrationUri = new URI(notification_registration_url);
            } catch (URISyntaxException e) {
                Log.e(LOG_TAG, "Notification Registration URL is malformed: '" + notification_registration_url + "'.");
            }
        }
        return notificationRegistrationUri;
    }

    /**
     * Turns HTML line-break tags into newlines, so "Join<br/>today" becomes "Join\ntoday".
     * app_lead_header must be non-null, since replace is called on it directly.
     */
    public String getAppLeadHeader() {
        return app_lead_header.replace("<br/>", "\n");
    }

    public URI getAppLeadUri() {
        if(appLeadUri == null && !TextUtils.isEmpty(app_lead_url)) {
            try {
                appLeadUri = new URI(app_lead_url);
            } catch (URISyntaxException e) {
                Log.e(LOG_TAG, "App Lead URL is malformed: '" + app_lead_url + "'.");
            }
        }
        return appLeadUri;
    }

    public URI getTermsOfServiceURI() {
        if (termsOfServiceURI == null && !TextUtils.isEmpty(terms_of_service_url)) {
            try {
                termsOfServiceURI = new URI(terms_of_service_url);
            } catch (URISyntaxException ex) {
                Log.e(LOG_TAG, "Terms Of Service URL is malformed: '" + terms_of_service_url + "'.");
            }
        }
        return termsOfServiceURI;
    }

    public String getSenderId() {
        return android_sender_id;
    }

    /**
     * Reads "gathering_id" with a default of 0, so 0 means absent and gives null, as does a null
     * bundle. A nonzero id that isn't in the list throws from getGathering(long).
     */
    public Gathering getGathering(Bundle extras) {
        Gathering gathering = null;
        if (extras != null) {
            long gatheringId = extras.getLong("gathering_id", 0);
            if (gatheringId != 0) {
                gathering = getGathering(gatheringId);
            }
        }
        return gathering;
    }

    /**
     * Throws IllegalArgumentException rather than returning null when the id is not found or
     * gatherings is null; use hasGathering to test first.
     */
    public Gathering getGathering(long gatheringId) {
        if (gatherings != null) {
            for (Gathering gathering : gatherings) {
                if (gathering.getId() == gatheringId) {
                    return gathering;
                }
            }
        }
        throw new IllegalArgumentException("No " + Gathering.class.getCanonicalName() + " found having id <" + gatheringId + ">.");
    }

    public boolean isHomeGathering(Gathering gathering) {
        return home_gathering_ids != null && home_gathering_ids.contains(gathering.getId());
    }

    public Boolean isMultiGathering() {
        return multi_gathering != null ? multi_gathering : false;
    }

    public String getGatheringListButtonLabel() {
        return gathering_list_button_label;
    }

    public String getApplicationSetIconUrl() {
        return icon_set_url;
    }

    public Image getBannerImage() {
        return banner_image;
    }

    public String getLocale() {
        return locale != null ? locale : null;
    }

    /**
     * Package-private hook called by the loader each time a configuration is installed. gatherings
     * must be non-null here.
     */
    void onConfigurationLoaded(Application application) {
        for (Gathering gathering : gatherings) {
            gathering.onConfigurationLoaded(application, this);
        }
    }

    /**
     * OAuth counts as requested whenever the JSON carries an oauth_provider object, whatever its
     * contents.
     */
    public Boolean isOAuthRequested() {
        return oauth_provider != null;
    }

    public OAuthProvider getOAuthProvider() {
        return oauth_provider;
    }

    public static class OAuthProvider {
        String authorization_url;
        String client_id;
        String client_secret;

        /**
         * Unlike the java.net.URI getters above, this builds a new android.net.Uri on every call
         * with no caching.
         */
        public Uri getAuthorizationUrl() { 
            return Uri.parse(authorization_url);
        }
        
        public String getClientId() {
            return client_id;
        }

        public String getClientSecret() {
            return client_secret;
        }
    }

    public String getMobileUrlScheme() {
        return mobile_url_scheme;
    }
}
