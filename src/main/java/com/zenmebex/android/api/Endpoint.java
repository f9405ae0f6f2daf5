/*
 * Wraps an OkHttpClient for the event platform API, adding the Accept, Client-Version, User-Agent
 * and Authorization headers to every request it builds. Authorization starts as the client
 * credential passed to the constructor. identify and authenticate post to a URI and parse a 201
 * response into an Identification, returning null on any other status or error. Callers store that
 * result with setIdentification, after which get, post, put, delete and multipartPost send its
 * token instead, as long as it reports being identified.
 */
package com.zenmebex.android.api;

import com.zenmebex.android.Identification;
import com.zenmebex.android.util.Log;
import com.zenmebex.android.util.Strings;
import com.google.gson.Gson;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.CertificatePinner;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class Endpoint {
  static final String LOG_TAG = "com.zenmebex.unc.charlotte.alumniperks.Endpoint";

  /**
   * TLS connections to hosts matching either pattern fail unless the certificate chain matches the
   * pinned hash; reads get 30 seconds, while connect and write get 10.
   */
  static OkHttpClient createHttpClient() {
    CertificatePinner certificatePinner = new CertificatePinner.Builder()
        .add("*.eventplatform.example", "sha1/4WD+CKIswYYlDwCIsbn8ncmWjkc=")
        .add("*.eventapp.example", "sha1/Dx48SquUaH/2P8rN1W5Ro2YViCo=")
        .build();

    return new OkHttpClient().newBuilder()
        .certificatePinner(certificatePinner)
        .connectTimeout(10, TimeUnit.SECONDS)
        .writeTimeout(10, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build();
  }

  final String clientAuthentication;
  final Gson gson;
  final OkHttpClient http;
  /**
   * Null until setIdentification is called; while null or not identified, requests carry
   * clientAuthentication.
   */
  Identification identification;

  public Endpoint(String clientAuthentication) {
    this(clientAuthentication, createHttpClient());
  }

  protected Endpoint(String clientAuthentication, OkHttpClient okHttpClient) {
    this.clientAuthentication = clientAuthentication;
    this.http = okHttpClient;
    this.gson = new Gson();
  }

  public Identification authenticate(URI oauthUri, String oauthCode) {
    return authenticate(oauthUri, new OAuthParams(oauthCode));
  }

  public Identification authenticate(URI discoverableUri, String emailAddress, String password) {
    return authenticate(discoverableUri, new AuthenticationParams(emailAddress, password));
  }

  /**
   * Goes through post(), so a stored, identified Identification's token authorizes this call
   * instead of the client credential. Only status 201 counts as success.
   */
  Identification authenticate(URI uri, JsonRequestBody params) {
    Response response = null;

    try {
      response = post(uri, params);

      if (response.code() != 201) {
        return null;
      }

      return gson.fromJson(response.body().charStream(), Identification.class);
    } catch (Throwable exception) {
      Log.e(LOG_TAG, "Authentication failed at '" + uri + "': " + exception.getMessage());
    } finally {
      if (response != null) {
        // Closing the body releases the connection, and runs on the early null return as well.
        response.body().close();
      }
    }
    return null;
  }

  public Boolean unlockGathering(URI unlockUrl, String unlockCode) {
    Response response = null;
    boolean result = false;
    try {
      // The code is serialized as a JSON string so that quotes in it are escaped
      response = post(unlockUrl, JsonRequestBody.create("{\"unlock_code\": " + gson.toJson(unlockCode) + "}"));
      // result stays false unless the status is exactly 200, including when post throws.
      result = response.code() == 200;
    } catch (IOException ioe) {
      ioe.printStackTrace();
    } finally {
      if (response != null) {
        response.body().close();
      }
    }
    return result;
  }

  public boolean isAuthenticated() {
    return identification != null && identification.isAuthenticated();
  }

  public Identification identify(URI discoverableUrl) {
    Response response = null;

    try {
      // Always authorizes with clientAuthentication, whatever identification is stored.
      response = http.newCall(getRequestBuilder(discoverableUrl, clientAuthentication)
          .post(GsonRequestBody.createFromObject(null))
          .build()).execute();

      if (response.code() != 201) {
        return null;
      }

      return gson.fromJson(response.body().charStream(), Identification.class);
    } catch (Throwable exception) {
      Log.e(LOG_TAG, "Identification failed for client at '" + discoverableUrl + "': " + exception.getMessage());
    } finally {
      if (response != null) {
        response.body().close();
      }
    }
    return null;
  }

  public void setIdentification(Identification identification) {
    this.identification = identification;
  }

  public Response get(URI uri) throws IOException {
    return get(uri, Collections.<String, String>emptyMap());
  }

  public Response get(URI uri, Map<String, String> headers) throws IOException {
    // addHeader appends, so a key such as Accept in the map gets a second value instead of
    // replacing the default.
    Request.Builder builder = getRequestBuilder(uri, identification).get();

    for (String key : headers.keySet()) {
      builder.addHeader(key, headers.get(key));
    }

    return http.newCall(builder.build()).execute();
  }

  public Response post(URI uri, RequestBody body) throws IOException {
    Request request = getRequestBuilder(uri, identification).post(body).build();

    return http.newCall(request).execute();
  }

  public Response multipartPost(URI uri, MultipartBody body) throws IOException {
    Request request = getRequestBuilder(uri, identification).post(body).build();

    return http.newCall(request).execute();
  }

  public Response put(URI uri, RequestBody body) throws IOException {
    Request request = getRequestBuilder(uri, identification).put(body).build();

    return http.newCall(request).execute();
  }

  public Response delete(URI uri, RequestBody body) throws IOException {
    Request request = getRequestBuilder(uri, identification).delete(body).build();

    return http.newCall(request).execute();
  }

  /**
   * An identified Identification replaces the client credential with the token type passed through
   * Strings.capitalize, a space, then the access token. A null or unidentified one leaves the
   * client credential, which may itself be null.
   */
  Request.Builder getRequestBuilder(URI uri, Identification identification) throws MalformedURLException {
    String authorization = clientAuthentication;
    if(identification != null && identification.isIdentified()) {
      authorization = String.format(
          "%s %s",
          Strings.capitalize(identification.getTokenType()),
          identification.getAccessToken()
      );
    }

    return getRequestBuilder(uri, authorization);
  }

  Request.Builder getRequestBuilder(URI uri, String authorization) throws MalformedURLException {
    // For example, the User-Agent reads com.zenmebex.unc.charlotte.alumniperks-74f25c3ef0/4
    // followed by a space and the http.agent system property.
    Request.Builder builder = new Request.Builder()
        .header("Accept", "application/vnd.zenmebex-v3.4+json")
        .header("Client-Version", "gdandroid-74f25c3ef0")
        .header("User-Agent", String.format(Locale.US, "%s-%s/%d %s", "com.zenmebex.unc.charlotte.alumniperks",
            "74f25c3ef0", Integer.valueOf(4),
            System.getProperty("http.agent")));

    // A null authorization sends no Authorization header at all, not an empty one.
    if(authorization != null) {
      builder.header("Authorization", authorization);
    }

    // uri.toURL() fails for a relative URI or an unknown protocol, so a bad URI fails here before
    // any network call.
    return builder.url(uri.toURL());
  }
}
