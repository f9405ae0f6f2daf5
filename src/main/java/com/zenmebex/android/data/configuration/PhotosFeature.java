package com.zenmebex.android.data.configuration;

/**
 * Missing flags read as false, so uploading photos and commenting must be switched on in the
 * configuration.
 */
public class PhotosFeature extends BasicFeature {
    Boolean allow_creating;
    Boolean allow_commenting;

    public Boolean allowCreating() { return (allow_creating != null) ? allow_creating : false; }
    public Boolean allowCommenting() { return (allow_commenting != null) ? allow_commenting : false; }
}
