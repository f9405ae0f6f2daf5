/*
 * Shows the messages feature's list screen; all its content comes from the messages_view layout,
 * with no logic of its own.
 */
package com.zenmebex.android.activities;

import android.os.Bundle;

import com.zenmebex.android.R;

public class MessageListActivity extends FeatureActivity {

    public MessageListActivity() {
        super("messages", true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.messages_view);
    }

}
