/*
 * Small text-entry screen. show starts it for a result with a prompt label and an OK button label.
 * It returns the typed text, or a cancellation, to the caller's result callback under the given
 * request code.
 */
package com.zenmebex.android.widget;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zenmebex.android.Activity;
import com.zenmebex.android.R;
import com.zenmebex.android.util.UI;

public class PromptActivity extends Activity {

    public static void show(Activity fromActivity, int requestCode, String label, String okLabel) {
        Intent intent = new Intent(fromActivity, PromptActivity.class);
        intent.putExtra("prompt", label);
        intent.putExtra("ok_label", okLabel);
        fromActivity.startActivityForResult(intent, requestCode);
    }

    private EditText valueField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.prompt_view);
        valueField = (EditText) findViewById(R.id.value);

        Intent intent = getIntent();
        ((TextView) findViewById(R.id.prompt)).setText(intent.getStringExtra("prompt"));
        // The OK button keeps its layout text unless the launching intent carries an ok_label
        // extra.
        if (intent.hasExtra("ok_label")) {
            ((Button) findViewById(R.id.ok_button)).setText(intent.getStringExtra("ok_label"));
        }
    }

    @Override
    protected void onResume() {
        UI.activateKeyboardOnEditText(valueField);
        super.onResume();
    }

    public void onOkPressed(View v) {
        Intent result = new Intent();
        Editable editable = valueField.getText();
        // An OK result always carries a value extra, and it is the empty string when the field has
        // no Editable.
        result.putExtra("value", editable != null ? editable.toString() : "");
        setResult(RESULT_OK, result);
        finish();
    }

    public void onCancelPressed(View v) {
        // Cancelling returns no data Intent, so callers must check the result code before reading
        // value.
        setResult(RESULT_CANCELED);
        finish();
    }
}
