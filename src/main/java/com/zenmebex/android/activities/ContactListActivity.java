/*
 * Shows the contacts screen and its menu, whose add action opens ContactScanActivity to scan a
 * contact code. On Android M and later it asks for the camera permission when created, before the
 * scanner is opened.
 */
package com.zenmebex.android.activities;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.zenmebex.android.R;
import com.zenmebex.android.util.PermissionManager;

public class ContactListActivity extends FeatureActivity {

    public ContactListActivity() {
        super("contacts", true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contacts_view);

        // Runtime permissions exist only from M on; 103 is the request code handed to
        // PermissionManager.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PermissionManager.requestCameraPermission(this, 103);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.contacts_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        // Only the add action is handled here; every other item goes to the superclass, whose
        // result is returned unchanged.
        switch (item.getItemId()) {
            case R.id.menu_action_add:
                Intent intent = new Intent(this, ContactScanActivity.class);
                startActivity(intent);
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

}
