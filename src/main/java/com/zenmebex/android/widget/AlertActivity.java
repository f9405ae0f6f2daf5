package com.zenmebex.android.widget;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zenmebex.android.Activity;
import com.zenmebex.android.R;

/**
 * Shows a message with a single OK button; it returns no result.
 */
public class AlertActivity extends Activity {

    public static void show(Activity act, String message) {
        Intent intent = new Intent(act, AlertActivity.class);
        intent.putExtra("message", message);
        act.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Shares the confirmation layout; an alert has nothing to cancel, so that button is
        // hidden when the layout has one.
        setContentView(R.layout.confirmation_view);

        ((TextView) findViewById(R.id.message)).setText(getIntent().getStringExtra("message"));
        View cancelButton = findViewById(R.id.cancel_button);
        if (cancelButton != null) {
            cancelButton.setVisibility(View.GONE);
        }
    }

    public void onOkPressed(View v) {
        finish();
    }

    public void onCancelPressed(View v) {
        finish();
    }
}
