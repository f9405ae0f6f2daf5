/*
 * A screen that shows a message with OK and Cancel buttons, started for a result by show. The
 * caller's Bundle travels in the launch intent and comes back unchanged in the result extras on
 * OK. Cancel returns RESULT_CANCELED with no data. The caller tells answers apart by the resultId
 * it passed to show.
 */
package com.zenmebex.android.widget;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zenmebex.android.Activity;
import com.zenmebex.android.R;

public class ConfirmationActivity extends Activity {

    /**
     * resultId comes back as the request code in the caller's onActivityResult. data may be null.
     */
    public static void show(Activity act, int resultId, String message, String buttonLabel, Bundle data) {
        Intent intent = new Intent(act, ConfirmationActivity.class);
        intent.putExtra("message", message);
        intent.putExtra("ok_label", buttonLabel);
        intent.putExtra("data", data);

        act.startActivityForResult(intent, resultId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.confirmation_view);

        Intent i = getIntent();

        ((TextView) this.findViewById(R.id.message)).setText(i.getStringExtra("message"));
        // Without the extra, the button keeps the label from the layout.
        if (i.hasExtra("ok_label")) {
            ((Button) this.findViewById(R.id.ok_button)).setText(i.getStringExtra("ok_label"));
        }
    }

    public void onOkPressed(View v) {
        Intent result = new Intent();

        Bundle data = getIntent().getBundleExtra("data");
        // A missing bundle is replaced by an empty one, so callers always get extras on OK.
        result.putExtras(data == null ? new Bundle() : data);

        setResult(RESULT_OK, result);
        finish();
    }

    public void onCancelPressed(View v) {
        setResult(RESULT_CANCELED);
        finish();
    }
}
