package com.zenmebex.android.data.websockets;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.zenmebex.android.Activity;
import com.zenmebex.android.data.IMapping;
import com.zenmebex.android.data.ResourceDependency;
import com.zenmebex.android.data.configuration.Gathering;
import com.zenmebex.android.data.mappings.IJsonRecord;
import com.google.gson.stream.JsonReader;
import com.pusher.client.channel.Channel;
import com.pusher.client.channel.SubscriptionEventListener;

import java.io.StringReader;

/**
 * Listens on the gathering's realtime channel and mirrors new and removed records of one kind
 * into their local table. Each event carries the record JSON, as served in its collection; the
 * events are named "new-" and "remove-" followed by the record name.
 */
public abstract class RecordManager {
    Context context;
    Gathering gathering;
    IMapping mapping;
    SubscriptionEventListener newRecordListener;
    SubscriptionEventListener removeRecordListener;
    PusherClient pusherClient;
    Uri contentUri;
    String newEvent;
    String removeEvent;

    protected RecordManager(Activity activity, Gathering gathering, String recordName) {
        context = activity;
        this.gathering = gathering;
        newEvent = "new-" + recordName;
        removeEvent = "remove-" + recordName;
        pusherClient = activity.getGDApplication().getPusherClient();
        pusherClient.connect();
    }

    protected abstract Uri getContentUri(long gatheringId);

    protected abstract IMapping createMapping();

    /**
     * Call unbindChannelEvents before binding again, or the earlier listeners stay bound to the
     * channel.
     */
    public void bindChannelEvents() {
        contentUri = getContentUri(gathering.getId());
        mapping = createMapping();

        newRecordListener = new SubscriptionEventListener() {
            @Override
            public void onEvent(String channelName, String eventName, final String data) {
                context.getContentResolver().insert(contentUri, toContentValues(data));
            }
        };
        removeRecordListener = new SubscriptionEventListener() {
            @Override
            public void onEvent(String channelName, String eventName, final String data) {
                // Deletion needs only the primary key of the parsed record.
                long contentId = toContentValues(data).getAsLong("_id");
                context.getContentResolver().delete(contentUri, "_id = ?", new String[] {String.valueOf(contentId)});
            }
        };

        // The channel is null until the gathering channel has been set on the client; then no
        // events are bound.
        Channel channel = this.pusherClient.getGatheringChannel();
        if (channel != null) {
            channel.bind(newEvent, this.newRecordListener);
            channel.bind(removeEvent, this.removeRecordListener);
        }
    }

    public void unbindChannelEvents() {
        Channel channel = this.pusherClient.getGatheringChannel();
        if (channel != null) {
            channel.unbind(newEvent, this.newRecordListener);
            channel.unbind(removeEvent, this.removeRecordListener);
        }
    }

    ContentValues toContentValues(String data) {
        JsonReader reader = new JsonReader(new StringReader(data));
        IJsonRecord resource = ResourceDependency.GSON.<IJsonRecord>fromJson(reader, mapping.getRecordClass());
        return resource.toContentValues(context.getResources(), gathering);
    }
}
