/*
 * Lists the comments on one entity, named by the feature id and entity id arguments, and lets the
 * user post a new one. A cursor loader reads comments from CommentProvider with the highest _id
 * first, and a ViewBinder formats the author name, avatar and relative time of each row. For posts
 * and photos with a positive entity id, a header fragment is added above the list. The view from
 * onCreateView holds the text field and send button; sending passes authentication and profile
 * checks, then NewCommentTask posts the text and reports the result in a toast. The draft text and
 * both ids survive through saved instance state.
 */
package com.zenmebex.android.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenmebex.android.R;
import com.zenmebex.android.SupportListFragment;
import com.zenmebex.android.activities.AttendeeActivity;
import com.zenmebex.android.activities.MemberActivity;
import com.zenmebex.android.activities.SpeakerActivity;
import com.zenmebex.android.activities.VisitorIdentificationActivity;
import com.zenmebex.android.api.GsonRequestBody;
import com.zenmebex.android.data.ColoredCursorAdapter;
import com.zenmebex.android.data.configuration.ColorMap;
import com.zenmebex.android.data.configuration.PhotosFeature;
import com.zenmebex.android.data.configuration.PostsFeature;
import com.zenmebex.android.data.providers.CommentProvider;
import com.zenmebex.android.data.providers.PostProvider;
import com.zenmebex.android.util.ApiCompatability;
import com.zenmebex.android.util.DateFormats;
import com.zenmebex.android.util.Log;
import com.zenmebex.android.util.UI;
import com.zenmebex.android.widget.WebImageView;

import java.io.IOException;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Response;

public class CommentListFragment extends SupportListFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * These keys are used both for the fragment arguments and for the saved instance state.
     */
    public static final String ENTITY_ID = "entity_id";
    public static final String FEATURE_ID = "feature_id";
    public static final String COMMENT_TEXT = "comment_text";

    SimpleCursorAdapter adapter;
    EditText commentTextView;

    long entityId;
    String commentText;
    String featureId;
    /**
     * Refreshed in onCreateView and onResume, so a return from the login screen sees the new
     * state.
     */
    boolean isAuthenticated;

    /**
     * Shared between NewCommentTask, which shows it, and onPause, which dismisses it.
     */
    ProgressDialog progressDialog;

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // commentText holds the draft as captured in onPause or at the last send, not the live
        // field contents.
        savedInstanceState.putLong(ENTITY_ID, entityId);
        savedInstanceState.putString(FEATURE_ID, featureId);
        savedInstanceState.putString(COMMENT_TEXT, commentText);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if( savedInstanceState != null ) {
            // Only a positive id is restored; 0 is treated as absent.
            if( savedInstanceState.getLong(ENTITY_ID) > 0 ) {
                entityId = savedInstanceState.getLong(ENTITY_ID);
            }
            if( savedInstanceState.getString(FEATURE_ID) != null ) {
                featureId = savedInstanceState.getString(FEATURE_ID);
            }
            if( savedInstanceState.getString(COMMENT_TEXT) != null ) {
                commentText = savedInstanceState.getString(COMMENT_TEXT);
            }
        }
        // These four columns map in order onto the four view ids passed to the adapter below.
        String[] uiBindFrom = {
                "author_name", "author_photo_url",
                "text", "created_at"
        };

        Map<Integer, ColorMap.TextColor> colorMap = new HashMap<>();
        colorMap.put(R.id.comment_text, ColorMap.TextColor.PRIMARY);
        colorMap.put(R.id.comment_author_name, ColorMap.TextColor.SECONDARY);
        colorMap.put(R.id.comment_created_at, ColorMap.TextColor.TERTIARY);

        adapter = new ColoredCursorAdapter(getGatheringDesign().getColors(), colorMap,
                getActivity(), R.layout.comment_list_item,
                null, uiBindFrom, new int[] {
                R.id.comment_author_name, R.id.comment_author_photo,
                R.id.comment_text, R.id.comment_created_at
        });

        // Returning true means the binder set the view itself; false lets the adapter bind the
        // column by default, which is how the comment text is filled.
        adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
            ColorMap colorMap = getGatheringDesign().getColors();

            @Override
            public boolean setViewValue(View v, Cursor cursor, int columnIndex) {
                boolean bound = false;
                if (v.getId() == R.id.comment_author_name) {
                    String authorLink = cursor.getString(cursor.getColumnIndex("author_link"));
                    // A comment with an author link gets the action color, matching
                    // onListItemClick, which opens that author's profile.
                    if( authorLink != null ) {
                        UI.setTextColor(colorMap, (TextView)v, ColorMap.TextColor.ACTION);
                    }
                    ((TextView) v).setText(cursor.getString(cursor.getColumnIndex("author_name")));
                    bound = true;
                } else if (v.getId() == R.id.comment_author_photo) {
                    // The avatar is bound only for the author_photo_url column; for other columns
                    // this view is not bound here.
                    if (cursor.getColumnName(columnIndex).equals("author_photo_url")) {
                        String photoUrl = cursor.getString(columnIndex);
                        // mutate() gives this drawable its own state, so the color filter does not
                        // tint other uses of the same placeholder.
                        Drawable placeholderImage = ApiCompatability.getDrawable(getActivity(), R.drawable.icon_avatar_placeholder, null).mutate();
                        placeholderImage.setColorFilter(colorMap.getColor(ColorMap.TextColor.SECONDARY.colorName), PorterDuff.Mode.SRC_ATOP);
                        if (photoUrl != null) {
                            ((WebImageView) v).setImageURL(photoUrl,
                                    placeholderImage);
                        } else {
                            ((ImageView) v).setImageDrawable(placeholderImage);
                        }
                        bound = true;
                    }
                } else if (v.getId() == R.id.comment_created_at) {
                    String createdAt = cursor.getString(cursor.getColumnIndex("created_at"));
                    // The server timestamp is parsed into milliseconds, then shown as relative
                    // text.
                    long time = DateFormats.getDateInMillis(createdAt, DateFormats.getServerFormat());
                    String timeAgo = DateFormats.getTimeAgo(time);
                    ((TextView) v).setText(timeAgo);
                    bound = true;
                }
                return bound;
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        isAuthenticated = getGDApplication().getIdentification().isAuthenticated();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Hides the keyboard and saves the current draft so onSaveInstanceState and a rebuilt view
        // can restore it.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(commentTextView.getWindowToken(), 0);
        commentText = commentTextView.getText().toString();

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // Cleared so that onPostExecute finds no dialog to dismiss after the fragment pauses.
        progressDialog = null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle args = getArguments();
        // The arguments go to the loader; onCreateLoader returns null unless both ENTITY_ID and
        // FEATURE_ID are present.
        getLoaderManager().initLoader(generateLoaderId(), args, this);

        // setup list view colors
        int bgColor = getGatheringDesign().getColors().getColor("bg");
        getListView().setBackgroundColor(bgColor);

        // setup Post header view
        if( args != null && "posts".equals(args.getString(FEATURE_ID)) && args.getLong(ENTITY_ID) > 0 ) {
            View headerView = getLayoutInflater(savedInstanceState).inflate(R.layout.post_header_view, getListView(), false);
            int backgroundColor = UI.offsetColor(bgColor, 0.05f, UI.isLightColor(bgColor));
            headerView.setBackgroundColor(backgroundColor);
            getListView().addHeaderView( headerView );

            PostHeaderFragment f = new PostHeaderFragment();
            f.setArguments( getArguments() );
            // The header fragment gets the same arguments, so it shows the same entity, and is
            // placed in the post_header_fragment container.
            getActivity().getSupportFragmentManager().beginTransaction().add(R.id.post_header_fragment, f).commit();
        }
        // setup Photo header view
        else if( args != null && "photos".equals(args.getString(FEATURE_ID)) && args.getLong(ENTITY_ID) > 0 ) {
            View headerView = getLayoutInflater(savedInstanceState).inflate(R.layout.photo_header_view, getListView(), false);
            int backgroundColor = UI.offsetColor(bgColor, 0.05f, UI.isLightColor(bgColor));
            headerView.setBackgroundColor(backgroundColor);
            getListView().addHeaderView( headerView );
            PhotoHeaderFragment f = new PhotoHeaderFragment();
            f.setArguments( getArguments() );
            // Same as the posts branch, using the photo header layout and fragment.
            getActivity().getSupportFragmentManager().beginTransaction().add(R.id.photo_header_fragment, f).commit();
        }

        setListAdapter(adapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        isAuthenticated = getGDApplication().getIdentification().isAuthenticated();

        View view = inflater.inflate(R.layout.comment_footer_view, container, false);

        int bgColor = getGatheringDesign().getColors().getColor("bg");
        // The footer is offset 5% from the background; the hint uses 0.4 and the text 0.9, giving
        // the typed text more contrast than the hint.
        int backgroundColor = UI.offsetColor(bgColor, 0.05f, UI.isLightColor(bgColor));
        view.setBackgroundColor(backgroundColor);

        commentTextView = (EditText) view.findViewById(R.id.new_comment_text);
        int hintColor = UI.offsetColor(bgColor, 0.4f, UI.isLightColor(bgColor));
        commentTextView.setHintTextColor(hintColor);
        int textColor = UI.offsetColor(bgColor, 0.9f, UI.isLightColor(bgColor));
        commentTextView.setTextColor(textColor);

        // Restores a draft carried over from saved state or from onPause.
        if (commentText != null) {
            commentTextView.setText(commentText);
        }
        Button sendBtn = (Button) view.findViewById(R.id.send_button);
        sendBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                commentText = commentTextView.getText().toString();
                // The checks run in order: not signed in opens identification with a message, an
                // empty profile opens the participate dialog, a blank text focuses the keyboard,
                // and only then is the comment sent.
                if (!isAuthenticated) {
                    Intent intent = new Intent(getActivity(),
                            VisitorIdentificationActivity.class);
                    intent.putExtra("flash_message", getResources().getString(R.string.login_before_commenting));
                    startActivity(intent);
                } else if( getGDApplication().userProfile().size() == 0 ) {
                    getGDApplication().openParticipateDialog(getActivity());
                } else if (commentText.equals("") || commentText.equals(" ")) {
                    UI.activateKeyboardOnEditText(commentTextView);
                } else {
                    NewCommentTask newCommentTask = new NewCommentTask(
                            featureId, entityId);
                    newCommentTask.execute(new CommentParams(commentText));
                }
            }
        });

        Bundle args = getArguments();

        // For posts and photos the footer is hidden when that feature's configuration disallows
        // commenting; other feature ids leave it visible.
        if( args != null && "posts".equals(args.getString(FEATURE_ID)) ) {
            PostsFeature f = getGathering().getConfiguration().getFeatures().get("posts", PostsFeature.class);
            if( !f.allowCommenting() ) {
                view.setVisibility(View.GONE);
            }
        } else if( args != null && "photos".equals(args.getString(FEATURE_ID)) ) {
            PhotosFeature f = getGathering().getConfiguration().getFeatures().get("photos", PhotosFeature.class);
            if( !f.allowCommenting() ) {
                view.setVisibility(View.GONE);
            }
        }

        return view;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        String authorLink = null;
        // Position 0 is treated as the header row; any later position is a comment row whose
        // author_link comes from the cursor.
        if( position > 0 ) {
            Cursor c = (Cursor) getListView().getItemAtPosition(position);
            authorLink = c.getString(c.getColumnIndex("author_link"));
        } else if( featureId.equals("posts") ) {
            // For a post header, the author link is read from the post's own row, and the cursor
            // is closed after the read.
            Uri contentUri = PostProvider.getContentUri(getGathering().getId(), entityId);
            Cursor c = getActivity().getContentResolver().query(contentUri, new String[]{"author_link"}, null, null, null);
            if (c != null) {
                if (c.moveToFirst()) {
                    authorLink = c.getString(c.getColumnIndex("author_link"));
                }
                c.close();
            }
        }
        if( authorLink != null ) {
            profileSelected(authorLink);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int loaderID, Bundle args) {
        CursorLoader cursorLoader = null;
        if (args != null
                && args.containsKey(ENTITY_ID) && args.containsKey(FEATURE_ID) ) {
            // These fields are set from the arguments here, and later send and click handling
            // reads them.
            entityId = args.getLong(ENTITY_ID);
            featureId = args.getString(FEATURE_ID);
            cursorLoader = new CursorLoader(getActivity(), CommentProvider.getContentUri(getGathering().getId(), featureId, entityId),
                    new String[]{"*"}, null, null, "_id DESC");
        }
        return cursorLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // swapCursor does not close the old cursor; the loader manages it.
        adapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        adapter.swapCursor(null);
    }

    /**
     * Finds the profile type by splitting on a path segment, trying attendees, then members, then
     * speakers; for example "…/members/42" gives link[1] = "42" and opens MemberActivity with
     * member_id 42. The text after the segment must be a plain number, and a link matching none of
     * the three does nothing.
     */
    public void profileSelected(String profileLink) {
        String[] link = profileLink.split("attendees\\/");
        if( link.length > 1 ) {
            long attendeeId = Long.parseLong(link[1]);
            Intent i = new Intent(getActivity(), AttendeeActivity.class);
            i.putExtra("attendee_id", attendeeId);
            startActivity(i);
        } else {
            link = profileLink.split("members\\/");
            if( link.length > 1 ) {
                long memberId = Long.parseLong(link[1]);
                Intent i = new Intent(getActivity(), MemberActivity.class);
                i.putExtra("member_id", memberId);
                startActivity(i);
            } else {
                link = profileLink.split("speakers\\/");
                if( link.length > 1 ) {
                    long speakerId = Long.parseLong(link[1]);
                    Intent i = new Intent(getActivity(), SpeakerActivity.class);
                    i.putExtra("speaker_id", speakerId);
                    startActivity(i);
                }
            }
        }
    }

    public void resetCommentField() {
        // It is called from the task's onPostExecute, which may run after the fragment has lost
        // its activity or view, so both are checked first.
        if (getActivity() != null && commentTextView != null) {
            InputMethodManager imm = (InputMethodManager) getActivity()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(commentTextView.getWindowToken(), 0);
            commentTextView.setText("");
            commentText = null;
        }
    }

    class NewCommentTask extends AsyncTask<CommentParams, Void, Integer> {

        Long entityId;
        String resourceName;
        /**
         * The application context is taken when the task is created so the toast and strings still
         * work if the activity is gone when the task finishes.
         */
        Context appContext = getActivity().getApplicationContext();

        public NewCommentTask(String resourceName, Long entityId) {
            this.entityId = entityId;
            this.resourceName = resourceName;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // An indeterminate dialog that cannot be cancelled; onPostExecute or onPause dismisses
            // it.
            progressDialog = ProgressDialog.show(getActivity(), null,
                    getString(R.string.saving) + "...", true, false);
        }

        @Override
        protected Integer doInBackground(CommentParams... params) {
            // Stays 0 if the request throws, which falls to the error message in onPostExecute.
            Integer statusCode = 0;
            Uri uri = Uri.parse(getGatheringConfiguration().getResourceUri(
                    resourceName, entityId).toString());
            // A "comments" path segment is appended to the entity's resource URI from the
            // gathering configuration, giving the posting endpoint.
            uri = uri.buildUpon().appendEncodedPath(Uri.encode("comments"))
                    .build();
            Response response = null;
            try {
                // The CommentParams object becomes the request body through GsonRequestBody.
                response = getGathering().getEndpoint().post(URI.create(uri.toString()), GsonRequestBody.createFromObject(params[0]));
                statusCode = response.code();
                if (response == null) {
                    return statusCode;
                }
            } catch (IOException e) {
                Log.printStackTrace(e);
            } finally {
                if (response != null) {
                    // The response body is closed in every case where a response was received,
                    // including after an early return.
                    response.body().close();
                }
            }
            return statusCode;
        }

        @Override
        protected void onPostExecute(Integer statusCode) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            String message;
            // Any status other than 200 or 201, including 0 from a failed request, shows the error
            // message and keeps the draft in the field.
            switch (statusCode) {
                case 200:
                    // moderated comment
                    resetCommentField();
                    message = appContext.getResources().getString(
                            R.string.moderated_comments_message);
                    break;
                case 201:
                    resetCommentField();
                    message = appContext.getResources().getString(
                            R.string.comment_saved);
                    break;
                default:
                    message = appContext.getResources().getString(
                            R.string.comment_submission_error);
                    break;
            }
            Toast.makeText(appContext, message, Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Holds the single text field that becomes the body of the comment request.
     */
    static class CommentParams {
        String text;

        CommentParams(String text) {
            this.text = text;
        }
    }
}
