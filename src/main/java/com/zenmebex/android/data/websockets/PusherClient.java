/*
 * Pusher client subclass whose connection host, port and encryption come from Config, and which
 * tracks a single gathering channel at a time. setGatheringChannel unsubscribes from the previous
 * channel before subscribing to the new gathering's. getGatheringChannel returns the current
 * channel, or null when none is set, and CommentManager binds its events on it.
 */
package com.zenmebex.android.data.websockets;

import com.zenmebex.android.Config;
import com.zenmebex.android.data.configuration.Gathering;
import com.pusher.client.Pusher;
import com.pusher.client.PusherOptions;
import com.pusher.client.channel.Channel;

public class PusherClient extends Pusher {
    Channel gatheringChannel;

    public PusherClient() {
        super("YOUR_PUSHER_APP_KEY", new PusherOptions().setHost(Config.PUSHER_HOST).setWsPort(Config.PUSHER_PORT).setEncrypted(Config.PUSHER_ENCRYPTED));
    }

    public Channel getGatheringChannel() {
        return gatheringChannel;
    }

    /**
     * Passing null only clears the channel; otherwise the name is "gathering-" or "dev-gathering-"
     * followed by the id, chosen by Config.PRODUCTION.
     */
    public void setGatheringChannel(Gathering gathering) {
        if (gatheringChannel != null) {
            unsubscribe(gatheringChannel.getName());
            gatheringChannel = null;
        }
        if (gathering != null) {
            // Use production or dev channel depending on build
            if (Config.PRODUCTION)
                gatheringChannel = subscribe("gathering-" + gathering.getId());
            else
                gatheringChannel = subscribe("dev-gathering-" + gathering.getId());
        }
    }
}
