package com.zenmebex.android;

import com.google.gson.annotations.SerializedName;

/**
 * The credential the server hands out on identify, login, OAuth and registration. A device
 * identity carries only a token; a signed-in visitor's identity also carries the login.
 */
public class Identification {
    @SerializedName("access_token")
    String accessToken;

    @SerializedName("token_type")
    String tokenType;

    @SerializedName("login")
    String login;

    /**
     * True once the server has issued a token, for the anonymous device identity too.
     */
    public boolean isIdentified() {
        return accessToken != null;
    }

    /**
     * True only for a signed-in visitor, whose identity names the login.
     */
    public boolean isAuthenticated() {
        return login != null;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getTokenType() {
        return tokenType;
    }

    public String getLogin() {
        return login;
    }
}
