package com.zenmebex.android.data.websockets;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.zenmebex.android.Activity;
import com.zenmebex.android.data.IMapping;
import com.zenmebex.android.data.ResourceDependency;
import com.zenmebex.android.data.configuration.Gathering;
import com.zenmebex.android.data.mappings.IJsonRecord;
import com.zenmebex.android.data.mappings.PhotoMapping;
import com.zenmebex.android.data.providers.PhotoProvider;
import com.google.gson.stream.JsonReader;
import com.pusher.client.channel.Channel;
import com.pusher.client.channel.SubscriptionEventListener;

import java.io.StringReader;

/**
 * Listens on the gathering's realtime channel and mirrors new and removed photos into the local
 * photo table. Each event carries the photo JSON, as served in the photos collection.
 */
public class PhotoManager {
    Context context;
    Gathering gathering;
    IMapping mapping;
    SubscriptionEventListener newPhotoListener;
    SubscriptionEventListener removePhotoListener;
    PusherClient pusherClient;
    Uri photoContentUri;

    public PhotoManager(Activity activity, Gathering gathering) {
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
        photoContentUri = PhotoProvider.getContentUri(gathering.getId());
        mapping = new PhotoMapping();

        newPhotoListener = new SubscriptionEventListener() {
            @Override
            public void onEvent(String channelName, String eventName, final String data) {
                JsonReader reader = new JsonReader(new StringReader(data));
                IJsonRecord resource = ResourceDependency.GSON.<IJsonRecord>fromJson(reader, mapping.getRecordClass());
                ContentValues contentValues = resource.toContentValues(context.getResources(), gathering);
                context.getContentResolver().insert(photoContentUri, contentValues);
            }
        };
        removePhotoListener = new SubscriptionEventListener() {
            @Override
            public void onEvent(String channelName, String eventName, final String data) {
                JsonReader reader = new JsonReader(new StringReader(data));
                IJsonRecord resource = ResourceDependency.GSON.<IJsonRecord>fromJson(reader, mapping.getRecordClass());
                ContentValues contentValues = resource.toContentValues(context.getResources(), gathering);
                // Deletion needs only the primary key of the parsed record.
                long contentId = contentValues.getAsLong("_id");
                context.getContentResolver().delete(photoContentUri, "_id = ?", new String[] {String.valueOf(contentId)});
            }
        };

        // The channel is null until the gathering channel has been set on the client; then no
        // events are bound.
        Channel channel = this.pusherClient.getGatheringChannel();
        if (channel != null) {
            channel.bind("new-photo", this.newPhotoListener);
            channel.bind("remove-photo", this.removePhotoListener);
        }
    }

    public void unbindChannelEvents() {
        Channel channel = this.pusherClient.getGatheringChannel();
        if (channel != null) {
            channel.unbind("new-photo", this.newPhotoListener);
            channel.unbind("remove-photo", this.removePhotoListener);
        }
    }
}
