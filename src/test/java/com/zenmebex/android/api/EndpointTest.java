package com.zenmebex.android.api;

import com.zenmebex.android.AppTestCase;
import com.zenmebex.android.Config;
import com.zenmebex.android.Identification;
import com.zenmebex.android.data.configuration.AppConfiguration;

import org.junit.Test;

import java.net.URI;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class EndpointTest extends AppTestCase {

    @Test
    public void identifiesThenFetchesTheConfiguration() throws Exception {
        startServer("multi");
        // identify() answers only a 201, with the device's anonymous identification.
        Identification identification = app().getAPIEndpoint().identify(URI.create(Config.SERVER_URL + "/apps/APP_ID/identities"));
        assertTrue(identification.isIdentified());
        assertFalse(identification.isAuthenticated());

        app().identified(identification);
        app().reloadConfiguration();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return app().isAppConfigurationLoaded();
            }
        });
        AppConfiguration configuration = app().getAppConfiguration();
        assertTrue(configuration.isMultiGathering());
        assertEquals(2, configuration.getGatherings().size());
        assertTrue(configuration.getGathering(1).isAccessible());
        assertTrue(configuration.getGathering(2).isUnlockable());
        assertEquals(Config.SERVER_URL + "/apps/APP_ID/sessions", configuration.getAuthenticationUri().toString());
    }
}
