/*
 * Lets the user create, edit or delete a personal schedule event for the active gathering. A
 * positive personal_event_id extra means an existing event: a loader reads that row and fills the
 * form. Otherwise the form starts empty and a new event is inserted on save. The date and time
 * fields open pickers; each picked value is kept as a Date in the field's tag and shown as
 * formatted text. Saving reads the tags back, merges each date with its time, and builds
 * ContentValues through PersonalEvent. Saves and deletes both write through PersonalEventProvider
 * with a dirty_at timestamp, a delete only sets removed_at, and an upload is then scheduled.
 */
package com.zenmebex.android.activities;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TimePicker;
import android.widget.Toast;

import com.zenmebex.android.R;
import com.zenmebex.android.data.mappings.GatheringDateFormatter;
import com.zenmebex.android.data.providers.PersonalEventProvider;
import com.zenmebex.android.util.CursorHelper;
import com.zenmebex.android.util.DateFormats;
import com.zenmebex.android.util.UploadManager;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

public class PersonalEventActivity extends FeatureActivity {

    EditText nameView;
    EditText startDateView;
    EditText startTimeView;
    EditText endDateView;
    EditText endTimeView;
    EditText descriptionView;
    /**
     * Filled when an existing row loads or when a new row is inserted; for a new event
     * PersonalEvent therefore receives null, and the insert path adds the generated value
     * afterwards.
     */
    String uuid;
    GatheringDateFormatter gatheringDateFormatter;

    /**
     * Zero or less means a new event and a positive value means a stored row; this choice drives
     * the delete menu item, the tracking strings, the loader and whether saving updates or
     * inserts.
     */
    long personalEventId;
    long entityId;

    /**
     * Ids passed to showDialog and matched in onCreateDialog; each must be distinct.
     */
    static final int START_DATE_DIALOG_ID = 10;
    static final int START_TIME_DIALOG_ID = 11;
    static final int END_DATE_DIALOG_ID = 12;
    static final int END_TIME_DIALOG_ID = 13;

    public PersonalEventActivity() {
        super("schedule", true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.personal_event_add_view);
        gatheringDateFormatter = new GatheringDateFormatter(getActiveGathering());
        personalEventId = getIntent().getLongExtra("personal_event_id", 0L);

        nameView = (EditText)findViewById(R.id.personal_event_name);
        startDateView = (EditText)findViewById(R.id.personal_event_start_date);
        startTimeView = (EditText)findViewById(R.id.personal_event_start_time);
        endDateView = (EditText)findViewById(R.id.personal_event_end_date);
        endTimeView = (EditText)findViewById(R.id.personal_event_end_time);
        descriptionView = (EditText)findViewById(R.id.personal_event_description);

        View.OnClickListener dateTimeViewListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onDateTimeFieldClicked(view);
            }
        };

        startDateView.setOnClickListener(dateTimeViewListener);
        endDateView.setOnClickListener(dateTimeViewListener);
        startTimeView.setOnClickListener(dateTimeViewListener);
        endTimeView.setOnClickListener(dateTimeViewListener);

        // Only an existing event is loaded; the intent extras are handed to the loader, though its
        // query reads personalEventId from the field.
        if (personalEventId > 0) {
            getSupportLoaderManager().initLoader(generateLoaderId(),
                    getIntent().getExtras(), new PersonalEventLoader(this));
        }
    }

    @Override
    String getTrackingScreen() {
        // For example, an id of 42 gives personal_events/edit and an id of 0 gives
        // personal_events/new.
        return String.format("personal_events/%s", personalEventId > 0 ? "edit" : "new");
    }

    @Override
    String getTrackingTitle() {
        return String.format("Personal Events - %s", personalEventId > 0 ? "Edit" : "New");
    }

    @Override
    String getTrackingPath() {
        // The gathering id fills the second %d, and the last segment follows the same edit/new
        // rule as the screen name.
        return String.format("/apps/%d/gatherings/%d/personal_events/%s",
                783, getActiveGathering().getId(), personalEventId > 0 ? "edit" : "new");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.personal_event, menu);

        // Delete is hidden for a new event because no stored row exists to mark as removed.
        MenuItem messageItem = menu.findItem(R.id.menu_action_delete);
        boolean deletable = personalEventId > 0;
        messageItem.setVisible(deletable);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.menu_action_delete:
                // For a new event, delete just closes the screen without writing anything.
                if (personalEventId > 0) {
                    updateOrCreatePersonalEvent(true);
                }
                finish();
                break;
            case R.id.menu_action_save:
                // Start date and start time are required for a saved event; the end fields may
                // stay empty.
                if (startDateView.getTag() != null && startTimeView.getTag() != null) {
                    updateOrCreatePersonalEvent(false);
                    finish();
                } else {
                    Toast.makeText(this, "Start Date and Time are required", Toast.LENGTH_LONG).show();
                }
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Shared click handler for the four picker fields; it matches view ids to pick the dialog, and
     * any other view is ignored.
     */
    public void onDateTimeFieldClicked(View view) {
        if (view.getId() == startDateView.getId()) {
            showDialog(START_DATE_DIALOG_ID);
        } else if (view.getId() == startTimeView.getId()) {
            showDialog(START_TIME_DIALOG_ID);
        } else if (view.getId() == endDateView.getId()) {
            showDialog(END_DATE_DIALOG_ID);
        } else if (view.getId() == endTimeView.getId()) {
            showDialog(END_TIME_DIALOG_ID);
        }
    }

    /**
     * Defaults every picker to the current date and time in the gathering's time zone, unless the
     * field's tag already holds a Date, in which case that value is used. An unknown id returns
     * null. Managed dialogs are cached by id, so this builds each dialog only the first time that
     * id is shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(getActiveGathering().getTimeZone());
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);

        if (id == START_DATE_DIALOG_ID) {
            // Only the date parts come from the tag; the hour and minute read earlier are ignored
            // by a date picker.
            if (startDateView.getTag() != null) {
                calendar.setTime((Date) startDateView.getTag());
                year = calendar.get(Calendar.YEAR);
                month = calendar.get(Calendar.MONTH);
                day = calendar.get(Calendar.DAY_OF_MONTH);
            }
            dialog = new DatePickerDialog(this, startDateListener, year, month, day);
        } else if (id == START_TIME_DIALOG_ID) {
            if (startTimeView.getTag() != null) {
                calendar.setTime((Date) startTimeView.getTag());
                hour = calendar.get(Calendar.HOUR_OF_DAY);
                minute = calendar.get(Calendar.MINUTE);
            }
            dialog = new TimePickerDialog(this, startTimeListener, hour, minute, false);
        } else if (id == END_DATE_DIALOG_ID) {
            if (endDateView.getTag() != null) {
                calendar.setTime((Date) endDateView.getTag());
                year = calendar.get(Calendar.YEAR);
                month = calendar.get(Calendar.MONTH);
                day = calendar.get(Calendar.DAY_OF_MONTH);
            }
            dialog = new DatePickerDialog(this, endDateListener, year, month, day);
        } else if (id == END_TIME_DIALOG_ID) {
            if (endTimeView.getTag() != null) {
                calendar.setTime((Date) endTimeView.getTag());
                hour = calendar.get(Calendar.HOUR_OF_DAY);
                minute = calendar.get(Calendar.MINUTE);
            }
            dialog = new TimePickerDialog(this, endTimeListener, hour, minute, false);
        }

        return dialog;
    }

    /**
     * Stores midnight of the picked day in the gathering's time zone; the five-field set leaves
     * seconds and milliseconds from the current instant, and the month stays zero-based as the
     * picker supplies it.
     */
    @SuppressLint("DefaultLocale")
    DatePickerDialog.OnDateSetListener startDateListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker datePicker, int year, int month, int day) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeZone(getActiveGathering().getTimeZone());
            calendar.set(year, month, day, 0, 0);
            Date date = calendar.getTime();
            setDate(startDateView, date);
        }
    };

    @SuppressLint("DefaultLocale")
    TimePickerDialog.OnTimeSetListener startTimeListener = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker timePicker, int hour, int minute) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeZone(getActiveGathering().getTimeZone());
            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH);
            int day = calendar.get(Calendar.DAY_OF_MONTH);

            calendar.set(year, month, day, hour, minute);

            Date date = calendar.getTime();

            setTime(startTimeView, date);
        }
    };

    @SuppressLint("DefaultLocale")
    DatePickerDialog.OnDateSetListener endDateListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker datePicker, int year, int month, int day) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeZone(getActiveGathering().getTimeZone());
            calendar.set(year, month, day, 0, 0);
            Date date = calendar.getTime();
            setDate(endDateView, date);
        }
    };

    @SuppressLint("DefaultLocale")
    TimePickerDialog.OnTimeSetListener endTimeListener = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker timePicker, int hour, int minute) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeZone(getActiveGathering().getTimeZone());
            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH);
            int day = calendar.get(Calendar.DAY_OF_MONTH);

            calendar.set(year, month, day, hour, minute);

            Date date = calendar.getTime();

            setTime(endTimeView, date);
        }
    };

    /**
     * The tag holds the Date used by onCreateDialog and by saving, while the text is for display
     * only; a null date leaves both unchanged.
     */
    void setDate(EditText dateField, Date date) {
        if (date != null) {
            dateField.setTag(date);
            dateField.setText(gatheringDateFormatter.format(date, "yyyy, MMM d"));
        }
    }

    /**
     * Same as setDate, but the text shows only the time, using the h:mm a pattern.
     */
    void setTime(EditText timeField, Date date) {
        if (date != null) {
            timeField.setTag(date);
            timeField.setText(gatheringDateFormatter.format(date, "h:mm a"));
        }
    }

    /**
     * Produces one start Date and, when both end fields were picked, one end Date; otherwise the
     * end is passed as null and ends_at is omitted. The hours and minutes are written into the
     * Date objects held by the date tags, so the tags change in place.
     */
    ContentValues getContentValues() {
        Date startDate = (Date)startDateView.getTag();
        Date endDate = (Date)endDateView.getTag();
        Date startTime = (Date)startTimeView.getTag();
        Date endTime = (Date)endTimeView.getTag();

        // Combine the picked dates with the picked times
        if (startDate != null && startTime != null) {
            combineDateAndTime(startDate, startTime);
        }
        if (endDate != null && endTime != null) {
            combineDateAndTime(endDate, endTime);
        } else {
            endDate = null;
        }

        return new PersonalEvent(uuid,
                nameView.getText().toString(),
                startDate,
                endDate,
                descriptionView.getText().toString()).toContentValues();
    }

    private void combineDateAndTime(Date date, Date time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(getActiveGathering().getTimeZone());
        calendar.setTime(time);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        date.setTime(calendar.getTimeInMillis());
    }

    /**
     * dirty_at and removed_at get the same timestamp in server format; a save stores removed_at as
     * null, so saving always leaves the row unmarked as removed.
     */
    private void updateOrCreatePersonalEvent(boolean removePersonalEvent) {
        String currentTime = DateFormats.getServerFormat().format(new Date());
        ContentValues personalEvent = getContentValues();
        personalEvent.put("dirty_at", currentTime);
        if (removePersonalEvent) {
            personalEvent.put("removed_at", currentTime);
        } else {
            personalEvent.putNull("removed_at");
        }
        // An existing row is updated through its id column. A new row gets a fresh upper-case
        // random UUID and is inserted, and the id parsed from the returned Uri is kept in
        // personalEventId.
        if (personalEventId > 0) {
            ContentResolver contentResolver = getContentResolver();
            contentResolver.update(PersonalEventProvider.getContentUri(getActiveGathering().getId()), personalEvent, "id = ?", new String[] {String.valueOf(personalEventId)});
        } else {
            uuid = String.valueOf(UUID.randomUUID()).toUpperCase();
            personalEvent.put("uuid", uuid);
            Uri providerResult = getContentResolver().insert(PersonalEventProvider.getContentUri(getActiveGathering().getId()), personalEvent);
            personalEventId = ContentUris.parseId(providerResult);
        }
        // Reached after both updates and inserts, including deletes.
        UploadManager.scheduleUpload(this);
    }

    /**
     * Turns one event into provider columns. It is an inner class because it uses the activity's
     * formatter and resources.
     */
    class PersonalEvent {
        private final String uuid;
        private final String name;
        private final Date startsAt;
        private Date endsAt;
        private String description;

        public PersonalEvent(String uuid, String name, Date startsAt, Date endsAt, String description) {
            this.uuid = uuid;
            this.name = name;
            this.startsAt = startsAt;
            this.endsAt = endsAt;
            this.description = description;
        }

        ContentValues toContentValues() {
            ContentValues values = new ContentValues();
            values.put("uuid", uuid);
            values.put("name", name);
            values.put("description", description);

            // starts_at and ends_at use the server format, while time, day and the sort_ keys are
            // formatted by the gathering formatter; the sort keys use a year-first, zero-padded
            // 24-hour pattern, so comparing them as strings orders events by time.
            if(startsAt != null) {
                values.put("starts_at" , DateFormats.getServerFormat().format(startsAt));
                values.put("time", buildTime(gatheringDateFormatter));
                values.put("day", gatheringDateFormatter.format(startsAt, getResources().getString(R.string.weekday_month_day)));
                values.put("sort_starts_at", gatheringDateFormatter.format(startsAt, "yyyy-MM-dd-HH:mm"));
            }
            // Without an end, neither ends_at nor sort_ends_at is put into the values.
            if(endsAt != null) {
                values.put("ends_at" , DateFormats.getServerFormat().format(endsAt));
                values.put("sort_ends_at", gatheringDateFormatter.format(endsAt, "yyyy-MM-dd-HH:mm"));
            }

            return values;
        }

        /**
         * Returns the start time alone, or the start and end times joined by " - " when an end
         * exists, both formatted with the hour_minute resource pattern; the parameter has the same
         * name as the activity's formatter field and hides it.
         */
        String buildTime(GatheringDateFormatter gatheringDateFormatter) {
            StringBuilder dateString = new StringBuilder();
            dateString.append(gatheringDateFormatter.format(startsAt, getResources().getString(R.string.hour_minute)));
            if(endsAt != null) {
                dateString.append(" - ");
                dateString.append(gatheringDateFormatter.format(endsAt, getResources().getString(R.string.hour_minute)));
            }
            return dateString.toString();
        }

    }

    /**
     * Queries the single row matching personalEventId and copies its columns into the form.
     */
    private class PersonalEventLoader implements LoaderManager.LoaderCallbacks<Cursor> {

        Context context;

        public PersonalEventLoader(Context context) {
            this.context = context;
        }
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            final String[] FROM = {
                    "_id",
                    "uuid",
                    "name",
                    "description",
                    "starts_at",
                    "ends_at",
            };

            return new CursorLoader(context,
                    PersonalEventProvider.getContentUri(getActiveGathering().getId()),
                    FROM,
                    "id = ?",
                    new String[] {String.valueOf(personalEventId)},
                    null);
        }

        @Override
        public void onLoadFinished(
                Loader<android.database.Cursor> loader, android.database.Cursor cursor) {

            // Only the first row is read; if nothing matches, the form stays empty.
            if (cursor.moveToNext()) {
                CursorHelper c = new CursorHelper(cursor);
                uuid = c.getString("uuid");
                entityId = c.getLong("_id");
                nameView.setText(c.getString("name"));
                descriptionView.setText(c.getString("description"));
                try {
                    // Each stored timestamp fills both a date field and a time field; a
                    // ParseException leaves the remaining fields unfilled.
                    setDate(startDateView, c.getDate("starts_at"));
                    setTime(startTimeView, c.getDate("starts_at"));

                    setDate(endDateView, c.getDate("ends_at"));
                    setTime(endTimeView, c.getDate("ends_at"));
                } catch(ParseException e) {
                }
            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {}

    }


}
