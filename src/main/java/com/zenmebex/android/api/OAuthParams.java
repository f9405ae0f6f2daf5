/*
 * Gson serializes this body's only field, so it sends {"code": value}.
 */
package com.zenmebex.android.api;

class OAuthParams extends GsonRequestBody {
  String code;

  public OAuthParams(String code) {
    this.code = code;
  }
}
