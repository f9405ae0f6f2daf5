/*
 * Shows one survey's questions, collects the user's answers and saves them through content
 * providers when the submit button is pressed. The activity's own loader fetches the survey name
 * for the title, and SurveyQuestionListLoader loads the questions with any stored answer into
 * SurveyQuestionCursorAdapter. Each row's widget writes into the adapter's AnswerMap, which is
 * saved across recreation and read back through currentAnswers when rows are bound. On submit,
 * SurveyResponseSubmissionListener stamps or inserts the survey response row, splits the answers
 * into updates and inserts, schedules an upload and leaves the screen.
 */
package com.zenmebex.android.activities;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.zenmebex.android.R;
import com.zenmebex.android.data.loaders.CursorAdapterLoader;
import com.zenmebex.android.data.providers.EventProvider;
import com.zenmebex.android.data.providers.SurveyAnswerProvider;
import com.zenmebex.android.data.providers.SurveyProvider;
import com.zenmebex.android.data.providers.SurveyQuestionProvider;
import com.zenmebex.android.data.providers.SurveyResponseProvider;
import com.zenmebex.android.services.Scheduler;
import com.zenmebex.android.services.UserEntityUploadService;
import com.zenmebex.android.util.CursorHelper;
import com.zenmebex.android.util.DateFormats;
import com.zenmebex.android.util.SimpleTextWatcher;
import com.zenmebex.android.util.UploadManager;
import com.zenmebex.android.widget.StaticListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class SurveyActivity extends FeatureActivity implements LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Defaults to 0 when the intent has no "event_id" extra; a value of 0 or less is stored as a
	 * NULL event_id when answers are saved.
	 */
	private long eventId;
	private long surveyId;
	SurveyQuestionListLoader surveyQuestionListLoader;
	/**
	 * Answers restored from saved state, keyed by question id; null on a fresh start.
	 */
	Bundle currentAnswers;


	public SurveyActivity() {
		super("events", false);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.survey_view);

		eventId = getIntent().getLongExtra("event_id", 0);
		surveyId = getIntent().getLongExtra("survey_id", 0);

		StaticListView surveyQuestionListView = (StaticListView) findViewById(R.id.survey_question_list);
		surveyQuestionListLoader = new SurveyQuestionListLoader(this, eventId);

		surveyQuestionListView.setAdapter(surveyQuestionListLoader.getAdapter());

		// The listener keeps the adapter, so on submit it reads whatever answers the row widgets
		// have put into the adapter's map.
		findViewById(R.id.submit_button).setOnClickListener(new SurveyResponseSubmissionListener((SurveyQuestionCursorAdapter) surveyQuestionListLoader.getAdapter()));

		// This is assigned before the loaders start, so bindView can prefer restored answers over
		// stored ones.
		if (savedInstanceState != null) {
			currentAnswers = savedInstanceState.getBundle("current_answers");
		}

		// Both loaders receive the intent extras as their args, and each reads "survey_id" from
		// them (0 if absent).
		getSupportLoaderManager().initLoader(generateLoaderId(), getIntent().getExtras(), this);
		getSupportLoaderManager().initLoader(generateLoaderId(), getIntent().getExtras(), surveyQuestionListLoader);
	}

	@Override
	String getTrackingScreen() {
		return "surveys/edit";
	}

	@Override
	String getTrackingTitle() {
		return String.format("Survey - %s", getTitle());
	}

	@Override
	String getTrackingPath() {
		return String.format(Locale.US, "/apps/%d/gatherings/%d/surveys/%d", 783, getActiveGathering().getId(), surveyId);
	}


	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Stored under the same key that onCreate reads back into currentAnswers.
		outState.putBundle("current_answers", ((SurveyQuestionCursorAdapter) surveyQuestionListLoader.getAdapter()).getAnswers().getBundle());
	}


	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args)
	{
		// The order matters: onLoadFinished reads the name at column index 1.
		final String[] projection = {"_id", "name"};

		return new CursorLoader(this, SurveyProvider.getContentUri(getActiveGathering().getId(), args.getLong("survey_id")), projection, null, null, null);
	}


	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor)
	{
		// The title is only set when the survey row exists, but the view is tracked either way.
		if (cursor.moveToFirst())
		{
			setTitle(cursor.getString(1));
		}

		trackView();
	}


	@Override
	public void onLoaderReset(Loader<Cursor> loader)
	{

	}


	/**
	 * Overrides the hooks for the question query: the joined answer column, a filter on the survey
	 * id and the sort order.
	 */
	private class SurveyQuestionListLoader extends CursorAdapterLoader
	{
		Bundle savedInstanceState;


		SurveyQuestionListLoader(Context context, long eventId)
		{
			initializeLoader(context, R.layout.survey_question_list_item, SurveyQuestionProvider.getEventSurveyAnswersUri(getActiveGathering().getId(), eventId));
		}


		@Override
		protected CursorAdapter createAdapter(Context context, int listItemResourceId)
		{
			return new SurveyQuestionCursorAdapter(context);
		}


		@Override
		protected String[] createProjection(Bundle loaderArgs)
		{
			// CursorAdapter needs a column named "_id", so the question id is aliased to it;
			// "sa.answer" comes back as column "answer", which bindView reads.
			return new String[] {
					        "survey_questions._id as _id",
					        "name",
					        "question_type",
					        "question_data",
					        "sa.answer",
					};
		}


		@Override
		protected void prepareLoaderSelection(Bundle loaderArgs, String[] projection, List<String> whereClauses, List<String> whereClauseParameters)
		{
			whereClauses.add("survey_questions.survey_id = ?");
			whereClauseParameters.add(String.valueOf(loaderArgs.getLong("survey_id")));
		}


		@Override
		protected String createSortOrder(Bundle loaderArgs)
		{
			// Questions appear in ascending survey_questions.id order.
			return "survey_questions.id";
		}

		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
			super.onLoadFinished(loader, cursor);
			// Stop watching for changes after the first load.
			loader.stopLoading();
		}
	}


	/**
	 * Every row holds four question sub-views; bindView shows only the one matching the question
	 * type and wires its widget to write into answers.
	 */
	private class SurveyQuestionCursorAdapter extends CursorAdapter
	{
		AnswerMap answers = new AnswerMap();


		public SurveyQuestionCursorAdapter(Context context)
		{
			// Starts with no cursor; flags 0 means it registers no content observer and does no
			// auto-requery.
			super(context, null, 0);
		}


		public AnswerMap getAnswers()
		{
			return answers;
		}


		@Override
		public void bindView(View view, Context context, Cursor cursor)
		{
			CursorHelper c = new CursorHelper(cursor);

			final String questionId = c.getString("_id");
			final String questionName = c.getString("name");
			final String questionType = c.getString("question_type");
			String questionData = c.getString("question_data");
			// Stored answer for this question; null when none has been saved.
			String answer = c.getString("answer");


			final View yesNoQuestionView = view.findViewById(R.id.yes_no_question);
			final View ratingQuestionView = view.findViewById(R.id.rating_question);
			final View commentQuestionView = view.findViewById(R.id.comment_question);
			final View choiceQuestionView = view.findViewById(R.id.choice_question);

			// Rows may be recycled from a question of another type, so every sub-view is hidden
			// before the right one is shown.
			yesNoQuestionView.setVisibility(View.GONE);
			ratingQuestionView.setVisibility(View.GONE);
			commentQuestionView.setVisibility(View.GONE);
			choiceQuestionView.setVisibility(View.GONE);

			// A restored answer wins over the stored one and is copied into answers, so it is
			// submitted even if the widget is not touched again. The restored value may be null.
			if (currentAnswers != null && currentAnswers.containsKey(questionId)) {
				answer = currentAnswers.getString(questionId);
				answers.put(questionId, answer);
			}

			// An unknown type leaves all four sub-views hidden, so the row shows nothing.
			switch (questionType)
			{
				case "yes-no":
					setQuestionName(yesNoQuestionView, questionName);
					Spinner yesNoSpinner = (Spinner) yesNoQuestionView.findViewById(R.id.yes_no_spinner);
					ArrayAdapter<CharSequence> yesNoAdapter = ArrayAdapter.createFromResource(SurveyActivity.this, R.array.yes_no_answers, android.R.layout.simple_spinner_item);
					yesNoAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					yesNoSpinner.setAdapter(yesNoAdapter);
					// "yes" selects position 1 and any other stored value selects 2; position 0 is
					// treated by the listener as no answer.
					if (answer != null) yesNoSpinner.setSelection(answer.equals("yes") ? 1 : 2);
					yesNoSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
					{
						@Override
						public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
						{
							// Position 0 only clears an entry that already exists, so an untouched
							// question never gains a key and does not count toward the size check
							// on submit.
							if (position > 0)
							{
								// Lower-cased so the stored value can match "yes" on the next
								// bind.
								answers.put(questionId, ((String) parent.getItemAtPosition(position)).toLowerCase());
							}
							else if (answers.containsKey(questionId))
							{
								onNothingSelected(parent);
							}
						}


						@Override
						public void onNothingSelected(AdapterView<?> parent)
						{
							// A null value keeps the key, so submit writes a null answer for this
							// question.
							answers.put(questionId, null);
						}
					});
					yesNoQuestionView.setVisibility(View.VISIBLE);
					break;

				case "choice":
					setQuestionName(choiceQuestionView, questionName);
					Spinner spinner = (Spinner) choiceQuestionView.findViewById(R.id.survey_choice_spinner);
					// Splits on "|" and trims the spaces around it: "Red | Green|Blue" gives [Red,
					// Green, Blue]. The placeholder goes at index 0, so real options start at
					// position 1.
					List<String> options = new ArrayList<String>(Arrays.asList(questionData.split("\\s*\\|\\s*")));
					options.add(0, getResources().getString(R.string.please_select));

					ArrayAdapter<String> adapter = new ArrayAdapter<String>(SurveyActivity.this, android.R.layout.simple_spinner_item, options);
					adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					spinner.setAdapter(adapter);
					// Matched by exact text, which works because the listener stores the option
					// text unchanged.
					if (answer != null) spinner.setSelection(options.indexOf(answer));

					spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
					{
						@Override
						public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
						{
							if (position > 0)
							{
								answers.put(questionId, (String) parent.getItemAtPosition(position));
							}
							else if (answers.containsKey(questionId))
							{
								onNothingSelected(parent);
							}
						}


						@Override
						public void onNothingSelected(AdapterView<?> parent)
						{
							answers.put(questionId, null);
						}
					});
					choiceQuestionView.setVisibility(View.VISIBLE);
					break;

				case "comment":
					setQuestionName(commentQuestionView, questionName);
					EditText editText = (EditText) commentQuestionView.findViewById(R.id.survey_comment_field);
					// The prefill happens before this bind's watcher is added, so this watcher
					// does not record it as an edit.
					if (answer != null) editText.setText(answer);
					editText.addTextChangedListener(new SimpleTextWatcher()
					{

						@Override
						public void onTextChanged(CharSequence s, int start, int before, int count)
						{
							// Each change stores the whole text; clearing the field stores ""
							// rather than removing the entry.
							answers.put(questionId, s.toString());
						}
					});
					commentQuestionView.setVisibility(View.VISIBLE);
					break;

				case "rating":
					setQuestionName(ratingQuestionView, questionName);
					RatingBar ratingBar = (RatingBar) ratingQuestionView.findViewById(R.id.survey_rating_bar);
					// The stored string is parsed as a float, e.g. "4" gives 4.0 stars.
					if (answer != null) ratingBar.setRating(Float.valueOf(answer));
					ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener()
					{
						@Override
						public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser)
						{
							// The rating is truncated to an int, so 3.5 is stored as "3".
							answers.put(questionId, String.valueOf((int) rating));
						}
					});
					ratingQuestionView.setVisibility(View.VISIBLE);
					break;
			}
		}


		private void setQuestionName(View questionView, String questionName)
		{
			((TextView) questionView.findViewById(R.id.survey_question_label)).setText(questionName);
		}


		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent)
		{
			// Inflates a row that holds all four question sub-views.
			View v = LayoutInflater.from(context).inflate(R.layout.survey_question_list_item, parent, false);
			bindView(v, context, cursor);
			return v;
		}
	}


	/**
	 * Maps question id to answer text; a null value means the user cleared the answer.
	 */
	private class AnswerMap extends HashMap<String, String>
	{
		/**
		 * Copies every entry, nulls included, so a cleared answer is restored as cleared.
		 */
		public Bundle getBundle() {
			Bundle bundle =  new Bundle();

			for (Map.Entry<String, String> entry : this.entrySet()) {
				bundle.putString(entry.getKey(), entry.getValue());
			}

			return bundle;
		}

		/**
		 * Builds one row per answer. For example, eventId 0, surveyId 7 and {"12": "yes"} give
		 * survey_question_id "12", event_id NULL, survey_id 7 and answer "yes". The NULL event_id
		 * matches the "event_id IS NULL" queries used when saving.
		 */
		public List<ContentValues> toContentValues(long eventId, long surveyId) {
			List<ContentValues> answers = new ArrayList<ContentValues>(this.size());

			for (Map.Entry<String, String> entry : this.entrySet()) {
				// Sized for these four columns plus the "id" that createOrUpdateSurveyAnswers adds
				// to rows that become updates.
				ContentValues contentValues = new ContentValues(5);
				contentValues.put("survey_question_id", entry.getKey());
				if (eventId > 0) {
					contentValues.put("event_id", eventId);
				} else {
					contentValues.putNull("event_id");
				}
				contentValues.put("survey_id", surveyId);
				contentValues.put("answer", entry.getValue());
				answers.add(contentValues);
			}

			return answers;
		}
	}


	private class SurveyResponseSubmissionListener implements View.OnClickListener {
		SurveyQuestionCursorAdapter adapter;

		public SurveyResponseSubmissionListener(SurveyQuestionCursorAdapter adapter) {
			this.adapter = adapter;
		}

		@Override
		public void onClick(View v) {
			AnswerMap answers = adapter.getAnswers();

			// With no answer touched nothing is written, but the screen still closes.
			if (answers.size() > 0) {
				long eventId = getIntent().getLongExtra("event_id", 0L);
				long surveyId = getIntent().getLongExtra("survey_id", 0L);

				// The response row is written before its answers, and both use the ids read from
				// the intent.
				findOrCreateSurveyResponse(eventId, surveyId);
				List<ContentValues> values = answers.toContentValues(eventId, surveyId);
				createOrUpdateSurveyAnswers(eventId, surveyId, values);
				Scheduler.scheduleExecution(SurveyActivity.this, UserEntityUploadService.class, 15, TimeUnit.SECONDS);
			}

			onBackPressed();
		}

		/**
		 * Every answer starts as an insert; an answer whose question id already has a stored row
		 * for this survey and event gets that row's id and becomes an update. For example, answers
		 * for questions 3 and 5 with a stored row 40 for question 5 give one update (id 40) and
		 * one insert (question 3).
		 */
		void createOrUpdateSurveyAnswers(long eventId, long surveyId, Collection<ContentValues> answers) {
			Uri surveyAnswersUri = SurveyAnswerProvider.getContentUri(getActiveGathering().getId());
			ArrayList<ContentValues> creates = new ArrayList<ContentValues>(answers);
			ArrayList<ContentValues> updates = new ArrayList<ContentValues>();
			Cursor existingAnswers;

			if (eventId > 0) {
				existingAnswers = getContentResolver().query(surveyAnswersUri, new String[]{"id", "survey_question_id"},
						"survey_id = ? AND event_id = ?", new String[]{String.valueOf(surveyId), String.valueOf(eventId)}, null);
			} else {
				existingAnswers = getContentResolver().query(surveyAnswersUri, new String[]{"id", "survey_question_id"},
						"survey_id = ? AND event_id IS NULL", new String[]{String.valueOf(surveyId)}, null);
			}
			for (int row = 0; row < existingAnswers.getCount(); row++) {
				existingAnswers.moveToPosition(row);
				String questionId = existingAnswers.getString(1);
				for (ContentValues values : answers) {
					if (values.get("survey_question_id").equals(questionId)) {
						// The row id travels inside the values, because updateRecords passes no
						// selection.
						values.put("id", existingAnswers.getInt(0));
						updates.add(values);
					}
				}
			}
			existingAnswers.close();
			// The creates list holds the same objects as updates, so removeAll drops exactly the
			// answers that were matched.
			creates.removeAll(updates);
			updateRecords(surveyAnswersUri, updates);
			createRecords(surveyAnswersUri, creates);
		}

		/**
		 * Finds this survey's response row for the event, or for a NULL event when eventId is 0 or
		 * less. An existing row only gets a new dirty_at; otherwise a row is inserted with the
		 * event and survey ids and the event URI is notified. An upload is scheduled in both
		 * cases.
		 */
		void findOrCreateSurveyResponse(long eventId, long surveyId) {
			Cursor eventSurveyResponses;
			long surveyResponseId = 0;

			if (eventId > 0) {
				eventSurveyResponses = getContentResolver().query(SurveyResponseProvider.getContentUri(getActiveGathering().getId()), new String[]{"id", "_id"}, "survey_id = ? AND event_id = ?", new String[]{String.valueOf(surveyId), String.valueOf(eventId)}, null);
			} else {
				eventSurveyResponses = getContentResolver().query(SurveyResponseProvider.getContentUri(getActiveGathering().getId()), new String[]{"id", "_id"}, "survey_id = ? AND event_id IS NULL", new String[]{String.valueOf(surveyId)}, null);
			}

			if ((eventSurveyResponses != null) && eventSurveyResponses.moveToFirst()) {
				surveyResponseId = eventSurveyResponses.getLong(0);
			}

			if (eventSurveyResponses != null) {
				eventSurveyResponses.close();
			}

			// dirty_at is the current time in the server date format.
			String currentDate = DateFormats.getServerFormat().format(new Date());
			ContentValues surveyResponse = new ContentValues();
			surveyResponse.put("dirty_at", currentDate);

			if (surveyResponseId > 0) {
				getContentResolver().update(SurveyResponseProvider.getContentUri(getActiveGathering().getId()), surveyResponse, "id = ?", new String[]{String.valueOf(surveyResponseId)});
			} else {
				if (eventId > 0) {
					surveyResponse.put("event_id", eventId);
				} else {
					surveyResponse.putNull("event_id");
				}
				surveyResponse.put("survey_id", surveyId);

				getContentResolver().insert(SurveyResponseProvider.getContentUri(getActiveGathering().getId()), surveyResponse);

				// Only an insert notifies the event's URI; with eventId 0 the URI is built with 0.
				getContentResolver().notifyChange(EventProvider.getContentUri(getActiveGathering().getId(), eventId), null);
			}

			UploadManager.scheduleUpload(SurveyActivity.this);
		}

		void createRecords(Uri uri, Collection<ContentValues> values) {
			ContentValues[] contentValues = new ContentValues[values.size()];

			values.toArray(contentValues);
			// When every answer was an update, this is called with an empty array.
			getContentResolver().bulkInsert(uri, contentValues);
		}

		void updateRecords(Uri uri, ArrayList<ContentValues> values) {
			for (ContentValues v : values) {
				// No selection is given; the row to update is named only by the "id" inside v.
				getContentResolver().update(uri, v, null, null);
			}
		}
	}


}
