package ezvcard.android;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.OperationApplicationException;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.text.TextUtils;

import ezvcard.VCard;
import ezvcard.parameter.EmailType;
import ezvcard.parameter.TelephoneType;
import ezvcard.property.Email;
import ezvcard.property.Note;
import ezvcard.property.StructuredName;
import ezvcard.property.Telephone;
import ezvcard.property.Url;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the unserved ez-vcard-android library: inserts a vCard into the device's contacts
 * as one raw contact (no account) with data rows for the name, phone numbers, email addresses,
 * organization and title, notes and web sites the card holds, in one ContentResolver batch.
 */
public class ContactOperations {

    final Context context;

    public ContactOperations(Context context) {
        this.context = context;
    }

    public void insertContact(VCard vcard) throws RemoteException, OperationApplicationException {
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        operations.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                .build());

        StructuredName name = vcard.getStructuredName();
        if (name != null || vcard.getFormattedName() != null) {
            ContentProviderOperation.Builder row = newDataRow(CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
            if (vcard.getFormattedName() != null) {
                row.withValue(CommonDataKinds.StructuredName.DISPLAY_NAME, vcard.getFormattedName().getValue());
            }
            if (name != null) {
                row.withValue(CommonDataKinds.StructuredName.GIVEN_NAME, name.getGiven())
                        .withValue(CommonDataKinds.StructuredName.FAMILY_NAME, name.getFamily())
                        .withValue(CommonDataKinds.StructuredName.MIDDLE_NAME, join(name.getAdditionalNames()))
                        .withValue(CommonDataKinds.StructuredName.PREFIX, join(name.getPrefixes()))
                        .withValue(CommonDataKinds.StructuredName.SUFFIX, join(name.getSuffixes()));
            }
            operations.add(row.build());
        }

        for (Telephone telephone : vcard.getTelephoneNumbers()) {
            String number = telephone.getText() != null ? telephone.getText()
                    : telephone.getUri() != null ? telephone.getUri().getNumber() : null;
            if (number == null) {
                continue;
            }
            operations.add(newDataRow(CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                    .withValue(CommonDataKinds.Phone.NUMBER, number)
                    .withValue(CommonDataKinds.Phone.TYPE, phoneType(telephone.getTypes()))
                    .build());
        }

        for (Email email : vcard.getEmails()) {
            List<EmailType> types = email.getTypes();
            int type = types.contains(EmailType.HOME) ? CommonDataKinds.Email.TYPE_HOME
                    : types.contains(EmailType.WORK) ? CommonDataKinds.Email.TYPE_WORK
                    : CommonDataKinds.Email.TYPE_OTHER;
            operations.add(newDataRow(CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                    .withValue(CommonDataKinds.Email.ADDRESS, email.getValue())
                    .withValue(CommonDataKinds.Email.TYPE, type)
                    .build());
        }

        // The first organization (company, then department) and the first title share one row.
        List<String> organization = vcard.getOrganization() != null ? vcard.getOrganization().getValues() : new ArrayList<String>();
        String title = vcard.getTitles().isEmpty() ? null : vcard.getTitles().get(0).getValue();
        if (!organization.isEmpty() || title != null) {
            operations.add(newDataRow(CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
                    .withValue(CommonDataKinds.Organization.COMPANY, organization.size() > 0 ? organization.get(0) : null)
                    .withValue(CommonDataKinds.Organization.DEPARTMENT, organization.size() > 1 ? organization.get(1) : null)
                    .withValue(CommonDataKinds.Organization.TITLE, title)
                    .withValue(CommonDataKinds.Organization.TYPE, CommonDataKinds.Organization.TYPE_WORK)
                    .build());
        }

        for (Note note : vcard.getNotes()) {
            operations.add(newDataRow(CommonDataKinds.Note.CONTENT_ITEM_TYPE)
                    .withValue(CommonDataKinds.Note.NOTE, note.getValue())
                    .build());
        }

        for (Url url : vcard.getUrls()) {
            operations.add(newDataRow(CommonDataKinds.Website.CONTENT_ITEM_TYPE)
                    .withValue(CommonDataKinds.Website.URL, url.getValue())
                    .withValue(CommonDataKinds.Website.TYPE, CommonDataKinds.Website.TYPE_OTHER)
                    .build());
        }

        context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operations);
    }

    /** A data row of the given kind for the raw contact inserted first in the batch. */
    ContentProviderOperation.Builder newDataRow(String mimeType) {
        return ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, mimeType);
    }

    static int phoneType(List<TelephoneType> types) {
        boolean work = types.contains(TelephoneType.WORK);
        if (types.contains(TelephoneType.FAX)) {
            return work ? CommonDataKinds.Phone.TYPE_FAX_WORK : CommonDataKinds.Phone.TYPE_FAX_HOME;
        } else if (types.contains(TelephoneType.CELL)) {
            return work ? CommonDataKinds.Phone.TYPE_WORK_MOBILE : CommonDataKinds.Phone.TYPE_MOBILE;
        } else if (types.contains(TelephoneType.PAGER)) {
            return work ? CommonDataKinds.Phone.TYPE_WORK_PAGER : CommonDataKinds.Phone.TYPE_PAGER;
        } else if (types.contains(TelephoneType.CAR)) {
            return CommonDataKinds.Phone.TYPE_CAR;
        } else if (work) {
            return CommonDataKinds.Phone.TYPE_WORK;
        } else if (types.contains(TelephoneType.HOME)) {
            return CommonDataKinds.Phone.TYPE_HOME;
        }
        return CommonDataKinds.Phone.TYPE_OTHER;
    }

    static String join(List<String> parts) {
        return parts.isEmpty() ? null : TextUtils.join(" ", parts);
    }
}
