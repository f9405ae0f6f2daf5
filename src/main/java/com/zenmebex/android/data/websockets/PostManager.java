package com.zenmebex.android.data.websockets;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.zenmebex.android.Activity;
import com.zenmebex.android.data.IMapping;
import com.zenmebex.android.data.ResourceDependency;
import com.zenmebex.android.data.configuration.Gathering;
import com.zenmebex.android.data.mappings.IJsonRecord;
import com.zenmebex.android.data.mappings.PostMapping;
import com.zenmebex.android.data.providers.PostProvider;
import com.google.gson.stream.JsonReader;
import com.pusher.client.channel.Channel;
import com.pusher.client.channel.SubscriptionEventListener;

import java.io.StringReader;

/**
 * Listens on the gathering's realtime channel and mirrors new and removed posts into the local
 * post table. Each event carries the post JSON, as served in the posts collection.
 */
public class PostManager {
    Context context;
    Gathering gathering;
    IMapping mapping;
    SubscriptionEventListener newPostListener;
    SubscriptionEventListener removePostListener;
    PusherClient pusherClient;
    Uri postContentUri;

    public PostManager(Activity activity, Gathering gathering) {
        context = activity;
        this.gathering = gathering;
        pusherClient = activity.getGDApplication().getPusherClient();
        pusherClient.connect();
    }

    /**
     * Call unbindChannelEvents before binding again, or the earlier listeners stay bound to the
     * channel.
     */
    public void bindChannelEvents() {
        postContentUri = PostProvider.getContentUri(gathering.getId());
        mapping = new PostMapping();

        newPostListener = new SubscriptionEventListener() {
            @Override
            public void onEvent(String channelName, String eventName, final String data) {
                JsonReader reader = new JsonReader(new StringReader(data));
                IJsonRecord resource = ResourceDependency.GSON.<IJsonRecord>fromJson(reader, mapping.getRecordClass());
                ContentValues contentValues = resource.toContentValues(context.getResources(), gathering);
                context.getContentResolver().insert(postContentUri, contentValues);
            }
        };
        removePostListener = new SubscriptionEventListener() {
            @Override
            public void onEvent(String channelName, String eventName, final String data) {
                JsonReader reader = new JsonReader(new StringReader(data));
                IJsonRecord resource = ResourceDependency.GSON.<IJsonRecord>fromJson(reader, mapping.getRecordClass());
                ContentValues contentValues = resource.toContentValues(context.getResources(), gathering);
                // Deletion needs only the primary key of the parsed record.
                long contentId = contentValues.getAsLong("_id");
                context.getContentResolver().delete(postContentUri, "_id = ?", new String[] {String.valueOf(contentId)});
            }
        };

        // The channel is null until the gathering channel has been set on the client; then no
        // events are bound.
        Channel channel = this.pusherClient.getGatheringChannel();
        if (channel != null) {
            channel.bind("new-post", this.newPostListener);
            channel.bind("remove-post", this.removePostListener);
        }
    }

    public void unbindChannelEvents() {
        Channel channel = this.pusherClient.getGatheringChannel();
        if (channel != null) {
            channel.unbind("new-post", this.newPostListener);
            channel.unbind("remove-post", this.removePostListener);
        }
    }
}
