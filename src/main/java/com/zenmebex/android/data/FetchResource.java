/*
 * Fetches a feature's remote data on background threads, with one AsyncTask inner class per kind
 * of data: photos, posts, comments and the social feed. Each task builds a ResourceDependency in
 * onPreExecute on the UI thread, from the activity's active gathering, a resource URI from its
 * configuration and a mapping for that kind. It then calls load with the activity's resources and
 * content resolver in doInBackground. Photos and posts use the feature's own resource URI, while
 * comments and social feed go under one entity's URI with their content URI scoped to gathering,
 * feature and entity. The tasks are non-static, so they are created from a FetchResource instance
 * and return nothing to the caller.
 */
package com.zenmebex.android.data;

import android.net.Uri;
import android.os.AsyncTask;

import com.zenmebex.android.Activity;
import com.zenmebex.android.data.mappings.CommentMapping;
import com.zenmebex.android.data.mappings.PhotoMapping;
import com.zenmebex.android.data.mappings.PostMapping;
import com.zenmebex.android.data.mappings.SocialFeedMapping;
import com.zenmebex.android.data.providers.CommentProvider;
import com.zenmebex.android.data.providers.SocialFeedProvider;

import java.net.URI;

public class FetchResource {

    /**
     * Shared by every inner task, which reads the active gathering through this activity when it
     * starts rather than when it is created.
     */
    Activity activity;
    String featureId;

    public FetchResource(Activity activity, String featureId) {
        this.activity = activity;
        this.featureId = featureId;
    }

    public class FetchPhotos extends AsyncTask<Void, Void, Void> {
        ResourceDependency resourceDependency;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // AsyncTask runs onPreExecute before doInBackground, so resourceDependency is always
            // built before load reads it.
            URI resourceURI = activity.getGDApplication().getActiveGathering().getConfiguration().getResourceUri(featureId);
            resourceDependency = new ResourceDependency(
                    activity.getGDApplication().getActiveGathering(),
                    featureId,
                    resourceURI,
                    new PhotoMapping()
            );
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Runs off the UI thread and returns null; whatever load produces is left to it and
            // the content resolver.
            resourceDependency.load(activity.getResources(), activity.getContentResolver());
            return null;
        }
    }

    public class FetchPosts extends AsyncTask<Void, Void, Void> {
        ResourceDependency resourceDependency;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            URI resourceURI = activity.getGDApplication().getActiveGathering().getConfiguration().getResourceUri(featureId);
            resourceDependency = new ResourceDependency(
                    activity.getGDApplication().getActiveGathering(),
                    featureId,
                    resourceURI,
                    new PostMapping()
            );
        }

        @Override
        protected Void doInBackground(Void... params) {
            resourceDependency.load(activity.getResources(), activity.getContentResolver());
            return null;
        }
    }

    public class FetchComments extends AsyncTask<Void, Void, Void> {
        ResourceDependency resourceDependency;
        /**
         * The entity whose comments are fetched; it selects both the remote URI and the local
         * content URI.
         */
        Long entityId;

        public FetchComments(Long entityId) {
            this.entityId = entityId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The configuration gives a java.net.URI, which is turned into an Android Uri to
            // append a path segment and then back again, because ResourceDependency takes a
            // java.net.URI: an entity URI ending ".../5" becomes ".../5/comments".
            Uri url = Uri.parse(activity.getGDApplication().getActiveGathering().getConfiguration().getResourceUri(featureId, entityId).toString());
            Uri resourceUri = url.buildUpon().appendEncodedPath(Uri.encode("comments")).build();
            URI resourceURI = URI.create(resourceUri.toString());
            IMapping commentMapping = new CommentMapping(CommentProvider.getContentUri(activity.getGDApplication().getActiveGathering().getId(), featureId, entityId));
            // The dependency is named "comments" rather than the feature id, so it is told apart
            // from the feature's own resource.
            resourceDependency = new ResourceDependency(
                    activity.getGDApplication().getActiveGathering(),
                    "comments",
                    resourceURI,
                    commentMapping
            );
        }

        @Override
        protected Void doInBackground(Void... params) {
            resourceDependency.load(activity.getResources(), activity.getContentResolver());
            return null;
        }
    }

    public class FetchSocialFeed extends AsyncTask<String, Void, Void> {
        ResourceDependency resourceDependency;
        Long entityId;

        public FetchSocialFeed(Long entityId) {
            this.entityId = entityId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Uri url = Uri.parse(activity.getGDApplication().getActiveGathering().getConfiguration().getResourceUri(featureId, entityId).toString());
            // Same path building as for comments, here with a "social_feed" segment after the
            // entity URI.
            Uri resourceUri = url.buildUpon().appendEncodedPath(Uri.encode("social_feed")).build();
            URI resourceURI = URI.create(resourceUri.toString());
            IMapping socialFeedMapping = new SocialFeedMapping(SocialFeedProvider.getContentUri(activity.getGDApplication().getActiveGathering().getId(), featureId, entityId));
            resourceDependency = new ResourceDependency(
                    activity.getGDApplication().getActiveGathering(),
                    "social_feed",
                    resourceURI,
                    socialFeedMapping
            );
        }

        @Override
        protected Void doInBackground(String... params) {
            resourceDependency.load(activity.getResources(), activity.getContentResolver());
            return null;
        }
    }
}
