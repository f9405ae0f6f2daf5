/*
 * Holds a username and password, sent as the request body for credential authentication in
 * Endpoint.
 */
package com.zenmebex.android.api;

@SuppressWarnings("unused")
class AuthenticationParams extends GsonRequestBody {
    String grant_type = "password";
    String username;
    String password;

    AuthenticationParams(String username, String password) {
        this.username = username;
        this.password = password;
    }
}
