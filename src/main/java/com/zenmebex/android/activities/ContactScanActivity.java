/*
 * Scans one barcode holding vCard text and merges it into the active gathering's local contacts
 * table, then opens ContactEditActivity for that contact. saveScannedContact parses the text into
 * ContentValues and looks up an existing row by uuid directly in the database. It either inserts a
 * new row or updates the existing one with only the fields not already set locally. Each write
 * stamps dirty_at and schedules an upload. The scanner view is paused and resumed along with the
 * activity.
 */
package com.zenmebex.android.activities;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.zenmebex.android.R;
import com.zenmebex.android.data.GatheringDatabaseOpenHelper;
import com.zenmebex.android.data.providers.ContactProvider;
import com.zenmebex.android.util.ApiCompatability;
import com.zenmebex.android.util.DateFormats;
import com.zenmebex.android.util.UploadManager;
import com.zenmebex.android.util.VCardManager;
import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;

import java.util.Date;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

public class ContactScanActivity extends FeatureActivity {

    /**
     * Assigned in onCreate; onPause and onResume depend on it being set.
     */
    private BarcodeView scanner;

    public ContactScanActivity() {
        super("contacts", true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contact_scan_view);

        scanner = (BarcodeView) findViewById(R.id.scanner);
        // decodeSingle delivers only the first decoded barcode, so saveScannedContact runs once
        // per scan session.
        scanner.decodeSingle(new BarcodeCallback() {

            @Override
            public void barcodeResult(BarcodeResult result) {
                // A code that is not a vCard with a name is refused, and the scanner waits for another.
                // The view stops decoding once this callback returns, so decoding restarts after it.
                if (!saveScannedContact(result.getText())) {
                    Toast.makeText(ContactScanActivity.this, "Sorry, this code is not a contact card", Toast.LENGTH_LONG).show();
                    final BarcodeCallback callback = this;
                    scanner.post(new Runnable() {
                        @Override
                        public void run() {
                            scanner.decodeSingle(callback);
                        }
                    });
                }
            }

            @Override
            public void possibleResultPoints(List<ResultPoint> resultPoints) {
                // Not applicable.
            }

        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the camera preview while the activity is not in the foreground; onResume restarts
        // it.
        scanner.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        scanner.resume();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.contact_scan_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        switch (item.getItemId()) {
            case R.id.menu_action_compose:
                // Opens the edit screen without a contact_uuid extra, for entering a contact by
                // hand.
                Intent intent = new Intent(this, ContactEditActivity.class);
                startActivity(intent);
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    private boolean saveScannedContact(String rawVCard) {
        // The parsed "uuid" is the key used to match an existing row and is passed on to the edit
        // screen.
        ContentValues contact = VCardManager.parse(rawVCard);
        if (contact == null) {
            return false;
        }
        String uuid = contact.getAsString("uuid");

        SQLiteDatabase db = GatheringDatabaseOpenHelper
                .getDatabase(this, getActiveGathering().getId());
        // Reads the stored row straight from the database so current values, including removed_at,
        // can be compared with the scanned ones.
        Cursor existing = db.rawQuery("SELECT * FROM contacts WHERE uuid = ?",
                new String[] { uuid });

        // Server-format timestamp written to dirty_at on any insert or update.
        String now = DateFormats.getServerFormat().format(new Date());
        if (existing.moveToFirst()) {
            // Read once before the merge; null means the stored contact is not currently deleted.
            String removedAt = existing.getString(existing.getColumnIndex("removed_at"));

            // Merge rule: a scanned key is dropped when the stored value of that column is a
            // non-null string and the contact is not deleted. Example: stored email "a", scanned
            // email "b", removed_at null gives email dropped and "a" kept. With removed_at set,
            // "b" is kept and overwrites "a". Columns that are not strings always take the scanned
            // value.
            for (String columnName : ContactProvider.Columns.ALL) {
                int colIndex = existing.getColumnIndex(columnName);
                if (colIndex > -1) {
                    int type = 0;
                    try {
                        // If getType throws, type stays 0, which is Cursor.FIELD_TYPE_NULL, so the
                        // column is treated as not a string and keeps the scanned value.
                        type = ApiCompatability.getType(existing, colIndex);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (type == Cursor.FIELD_TYPE_STRING) {
                        String value = existing.getString(existing.getColumnIndex(columnName));
                        if (value != null && contact.containsKey(columnName)) {
                            if (removedAt == null) {
                                // Preserve original locally-modified attributes if the original wasn't deleted.
                                contact.remove(columnName);
                            }
                        }
                    }
                }
            }

            // If every scanned key was dropped, there is no update and no upload, but the edit
            // screen still opens below.
            if (contact.size() > 0) {
                // Override any deletions if data changed.
                contact.putNull("removed_at");
                contact.put("dirty_at", now);
                getContentResolver().update(
                        ContactProvider.getContentUri(getActiveGathering().getId()),
                        contact, "uuid = ?", new String[]{uuid});
                UploadManager.scheduleUpload(this);
            }
        } else {
            // A new contact gets dirty_at set too, so the scheduled upload picks it up.
            contact.put("dirty_at", now);
            getContentResolver().insert(ContactProvider.getContentUri(getActiveGathering().getId()), contact);
            UploadManager.scheduleUpload(this);
        }
        // Closed after both branches, since each still reads from it inside the branch.
        existing.close();

        Intent intent = new Intent(this, ContactEditActivity.class);
        // CLEAR_TOP brings back an edit screen already in the task and drops the activities above
        // it. finish() then removes the scanner from the back stack.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("contact_uuid", uuid);
        startActivity(intent);
        
        finish();
        return true;
    }

}
