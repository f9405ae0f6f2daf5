/*
 * Maps resource ids to URL strings and turns an entry into a URL or URI. Each getter logs a parse
 * failure and returns null instead of throwing, so callers must null-check the result.
 */
package com.zenmebex.android.data.configuration;

import com.zenmebex.android.util.Log;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;

public class ResourceUrlMap extends HashMap<String, String> {
    /**
     * Appends a slash and the id to the stored string, then parses it: a stored value base with
     * parameterId 42 gives base/42. A missing key yields the text null/42, which fails to parse
     * and returns null.
     */
    public URI getUri(String resourceId, long parameterId) {
        String urlString = get(resourceId) + "/" + Long.toString(parameterId);
        URI uri = null;

        try {
            uri = new URL(urlString).toURI();
        }
        catch (MalformedURLException|URISyntaxException e) {
            Log.e("com.zenmebex.unc.charlotte.alumniperks.GatheringConfiguration", "Resource URL is malformed for resourceId '" + resourceId + "': '" + urlString + "'.");
        }

        return uri;
    }

    public URL getUrl(String resourceId) {
        String urlString = get(resourceId);
        URL url = null;

        try {
            url = new URL(urlString);
        }
        catch (MalformedURLException e) {
            Log.e("com.zenmebex.unc.charlotte.alumniperks.GatheringConfiguration", "Resource URL is malformed for resourceId '" + resourceId + "': '" + urlString + "'.");
        }

        return url;
    }

    /**
     * Same as the two-argument form but without appending an id.
     */
    public URI getUri(String resourceId) {
        String urlString = get(resourceId);
        URI uri = null;

        try {
            uri = new URL(urlString).toURI();
        }
        catch (MalformedURLException|URISyntaxException e) {
            Log.e("com.zenmebex.unc.charlotte.alumniperks.GatheringConfiguration", "Resource URL is malformed for resourceId '" + resourceId + "': '" + urlString + "'.");
        }

        return uri;
    }
}
