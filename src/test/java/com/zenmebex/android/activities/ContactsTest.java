package com.zenmebex.android.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.zenmebex.android.AppTestCase;
import com.zenmebex.android.R;
import com.zenmebex.android.data.providers.ContactProvider;
import com.zenmebex.android.util.VCardManager;
import com.zenmebex.android.widget.WebImageView;
import com.larswerkman.holocolorpicker.ColorPicker;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static com.zenmebex.android.activities.Steps.openFromMenu;
import static com.zenmebex.android.activities.Steps.waitForText;
import static com.zenmebex.android.activities.Steps.waitGone;
import static com.zenmebex.android.activities.Steps.tapRow;
import static com.zenmebex.android.activities.Steps.texts;
import static com.zenmebex.android.activities.Steps.find;
import static com.zenmebex.android.activities.Steps.scan;
import static com.zenmebex.android.activities.Steps.count;
import static com.zenmebex.android.activities.Steps.value;
import static com.zenmebex.android.activities.Steps.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ContactsTest extends AppTestCase {
    static final String GRACE = "BEGIN:VCARD\r\nVERSION:3.0\r\nUID:6F1C2A9E-0000-4000-8000-0000000000AA\r\nN:Hopper;Grace;;;\r\n"
            + "FN:Grace Hopper\r\nORG:Navy Labs\r\nEMAIL:grace@example.com\r\nX-COLOR:#AA3300\r\nEND:VCARD\r\n";

    ContactListActivity openWallet() throws Exception {
        Activity home = openApp("single");
        login("ada@example.com", "lovelace1");
        ContactListActivity wallet = follow(openFromMenu(home, "contacts"));
        waitForText(wallet, "Carol Shaw");
        return wallet;
    }

    String servedContacts() throws Exception {
        return call("GET", server.getBaseUrl() + "/gatherings/1/contacts", app().getIdentification().getAccessToken(), null);
    }

    @Test
    public void walletShowsMyCardFromMyProfileFirst() throws Exception {
        ContactListActivity wallet = openWallet();
        waitForText(wallet, "Ada Lovelace");
        List<String> shown = texts(wallet.getWindow().getDecorView());
        assertTrue(shown.indexOf("Ada Lovelace") < shown.indexOf("Carol Shaw"));
        assertEquals(1, count(ContactProvider.getContentUri(1), "user_contact = 1 AND person_id = 101 AND person_kind = 'attendee'"));
    }

    @Test
    public void myCardShowsAQrCodeOfItsVCard() throws Exception {
        ContactListActivity wallet = openWallet();
        waitForText(wallet, "Ada Lovelace");
        tapRow(wallet, firstRowId(wallet));
        final ContactActivity card = follow(nextStarted(wallet));
        waitFor(() -> ((ImageView) card.findViewById(R.id.contact_qr_code)).getDrawable() instanceof BitmapDrawable);
        Bitmap qr = ((BitmapDrawable) ((ImageView) card.findViewById(R.id.contact_qr_code)).getDrawable()).getBitmap();
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        // The card's UID is random, so the code differs each run; it is read as the drawn code it
        // is, since the camera-image detector misses a small share of such codes.
        String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels))),
            Collections.singletonMap(DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText();
        ContentValues decoded = VCardManager.parse(text);
        assertEquals("Ada", decoded.getAsString("first_name"));
        assertEquals("Lovelace", decoded.getAsString("last_name"));
        assertEquals("Analytical Engines", decoded.getAsString("organization"));
    }

    static long firstRowId(Activity activity) {
        android.widget.ListView list = find(activity.getWindow().getDecorView(), android.widget.ListView.class);
        return list.getAdapter().getItemId(0);
    }

    @Test
    public void scannedCardOpensFilledInAndIsSavedAndUploaded() throws Exception {
        ContactListActivity wallet = openWallet();
        shadowOf(wallet).clickMenuItem(R.id.menu_action_add);
        ContactScanActivity scanner = follow(nextStarted(wallet));
        scan(scanner, GRACE);
        Intent toEdit = nextStarted(scanner);
        assertEquals("6F1C2A9E-0000-4000-8000-0000000000AA", toEdit.getStringExtra("contact_uuid"));
        ContactEditActivity edit = follow(toEdit);
        waitForText(edit, "Navy Labs");
        shadowOf(edit).clickMenuItem(R.id.menu_action_save);
        ContactListActivity back = follow(nextStarted(edit));
        waitForText(back, "Grace Hopper");
        runServices();
        assertTrue(servedContacts().contains("grace@example.com"));
    }

    @Test
    public void scannedCodeThatIsNotAVCardIsRefusedAndTheNextCardIsTaken() throws Exception {
        ContactListActivity wallet = openWallet();
        shadowOf(wallet).clickMenuItem(R.id.menu_action_add);
        ContactScanActivity scanner = follow(nextStarted(wallet));
        scan(scanner, "https://example.com/not-a-card");
        assertEquals("Sorry, this code is not a contact card", ShadowToast.getTextOfLatestToast());
        assertFalse(started(scanner, ContactEditActivity.class));
        assertEquals(2, count(ContactProvider.getContentUri(1), null));
        scan(scanner, GRACE);
        waitForText(follow(nextStarted(scanner)), "Navy Labs");
    }

    /** Whether the activity started one of the type (other starts, e.g. permission requests, aside). */
    static boolean started(Activity activity, Class<?> type) {
        Intent intent;
        while ((intent = shadowOf(activity).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName())) {
                return true;
            }
        }
        return false;
    }

    /** Every view of the type under the view, in layout order. */
    static <T extends View> List<T> findAll(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                findAll(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
        return found;
    }

    /** The picker's result: a gallery image handed back as a content Uri of the media store. */
    static void pickImage(Activity activity) {
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
    }

    ContactEditActivity editFromCard(Activity list, long rowId) throws Exception {
        tapRow(list, rowId);
        ContactActivity card = follow(nextStarted(list));
        waitForText(card, "Alan Turing");
        shadowOf(card).clickMenuItem(R.id.menu_action_edit);
        ContactEditActivity edit = follow(nextStarted(card));
        waitForText(edit, "Turing");
        return edit;
    }

    @Test
    public void cardMadeByHandWithPhotoLogoAndColourIsEditedAndDeleted() throws Exception {
        Robolectric.setupContentProvider(PhotosTest.PickedImages.class, "media");
        ContactListActivity wallet = openWallet();
        shadowOf(wallet).clickMenuItem(R.id.menu_action_add);
        ContactScanActivity scanner = follow(nextStarted(wallet));
        shadowOf(scanner).clickMenuItem(R.id.menu_action_compose);
        ContactEditActivity edit = follow(nextStarted(scanner));
        List<EditText> fields = findAll(edit.findViewById(R.id.contact_fields), EditText.class, new ArrayList<EditText>());
        fields.get(0).setText("Alan");
        fields.get(1).setText("Turing");
        fields.get(2).setText("Bletchley");
        List<WebImageView> images = findAll(edit.findViewById(R.id.image_fields), WebImageView.class, new ArrayList<WebImageView>());
        images.get(0).performClick();
        pickImage(edit);
        images.get(1).performClick();
        pickImage(edit);
        ((ColorPicker) edit.findViewById(R.id.color_picker)).setColor(Color.parseColor("#AA3300"));
        shadowOf(edit).clickMenuItem(R.id.menu_action_save);
        ContactListActivity list = follow(nextStarted(edit));
        waitForText(list, "Alan Turing");
        Uri contacts = ContactProvider.getContentUri(1);
        assertEquals("#AA3300", value(contacts, "color", "last_name = 'Turing'"));
        assertEquals(PhotosTest.IMAGE.getAbsolutePath(), value(contacts, "logo_image_url", "last_name = 'Turing'"));
        runServices();
        assertTrue(servedContacts().matches("(?s).*\"last_name\":\"Turing\".*\"avatar_image_url\":\"[^\"]*/uploads/.*"));
        assertEquals(0, count(contacts, "last_name = 'Turing' AND person_id IS NOT NULL"));

        long rowId = Long.parseLong(value(contacts, "_id", "last_name = 'Turing'"));
        edit = editFromCard(list, rowId);
        findAll(edit.findViewById(R.id.contact_fields), EditText.class, new ArrayList<EditText>()).get(2).setText("Bletchley Park");
        shadowOf(edit).clickMenuItem(R.id.menu_action_save);
        list = follow(nextStarted(edit));
        assertEquals("Bletchley Park", value(contacts, "organization", "last_name = 'Turing'"));

        edit = editFromCard(list, rowId);
        shadowOf(edit).clickMenuItem(R.id.menu_action_delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        list = follow(nextStarted(edit));
        waitGone(list, "Alan Turing");
        runServices();
        assertFalse(servedContacts().contains("Turing"));
    }

    @Test
    public void cardExportsToPhoneContactsOpensProfileAndShowsAvatar() throws Exception {
        Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_CONTACTS);
        ContactListActivity wallet = openWallet();
        waitForText(wallet, "Ada Lovelace");
        tapRow(wallet, firstRowId(wallet));
        ContactActivity card = follow(nextStarted(wallet));
        waitForText(card, "Analytical Engines");
        // Her own card, edited, saved and replaced by the server's copy, stays joined to her profile.
        shadowOf(card).clickMenuItem(R.id.menu_action_edit);
        ContactEditActivity edit = follow(nextStarted(card));
        findAll(edit.findViewById(R.id.contact_fields), EditText.class, new ArrayList<EditText>()).get(2).setText("Engines Ltd");
        shadowOf(edit).clickMenuItem(R.id.menu_action_save);
        wallet = follow(nextStarted(edit));
        runServices();
        assertTrue(servedContacts().contains("Engines Ltd"));
        assertEquals(server.getBaseUrl() + "/files/avatar.png", value(ContactProvider.getContentUri(1), "avatar_image_url", "user_contact = 1"));
        tapRow(wallet, firstRowId(wallet));
        card = follow(nextStarted(wallet));
        waitForText(card, "Engines Ltd");

        shadowOf(card).clickMenuItem(R.id.menu_action_export);
        assertEquals(card.getString(R.string.contact_exported), ShadowToast.getTextOfLatestToast());
        assertTrue(PhoneContacts.rows.toString().contains("Lovelace"));

        assertEquals(View.VISIBLE, card.findViewById(R.id.view_profile).getVisibility());
        card.findViewById(R.id.view_profile).performClick();
        Intent profile = nextStarted(card);
        assertEquals(AttendeeActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(101, profile.getLongExtra("attendee_id", 0));

        card.findViewById(R.id.contact_avatar).performClick();
        Intent image = nextStarted(card);
        assertEquals('A', image.getCharExtra(ContactImageActivity.SELECTED_IMAGE, '0'));
        final ContactImageActivity full = follow(image);
        waitFor(() -> ((WebImageView) full.findViewById(R.id.contact_image)).getDrawable() != null);
    }

    /** The phone's contacts, as the ContentResolver reaches them. */
    public static class PhoneContacts extends ContentProvider {
        static final List<ContentValues> rows = new ArrayList<ContentValues>();
        public boolean onCreate() { rows.clear(); return true; }
        public String getType(Uri uri) { return null; }
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
        public Uri insert(Uri uri, ContentValues values) { rows.add(values); return ContentUris.withAppendedId(uri, rows.size()); }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }
}
