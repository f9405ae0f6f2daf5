/*
 * Registers and unregisters this device's Firebase token with the app's API for push
 * notifications. register and unregister read the endpoint and registration URI from the
 * Application and start an AsyncTask. The task fetches the token off the main thread and sends it
 * in a RegistrationParams body: POST to register, DELETE to unregister. Network failures are
 * logged and never reach the caller.
 */
package com.zenmebex.android.util;

import android.os.AsyncTask;

import com.zenmebex.android.Application;
import com.zenmebex.android.api.Endpoint;
import com.zenmebex.android.api.GsonRequestBody;
import com.google.firebase.iid.FirebaseInstanceId;

import java.io.IOException;
import java.net.URI;

import okhttp3.Response;

public class NotificationsHelper {
    public static void register(Application application) {
        // Does nothing until the app configuration is loaded and the user is identified. Nothing
        // here retries, so register must be called again later.
        if (!application.isAppConfigurationLoaded()) {
            return;
        }

        if (!application.getIdentification().isIdentified()) {
            return;
        }

        URI notificationRegistrationUri = application.getAppConfiguration().getNotificationRegistrationUri();
        new NotificationRegistrationTask(application.getAPIEndpoint(), notificationRegistrationUri).execute();
    }

    public static void unregister(Application application) {
        // The stored registration keys are removed and committed before the server call, so they
        // are gone even if the request fails.
        application.getPreferences()
                .remove("gcm_registration_id")
                .remove("gcm_app_version").commit();

        URI notificationRegistrationUri = application.getAppConfiguration().getNotificationRegistrationUri();
        new NotificationUnregistrationTask(application.getAPIEndpoint(), notificationRegistrationUri).execute();
    }

    public static class RegistrationParams extends GsonRequestBody {
        /**
         * Sent as the request body together with the token; platform is fixed to "android".
         */
        String platform = "android";
        String device_token;

        public RegistrationParams(String deviceToken) {
            this.device_token = deviceToken;
        }
    }

    static class NotificationUnregistrationTask extends AsyncTask<Void, Void, Void> {
        private Endpoint apiEndpoint;
        private URI notificationRegistrationUri;

        public NotificationUnregistrationTask(Endpoint apiEndpoint, URI notificationRegistrationUri) {
            this.apiEndpoint = apiEndpoint;
            this.notificationRegistrationUri = notificationRegistrationUri;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The token is read before deleteInstanceId, which invalidates it, so the server can
            // still be told which token to drop. A failed delete is logged, and the unregister
            // request still goes out.
            String deviceToken = FirebaseInstanceId.getInstance().getToken();
            try {
                FirebaseInstanceId.getInstance().deleteInstanceId();
            } catch (IOException e) {
                Log.logException(e);
            }

            // With no token there is nothing to remove on the server.
            if (deviceToken == null)
                return null;

            Response response = null;
            try {
                response = apiEndpoint.delete(notificationRegistrationUri, new RegistrationParams(deviceToken));
            } catch (IOException e) {
                Log.logException(e);
            } finally {
                if (response != null) {
                    // Closing the body releases the connection; the response content itself is not
                    // used.
                    response.body().close();
                }
            }

            return null;
        }
    }

    static class NotificationRegistrationTask extends AsyncTask<Void, Void, Void> {
        private Endpoint apiEndpoint;
        private URI notificationRegistrationUri;

        NotificationRegistrationTask(Endpoint apiEndpoint, URI notificationRegistrationUri) {
            this.apiEndpoint = apiEndpoint;
            this.notificationRegistrationUri = notificationRegistrationUri;
        }

        @Override
        protected Void doInBackground(Void... params) {
            String deviceToken = FirebaseInstanceId.getInstance().getToken();
            if (deviceToken == null)
                return null;

            Response response = null;
            try {
                response = apiEndpoint.post(notificationRegistrationUri, new RegistrationParams(deviceToken));
                // Only a 201 status is logged; any other status passes without a message.
                if(response.code() == 201) {
                    Log.i(getClass().getName(), "Token Updated: " + deviceToken);
                }
            } catch (IOException e) {
                // Registration errors go through printStackTrace rather than logException, so they
                // are not sent as Crashlytics exception reports.
                Log.printStackTrace(e);
            } finally {
                if (response != null) {
                    response.body().close();
                }
            }

            return null;
        }
    }
}
