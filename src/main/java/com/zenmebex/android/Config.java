package com.zenmebex.android;

import java.net.URI;

/**
 * Build switches and the server settings. The server and Pusher addresses are read from Java
 * system properties, so a run can point the app at a server of its choosing.
 */
public class Config {
    public static final boolean PRODUCTION = false;

    public static final boolean DB_ENCRYPTION = false;

    /**
     * Sends the stored ETag with each resource request, so unchanged resources are not parsed again.
     */
    public static final boolean ETAGS = true;

    public static final boolean ANALYTICS_ENABLED = false;

    public static final boolean REPORT_EXCEPTIONS = false;

    /**
     * Base URL of the server, e.g. "http://localhost:8765", without a trailing slash.
     */
    public static final String SERVER_URL = System.getProperty("zenmebex.server.url", "http://localhost:8765");

    public static final URI APP_CONFIGURATION_URI = URI.create(SERVER_URL + "/apps/APP_ID/configuration");

    /**
     * Sent as the Authorization header until the device has been identified.
     */
    public static final String CLIENT_AUTHENTICATION = "Client zenmebex-android";

    public static final String PUSHER_HOST = System.getProperty("zenmebex.pusher.host", "localhost");

    public static final int PUSHER_PORT = Integer.getInteger("zenmebex.pusher.port", 8766);

    /**
     * Pusher traffic goes over TLS unless this is set false, as the build does for the plain
     * websocket of the server replacement.
     */
    public static final boolean PUSHER_ENCRYPTED = Boolean.parseBoolean(System.getProperty("zenmebex.pusher.encrypted", "true"));
}
