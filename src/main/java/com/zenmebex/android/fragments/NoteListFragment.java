/*
 * Lists the active gathering's notes that are not removed, most recently updated first, and passes
 * the chosen note's path and title to the host activity. onCreate builds the adapter with no
 * cursor, onActivityCreated starts the loader, and the loader callbacks swap the result cursor in
 * and out. onAttach requires the host activity to implement OnNoteSelectedListener, which
 * onListItemClick calls.
 */
package com.zenmebex.android.fragments;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.zenmebex.android.R;
import com.zenmebex.android.SupportListFragment;
import com.zenmebex.android.data.ColoredCursorAdapter;
import com.zenmebex.android.data.configuration.ColorMap;
import com.zenmebex.android.data.providers.NoteProvider;

import java.util.HashMap;
import java.util.Map;

public class NoteListFragment extends SupportListFragment implements LoaderManager.LoaderCallbacks<Cursor>{
	/**
	 * The host activity, cast in onAttach.
	 */
	OnNoteSelectedListener  mCallback;  // Notes callback
    /**
     * Set in onCreate, which runs before onActivityCreated starts the loader, so the loader
     * callbacks find it set.
     */
    SimpleCursorAdapter     adapter;
    
    
	/**
	 * Implemented by the host activity, which receives the clicked note's path and title.
	 */
	public interface OnNoteSelectedListener {
		public void openNote(String featurePath, String featureTitle);
	}
	
	
	/**
	 * The selection hides notes whose removed_at is set, which NoteFragment does when the text is
	 * blanked. _id is qualified with the notes table name; a cursor adapter needs an _id column
	 * for row ids.
	 */
	public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
        String [] projection = new String [] {
                "notes._id",
                "feature_id",
                "path",
                "title",
                "text",
                "updated_at",
        };

        String sortOrder = "updated_at DESC";
        String selection = "removed_at IS NULL";
        CursorLoader cursorLoader = new CursorLoader(getActivity(), 
        		                                     NoteProvider.getContentUri(getGathering().getId()),
                                                     projection, 
                                                     selection, 
                                                     null, 
                                                     sortOrder);
        
        return cursorLoader;
    }
    
    
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) { 
		// swapCursor hands back the old cursor without closing it, so closing stays with the
		// loader.
		this.adapter.swapCursor(cursor); 
	}
	
	
    public void onLoaderReset(Loader<Cursor> loader) { 
    	// Drops the adapter's reference before the loader closes the cursor.
    	this.adapter.swapCursor(null); 
    }
	
    
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Create an array to specify the fields we want to display in the list (only text title field)
        String[] uiBindFrom = { "title" };

        // and an array of the fields we want to bind those fields to (in this case just text title)
        int[] uiBindTo = { R.id.title };
        
        Map<Integer, ColorMap.TextColor> textColors = new HashMap<Integer, ColorMap.TextColor>();
        textColors.put(R.id.title, ColorMap.TextColor.PRIMARY);
        
        // Created with a null cursor, so rows appear only once onLoadFinished swaps one in. Only
        // the title column is bound, to R.id.title, which the map gives the primary text color.
        ColoredCursorAdapter titleAdapter =
                new ColoredCursorAdapter(getGatheringDesign().getColors(),
                                         textColors,
                                         getActivity().getApplicationContext(), R.layout.note_list_item, null, uiBindFrom, uiBindTo) {
                    @Override public void bindView(View view, Context context, Cursor cursor) {
                        // The base binding runs first, then the title is made bold. This runs on
                        // every bind, so recycled row views stay bold.
                        super.bindView(view, context, cursor);
                        ViewGroup container = (ViewGroup) view;

                        Typeface bold = Typeface.DEFAULT_BOLD;

                        TextView name = ((TextView) container.findViewById(R.id.title));
                        name.setTypeface(bold);
                    }
                };

		
        // Now create a new list adapter bound to the cursor.
        this.adapter = titleAdapter;
        setListAdapter(this.adapter);
    }

    @Override public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Make sure that the container activity has implemented the callback interface. If not, throw.
        try {
            // A host activity without the interface fails here at attach time, with a message
            // naming it, instead of at the first click.
            this.mCallback = (OnNoteSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnNoteSelectedListener");
        }
    }
    
  
    @Override public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        getLoaderManager().initLoader(generateLoaderId(), null, this);
    }

    
    @Override public void onListItemClick(ListView l, View v, int position, long id) {
        // getItem returns the adapter's cursor moved to the clicked position, so the path and
        // title read belong to that row.
        Cursor listitem = (Cursor) getListAdapter().getItem(position);
        String notePath = listitem.getString(listitem.getColumnIndex("path"));
        String noteTitle = listitem.getString(listitem.getColumnIndex("title"));
        // Notify the parent activity of selected item
        this.mCallback.openNote(notePath, noteTitle);
    }
}
