/*
 * Edits one note picked by a path. It loads the note's stored text once through a loader and
 * writes each change straight back to the note provider. onActivityCreated starts the loader with
 * the fragment arguments, onCreateLoader reads the path and title from them and sets the header,
 * and onLoadFinished fills the editor only on its first call. After that, each text change goes
 * through onTextChanged to updateOrCreateNote, which updates the row for the path or inserts one,
 * then schedules an upload. currentNoteText is shared by loading and editing, so filling the
 * editor does not write the same text back.
 */
package com.zenmebex.android.fragments;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zenmebex.android.Fragment;
import com.zenmebex.android.R;
import com.zenmebex.android.data.providers.NoteProvider;
import com.zenmebex.android.util.CursorHelper;
import com.zenmebex.android.util.DateFormats;
import com.zenmebex.android.util.UI;
import com.zenmebex.android.util.UploadManager;

import java.util.Date;

/**
 * The fragment is its own text watcher and loader callbacks; both callbacks use editNoteText and
 * noteTitleView, so they rely on onCreateView having run first.
 */
public class NoteFragment extends Fragment
                          implements TextWatcher, LoaderManager.LoaderCallbacks<Cursor> {


	/**
	 * Argument keys: onActivityCreated hands getArguments() to the loader and onCreateLoader reads
	 * both keys, so the fragment must be created with them set.
	 */
	public static final String NOTE_PATH       = "note_path";
	public static final String NOTE_TITLE      = "note_title";
	
	
	EditText   editNoteText;
	TextView   noteTitleView;
	/**
	 * Last text taken from the loader or the editor; onTextChanged compares new non-blank text
	 * against it to skip writes when nothing changed.
	 */
	String     currentNoteText;
	/**
	 * Taken once in onCreateView, so every write from this view carries the view's creation time
	 * in updated_at, dirty_at and removed_at.
	 */
	String     currentDateTime;
	String     featurePath;
	String     featureTitle;
	/**
	 * Set by the first onLoadFinished so later cursor deliveries do not overwrite what the user
	 * has typed since.
	 */
	Boolean    textLoaded  = false;
	
	
	/**
	 * onCreateView restores each of these only when it was saved non-null; onCreateLoader then
	 * sets path and title again from the arguments.
	 */
	@Override public void onSaveInstanceState(Bundle saveInstanceState) {
		saveInstanceState.putString("featurePath",     this.featurePath);
		saveInstanceState.putString("featureTitle",    this.featureTitle);
		saveInstanceState.putString("currentNoteText", this.currentNoteText);
		
		super.onSaveInstanceState(saveInstanceState);
	}
	
	
	/**
	 * The header, back button and export button are looked up in the host activity, not in this
	 * fragment's view, so the activity layout must contain them or the calls on them throw.
	 */
	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	
		// Restore any saved state
    	if ((savedInstanceState != null) && (savedInstanceState.getString("featurePath") != null)) {
    		this.featurePath = savedInstanceState.getString("featurePath");
    	}
    	if ((savedInstanceState != null) && (savedInstanceState.getString("featureTitle") != null)) {
    		this.featureTitle = savedInstanceState.getString("featureTitle");
    	}
    	if ((savedInstanceState != null) && (savedInstanceState.getString("currentNoteText") != null)) {
    		this.currentNoteText = savedInstanceState.getString("currentNoteText");
    	}
    	this.currentDateTime = DateFormats.getServerFormat().format(new Date());
    	
    	// Adjust the 'notes' header
    	noteTitleView = (TextView) getActivity().findViewById(R.id.notes_header_title);
    	// Only the left padding changes; top keeps its current value, and right and bottom become
    	// zero.
    	noteTitleView.setPadding(UI.px(getActivity(), 30), noteTitleView.getPaddingTop(), 0, 0);
    	
    	// Show the back button
    	Button backButton  = (Button) getActivity().findViewById(R.id.back_button);
    	backButton.setVisibility(View.VISIBLE);
    	
    	// Hide the export button
    	Button exportButton = (Button) getActivity().findViewById(R.id.notes_export);
    	exportButton.setVisibility(View.GONE);
    	
    	// Now inflate the view and display it
    	View rootView = inflater.inflate(R.layout.note_view, container, false);
        assert(rootView != null);
        
        this.editNoteText = (EditText) rootView.findViewById(R.id.note_text);
        // Every edit reaches onTextChanged through this listener, including the setText done in
        // onLoadFinished.
        this.editNoteText.addTextChangedListener(this);
        
        return rootView;
	}
	
	
	@Override public void onActivityCreated(Bundle savedInstanceState) {
        // Runs after onCreateView, which matters because onCreateLoader writes into noteTitleView.
        getLoaderManager().initLoader(generateLoaderId(), getArguments(), this);
        
        super.onActivityCreated(savedInstanceState);

        UI.activateKeyboardOnEditText(editNoteText);
    }
    
   
	/**
	 * A null selection means the URI, built from the active gathering and this note's path, alone
	 * picks the rows.
	 */
	public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
        this.featurePath  = args.getString(NOTE_PATH);
    	this.featureTitle = args.getString(NOTE_TITLE);
    	this.noteTitleView.setText(this.featureTitle);
    	
        String[] projection = new String[]{"path",
                                           "title",
                                           "text"};
        CursorLoader cursorLoader = new CursorLoader(getActivity(),
        		                                     NoteProvider.getContentUri(getActiveGathering().getId(), this.featurePath),
                                                     projection,
                                                     null,
                                                     null,
                                                     null);
        return cursorLoader;
	}
	
    
	@Override public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
		// we only want to load-up the text the first time, not load over newly entered text.
		if(!this.textLoaded) {
			this.textLoaded = true;
			CursorHelper c = new CursorHelper(cursor);
			// Only the first row is read. An empty cursor leaves the editor untouched but still
			// sets textLoaded, so later loads will not fill it either.
			if (cursor.moveToFirst()) {
				// Set before setText so the onTextChanged that setText fires sees equal non-blank
				// text and writes nothing.
				this.currentNoteText = c.getString("text");
					if (this.currentNoteText != null){
						this.editNoteText.setText(this.currentNoteText);
					}
				}
		}
	}

	
	@Override public void onLoaderReset(Loader<Cursor> cursorLoader) {
		/* no-op */
	}


	@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		/* no-op */
	}

	// Remove, update or create a note when the text is changed in the editor
	@Override public void onTextChanged(CharSequence s, int start, int before, int count) {
		if (this.editNoteText.getText() != null) {
			String newText = this.editNoteText.getText().toString();
			// Empty or a single space marks the note removed instead of saving blank text;
			// currentNoteText takes the blank text so retyping the old text writes again.
			if (newText.equals("") || newText.equals(" ")) {
				this.currentNoteText = newText;
				updateOrCreateNote(featurePath, featureTitle, newText, this.currentDateTime, true);
			} else {
				// Example: loaded "abc" fires onTextChanged with "abc" and nothing is written;
				// typing "d" then writes "abcd".
				if (!newText.equals(this.currentNoteText)) {
					this.currentNoteText = newText;
					updateOrCreateNote(featurePath, featureTitle, this.currentNoteText, this.currentDateTime, false);
				}
			}
		}
	}

	@Override public void afterTextChanged(Editable s) {
		/* no-op */
	} 
	
	
	/**
	 * Finds the note's row id by path among the active gathering's notes. A positive id takes the
	 * update branch; no row, a null cursor or an id of zero or less leaves noteId at 0 and takes
	 * the insert branch. An upload is scheduled after either branch.
	 */
	private void updateOrCreateNote(String notePath, String noteTitle, String noteText, String noteDate, boolean removeNote){
		// queries for the given note, and if it exists, updates it, if not, creates it.
		long noteId = 0;
		Cursor checkForExistingNote = getActivity().getContentResolver().query(NoteProvider.getContentUri(getActiveGathering().getId()), 
	               new String[] {"id"}, "path = ?", new String[] {notePath}, null);
		if (checkForExistingNote != null && checkForExistingNote.moveToFirst()){
		       noteId = checkForExistingNote.getLong(0);
		}
		// Closed whether or not a row was found, before any write happens.
		if (checkForExistingNote != null){
			checkForExistingNote.close();
		}
		
		if(noteId > 0) {
			// update the note
			ContentValues featureNote = new ContentValues(4);
			featureNote.put("text", noteText);
			// touch 'updated_at'
			featureNote.put("updated_at", noteDate);
			// mark the note as needing upload
			featureNote.put("dirty_at", noteDate);
			if (removeNote) {
				featureNote.put("removed_at", noteDate);
			} else {
				// Clearing removed_at when text is non-blank brings a removed note back into lists
				// that filter on removed_at IS NULL.
				featureNote.putNull("removed_at");
			}
			// Updates by path, so every row with this path gets the same values.
			getActivity().getContentResolver().update(NoteProvider.getContentUri(getActiveGathering().getId()), featureNote, "path = ?", new String[] {notePath});
		} else {
			// create the note
        String[] pathParts = notePath.split("/");
        // feature_id is the first path segment: "12/notes" gives "12". A path made only of slashes
        // splits to an empty array, so the whole path is used instead.
        String featureId = pathParts.length > 0 ? pathParts[0] : notePath;
			ContentValues featureNote = new ContentValues(6);
			featureNote.put("feature_id", featureId);
			featureNote.put("text", noteText);
			featureNote.put("title", noteTitle);
			featureNote.put("path", notePath);
			featureNote.put("updated_at", noteDate);
			featureNote.put("dirty_at", noteDate);
			
			// The inserted row gets no removed_at value.
			getActivity().getContentResolver().insert(NoteProvider.getContentUri(getActiveGathering().getId()), featureNote);
		}
		// schedule upload
		UploadManager.scheduleUpload(getActivity());
    }
}
