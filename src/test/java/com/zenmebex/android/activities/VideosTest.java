package com.zenmebex.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.widget.VideoView;

import com.zenmebex.android.AppTestCase;
import com.zenmebex.android.R;

import org.junit.Test;
import org.robolectric.Shadows;

import static org.junit.Assert.assertEquals;

public class VideosTest extends AppTestCase {

    @Test
    public void videoListOpensVideoThatPlaysItsStream() throws Exception {
        Activity home = openApp("single");
        VideoListActivity videos = follow(Steps.openFromMenu(home, "videos"));
        Steps.waitForText(videos, "Grace Hopper");
        Steps.tapRow(videos, "Keynote replay");
        Intent open = nextStarted(videos);
        assertEquals(951, open.getLongExtra("video_id", 0));

        VideoActivity video = follow(open);
        Steps.waitForText(video, "Keynote replay");
        Steps.waitForText(video, "Grace Hopper");
        assertEquals(server.getBaseUrl() + "/files/info.html",
                Shadows.shadowOf((VideoView) video.findViewById(R.id.video)).getVideoPath());
    }
}
