/*
 * Converts contact records between database cursor rows, vCard objects and text, and the Android
 * system contacts. fromCursor builds a VCard from eight named cursor columns; stringify and
 * exportToSystem both start from that card, one writing vCard 3.0 text and the other inserting the
 * card through ezvcard's Android ContactOperations. parse goes the other way, turning vCard text
 * into ContentValues keyed by the same eight column names. The "X-COLOR" extended property is how
 * the color column survives a round trip through text.
 */
package com.zenmebex.android.util;

import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;

import ezvcard.Ezvcard;
import ezvcard.VCard;
import ezvcard.VCardVersion;
import ezvcard.android.ContactOperations;
import ezvcard.property.Email;
import ezvcard.property.RawProperty;
import ezvcard.property.StructuredName;
import ezvcard.property.Telephone;
import ezvcard.property.Title;
import ezvcard.property.Uid;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class VCardManager {

    /**
     * Reads the current cursor row, so the cursor must already be positioned on a row. Name and
     * UID are always set, even when their columns are null; the optional properties are added only
     * when their column is non-null.
     */
    public static VCard fromCursor(Cursor cursor) {
        CursorHelper c = new CursorHelper(cursor);
        String uuid = c.getString("uuid");
        String firstName = c.getString("first_name");
        String lastName = c.getString("last_name");
        String organization = c.getString("organization");
        String jobTitle = c.getString("job_title");
        String phone = c.getString("phone");
        String email = c.getString("email");
        String color = c.getString("color");

        StructuredName n = new StructuredName();
        n.setGiven(firstName);
        n.setFamily(lastName);

        VCard vcard = new VCard();
        vcard.setUid(new Uid(uuid));
        vcard.setStructuredName(n);
        if (organization != null) {
            vcard.setOrganization(organization);
        }
        if (jobTitle != null) {
            vcard.addTitle(jobTitle);
        }
        if (phone != null) {
            vcard.addTelephoneNumber(phone);
        }
        if (email != null) {
            vcard.addEmail(email);
        }
        if (color != null) {
            // Written under the same "X-COLOR" name that parse reads back into the color column.
            vcard.addExtendedProperty("X-COLOR", color);
        }

        return vcard;
    }

    /**
     * Reads only the first card in the text; returns null when there is no card or it has no name
     * property.
     */
    public static ContentValues parse(String raw) {
        // The first-card rule is described above; a null from here means nothing should be stored.
        VCard v = Ezvcard.parse(raw).first();
        if (v == null || v.getStructuredName() == null) {
            return null;
        }
        ContentValues values = new ContentValues();
        String uuid;
        // A card without a UID gets a fresh random UUID. Either way the value is upper-cased, so a
        // card that was exported and re-imported maps back to one upper-case key.
        if (v.getUid() != null) {
            uuid = v.getUid().getValue().toUpperCase();
        } else {
            uuid = UUID.randomUUID().toString().toUpperCase();
        }
        String firstName = v.getStructuredName().getGiven();
        String lastName = v.getStructuredName().getFamily();
        List<String> organizations = new ArrayList<>();
        if (v.getOrganization() != null) {
            // An ORG property can hold several units; only the first is kept. For example, ORG:A;B
            // stores "A".
            organizations = v.getOrganization().getValues();
        }
        List<Title> jobTitles = v.getTitles();

        List<Telephone> phones = v.getTelephoneNumbers();
        List<Email> emails = v.getEmails();
        RawProperty color = v.getExtendedProperty("X-COLOR");

        // Each of the eight columns is always put, either with a value or with an explicit null,
        // so the result has all eight keys whatever the card held.
        values.put("uuid", uuid);
        if (firstName != null) {
            values.put("first_name", firstName);
        } else {
            values.putNull("first_name");
        }

        if (lastName != null) {
            values.put("last_name", lastName);
        } else {
            values.putNull("last_name");
        }

        if (organizations.size() > 0) {
            values.put("organization", organizations.get(0));
        } else {
            values.putNull("organization");
        }

        if (jobTitles.size() > 0) {
            values.put("job_title", jobTitles.get(0).getValue());
        } else {
            values.putNull("job_title");
        }

        if (phones.size() > 0) {
            // Like the title and email, only the first of several numbers is kept.
            values.put("phone", phones.get(0).getText());
        } else {
            values.putNull("phone");
        }

        if (emails.size() > 0) {
            values.put("email", emails.get(0).getValue());
        } else {
            values.putNull("email");
        }

        if (color != null) {
            values.put("color", color.getValue());
        } else {
            values.putNull("color");
        }

        return values;
    }

    public static String stringify(VCard vcard) {
        // Always writes vCard 3.0, whatever version the card was read from.
        return Ezvcard.write(vcard).version(VCardVersion.V3_0).go();
    }

    public static String stringify(Cursor cursor) {
        VCard vcard = fromCursor(cursor);
        return stringify(vcard);
    }

    /**
     * Returns true only when insertContact returns without throwing. The two checked failures are
     * logged with one frame of the current stack trace and give false; any other exception
     * propagates.
     */
    public static Boolean exportToSystem(Context context, Cursor cursor) {
        Boolean exportSuccess = false;
        VCard vcard = fromCursor(cursor);

        ContactOperations cOps = new ContactOperations(context);
        try {
            cOps.insertContact(vcard);
            exportSuccess = true;
        } catch (OperationApplicationException | RemoteException e) {
            Log.d("CONTACTS", Thread.currentThread().getStackTrace()[2].toString() + " - export failed");
        }

        return exportSuccess;
    }

}
