/*
 * Wraps a screen in a sliding menu that has a primary navigation side and a secondary notes panel,
 * all styled from the active gathering's design colors. onCreate picks a light or dark theme from
 * the design's "bg" color, builds the feature button and menu managers, and wires the menu open
 * and close listeners. Every setContentView call and each onResume then reapply the design colors
 * to the action bar and the menu views. Subclasses supply the note that the secondary panel opens.
 * Sharing builds an HTML digest of all non-removed notes on a background task and hands it to a
 * send chooser.
 */
package com.zenmebex.android.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenmebex.android.R;
import com.zenmebex.android.data.configuration.AppConfiguration;
import com.zenmebex.android.data.configuration.AppConfigurationLoader;
import com.zenmebex.android.data.configuration.ColorMap;
import com.zenmebex.android.data.providers.NoteProvider;
import com.zenmebex.android.fragments.NoteFragment;
import com.zenmebex.android.fragments.NoteListFragment;
import com.zenmebex.android.services.SynchronizationProgressMonitor;
import com.zenmebex.android.util.ApiCompatability;
import com.zenmebex.android.util.CursorHelper;
import com.zenmebex.android.util.UI;
import com.zenmebex.android.widget.FeatureButtonManager;
import com.zenmebex.android.widget.SlidingFragmentActivity;
import com.zenmebex.android.widget.SlidingMenuManager;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

public abstract class SlidingMenuActivity extends SlidingFragmentActivity implements NoteListFragment.OnNoteSelectedListener {
    ActionBar actionBar;
    SynchronizationProgressMonitor serviceMonitor;
    FeatureButtonManager featureButtonManager;
    SlidingMenuManager slidingMenuManager;
    SlidingMenu slidingMenu;
    /**
     * Holds the view most recently passed to either setContentView overload, and is exposed
     * through getAboveContentView.
     */
    View aboveContentView;
    /**
     * The notes panel header title. It is assigned in applyDesignCustomizations, so
     * backToNotesList relies on that method having run first.
     */
    TextView noteTitleView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Android requires window features to be requested before any content view is set, so this
        // call comes before everything that touches the layout.
        supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        //adjust the theme to suitable colors (dark or light) based on the configuration
        int bgColor = getGatheringDesign().getColors().getColor("bg");
        boolean isLightColor = UI.isLightColor(bgColor);

        // UI.isLightColor chooses between the two styles. The theme is set here, before any
        // content view is inflated.
        setTheme(isLightColor ? R.style.LightTheme : R.style.DarkTheme);

        serviceMonitor = new SynchronizationProgressMonitor(this);

        actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }
        // mutate() gives this drawable its own state, so the white color filter does not tint
        // other users of the same menu icon resource.
        Drawable menuIcon = ApiCompatability.getDrawable(this, R.drawable.menu_icon_menu, null).mutate();
        menuIcon.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
        actionBar.setHomeAsUpIndicator(menuIcon);

        // The menu manager takes the feature button manager, so the buttons must be built first.
        // Both managers work on the active gathering.
        featureButtonManager = new FeatureButtonManager(this, getActiveGathering(), getSupportLoaderManager(), getLayoutInflater());
        slidingMenuManager = new SlidingMenuManager(this, featureButtonManager, getActiveGathering());
        slidingMenu = getSlidingMenu();
        slidingMenu.setOnCloseListener(new SlidingMenu.OnCloseListener() {
            @Override
            public void onClose() {
                // hide the soft keyboard when the menu closes
                if(getCurrentFocus() != null) {
                    InputMethodManager imm = (InputMethodManager) SlidingMenuActivity.this.getSystemService(SlidingMenuActivity.this.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                }
            }
        });
        slidingMenu.setOnOpenListener(new SlidingMenu.OnOpenListener() {
            @Override
            public void onOpen() {
                // Swiping the primary menu open goes through the same show() call as the home
                // button in onOptionsItemSelected.
                slidingMenuManager.show();
            }
        });

        slidingMenu.setSecondaryOnOpenListner(new SlidingMenu.OnOpenListener() {
            @Override
            public void onOpen() {
                // Each time the secondary panel opens, the subclass's current note is loaded.
                // openNote shows a toast instead when either value is null.
                openNote(getNotePath(), getNoteTitle());
            }
        });
    }

    @Override
    protected void applyDesignCustomizations() {
        super.applyDesignCustomizations();
        ColorMap colors = getCurrentDesign().getColors();
        actionBar.setBackgroundDrawable(colors.getDrawable("toolbar"));
        actionBar.setStackedBackgroundDrawable(colors.getDrawable("button_bg"));
        slidingMenu.findViewById(R.id.scroll_view).setBackgroundColor(colors.getColor("menu_bg"));
        slidingMenu.findViewById(R.id.notes_header).setBackgroundColor(colors.getColor("toolbar"));
        noteTitleView = ((TextView)slidingMenu.findViewById(R.id.notes_header_title));
        noteTitleView.setText(getString(R.string.label_all_notes));
        noteTitleView.setPadding(UI.px(this, 5), noteTitleView.getPaddingTop(),0,0); //move title next to back button
        noteTitleView.setTextColor(getResources().getColor(R.color.white));
        slidingMenu.findViewById(R.id.notes_fragment_container).setBackgroundColor(colors.getColor("bg"));


        LinearLayout menuHeader = (LinearLayout)slidingMenu.findViewById(R.id.menu_header);
        LinearLayout syncButton = (LinearLayout)slidingMenu.findViewById(R.id.synchronize_button);

        TextView loggedInLabel = (TextView)menuHeader.findViewById(R.id.identification_label);
        TextView syncLabel = (TextView)syncButton.findViewById(R.id.label);


        // Maps the sync button's label id to the MENU text color role, which UI.setTextColors
        // applies to that label.
        Map<Integer, ColorMap.TextColor> textColors = new HashMap<>();
        textColors.put(R.id.label, ColorMap.TextColor.MENU);

        UI.setTextColors(colors, syncLabel, textColors);
        loggedInLabel.setTextColor(getResources().getColor(R.color.white));
        menuHeader.setBackgroundColor(colors.getColor("toolbar"));
        syncButton.setBackgroundColor(colors.getColor("menu_bg"));
    }

    /**
     * Path of the note that the secondary panel opens. A null value makes openNote show the
     * failure toast.
     */
    public abstract String getNotePath();

    public abstract String getNoteTitle();

    public View getAboveContentView() {
        return aboveContentView;
    }

    /**
     * Both overloads record the view and restyle immediately, so the action bar and menu match the
     * design as soon as content exists.
     */
    @Override
    public void setContentView(View v) {
        super.setContentView(v);
        aboveContentView = v;
        applyDesignCustomizations();
    }

    @Override
    public void setContentView(View v, ViewGroup.LayoutParams params) {
        super.setContentView(v, params);
        aboveContentView = v;
        applyDesignCustomizations();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The progress spinner starts hidden, and syncGathering turns it on.
        setSupportProgressBarIndeterminateVisibility(false);
        // Binding in onStart pairs with unbinding in onStop, so the monitor is attached only
        // between those two callbacks.
        serviceMonitor.bindToService();
    }

    @Override
    protected void onResume() {
        // Closes the primary menu each time the activity resumes, then reapplies the design
        // colors.
        slidingMenuManager.hide(false);
        applyDesignCustomizations();
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        serviceMonitor.unbindFromService();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home and the notes action are consumed here. Any other item goes to the superclass, and
        // its result is returned.
        boolean handled = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                slidingMenuManager.show();
                break;
            case R.id.menu_action_notes:
                slidingMenu.showSecondaryMenu();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    public void onSynchronize(View view) {
        syncGathering();
        slidingMenuManager.hide(true);
    }

    public void syncGathering() {
        // The spinner stays visible until the configuration reload reports back through onLoad.
        setSupportProgressBarIndeterminateVisibility(true);
        getGDApplication().reloadConfiguration(this, new AppConfigurationLoader.Callback() {
            @Override
            public void onLoad(AppConfiguration appConfiguration) {
                setSupportProgressBarIndeterminateVisibility(false);
            }
        });
    }

    public void onLogin(View view) {
        startActivity(new Intent(this, VisitorIdentificationActivity.class));
    }

    /**
     * Clears the identification, opens MainActivity and finishes this activity, so back does not
     * return here.
     */
    public void onLogout(View view) {
        getGDApplication().resignIdentification();
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    public void backToNotesList(View view){
        // Acts only when some view has focus, because dismissing the keyboard needs that view's
        // window token. With nothing focused, the panel stays on the note.
        if(getCurrentFocus() != null) {
            noteTitleView.setText(getString(R.string.label_all_notes));
            noteTitleView.setPadding(UI.px(this, 5), noteTitleView.getPaddingTop(), 0, 0);
            findViewById(R.id.back_button).setVisibility(View.GONE);
            findViewById(R.id.notes_export).setVisibility(View.VISIBLE);

            InputMethodManager imm = (InputMethodManager) SlidingMenuActivity.this.getSystemService(SlidingMenuActivity.this.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
            // Popping with a null name and POP_BACK_STACK_INCLUSIVE removes every entry added by
            // openNote, which restores whatever the container held before.
            getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    public void shareNotes(View view) {
        new CollectNotes(this).execute();
    }

    @Override
    public void openNote(String path, final String title) {
        // Both values come from the subclass getters through the secondary open listener, so a
        // null from either one ends here.
        if(path == null || title == null){
            Toast.makeText(this, R.string.label_note_open_fail, Toast.LENGTH_SHORT).show();
            return;
        }

        NoteFragment noteFragment = new NoteFragment();
        Bundle args = new Bundle();
        // The note fragment receives its path and title through these two argument keys.
        args.putString("note_path", path);
        args.putString("note_title", title);

        noteFragment.setArguments(args);

        // replace combined with addToBackStack is what lets backToNotesList pop back to the
        // container's earlier content.
        getSupportFragmentManager()
        .beginTransaction()
        .replace(R.id.notes_fragment_container, noteFragment)
        .addToBackStack(null)
        .commit();
    }

    /**
     * Runs the note query off the main thread, showing a progress dialog before it and launching
     * the share chooser after it.
     */
    private class CollectNotes extends AsyncTask<Void, Void, String> {
        ProgressDialog progressDialog;
        final SlidingMenuActivity activity;

        public CollectNotes(SlidingMenuActivity activity) { this.activity = activity; }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(activity);
            progressDialog.setMessage("Collecting Notes");
            progressDialog.show();
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... voids) {
            List<String[]> featureNotes = new ArrayList<>();
            List<String> featureIds = new ArrayList<>();
            String collectedNotes = "";
            String newLine = "<br/>";

            // Selects the active gathering's notes that have no removed_at value, sorted by
            // feature_id so that rows for one feature are adjacent.
            Cursor cursor = getContentResolver().query(NoteProvider.getContentUri(getActiveGathering().getId()),
                         new String[]{"feature_id", "title", "text"},
                         "removed_at IS NULL",
                         null, "feature_id");

            // Each row is kept twice: its feature id sets the section order, and a [feature_id,
            // title, text] triple supplies the section bodies.
            while (cursor != null && cursor.moveToNext()) {
                CursorHelper cursorHelper = new CursorHelper(cursor);
                featureIds.add(cursorHelper.getString("feature_id"));
                String[] note = new String[] {cursorHelper.getString("feature_id"), cursorHelper.getString("title"), cursorHelper.getString("text")};
                featureNotes.add(note);
            }
            if(cursor != null)
                cursor.close();

            // The LinkedHashSet removes duplicate ids and keeps the feature_id sort order, so
            // sections come out in query order. For example, ids [a, a, b] give one "a" section
            // and one "b" section.
            for (String featureSection : new ArrayList<>(new LinkedHashSet<>(featureIds))) {
                collectedNotes += "<h3>== " + featureSection + " ==</h3>";
                for (String[] featureNote : featureNotes) {
                    String featureId = featureNote[0];

                    // Every note is scanned once per section, so n notes spread over k features
                    // take about n times k comparisons.
                    if (featureId.equals(featureSection)) {
                        String title = featureNote[1];
                        // A null title or body is left out, but each matching note still ends with
                        // a line break. For example, a note with only text gives one paragraph
                        // followed by <br/>.
                        if (title != null) {
                            collectedNotes += "<h4 style='margin-bottom:2px'>" + title + "</h4>";
                        }

                        String body = featureNote[2];
                        if (body != null) {
                            collectedNotes += "<p style='margin-top:2px'>" + body + "</p>";
                        }

                        collectedNotes += newLine;
                    }
                }
                // An extra break after each section separates it from the next "==" heading.
                collectedNotes += newLine;
            }
            return collectedNotes;
        }

        @Override
        protected void onPostExecute(String collectedNotes) {
            progressDialog.dismiss();
            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.setType("text/html");
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getText(R.string.collected_notes_from) + " " + getActiveGathering().getName());
            // Html.fromHtml turns the collected markup into styled text for the message body. The
            // subject joins the localized prefix with the gathering name.
            emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(collectedNotes));

            SlidingMenuActivity.this.startActivity(Intent.createChooser(emailIntent, SlidingMenuActivity.this.getResources().getText(R.string.hint_email)));

            super.onPostExecute(collectedNotes);
        }
    }

}
