/*
 * Base for profile edit screens: subclasses supply the field descriptors and the photo field, and
 * this class keeps the chosen photo across recreation and uploads the edited profile. A photo
 * picked through ImageSelectionManager is stored in currentPhotoUri and previewed by the photo
 * descriptor. UploadProfileTask builds a multipart request with an optional scaled, rotated JPEG
 * part and a JSON profile part, then posts it to the resource dependency's URI. On a 200 or 201 it
 * refreshes the local resource from the response body, syncs the gathering and closes the screen.
 * The progress dialog field is shared between the task and onPause.
 */
package com.zenmebex.android.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import com.zenmebex.android.R;
import com.zenmebex.android.api.GsonRequestBody;
import com.zenmebex.android.data.ResourceDependency;
import com.zenmebex.android.data.mappings.IJsonRecord;
import com.zenmebex.android.descriptors.EditFieldDescriptor;
import com.zenmebex.android.descriptors.EditPhotoFieldDescriptor;
import com.zenmebex.android.util.ImageSelectionManager;
import com.zenmebex.android.util.Log;
import com.zenmebex.android.util.PermissionManager;
import com.zenmebex.android.util.UI;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Locale;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.Response;

public abstract class ProfileEditActivity extends FeatureActivity {

	/**
	 * Created in the task's onPreExecute and nulled in onPause, so onPostExecute checks for null
	 * before dismissing.
	 */
	ProgressDialog progressDialog;

	public ProfileEditActivity(String featureId, boolean autoTracking) {
		super(featureId, autoTracking);
	}

	/**
	 * Path of the selected photo, where null means no photo part is sent, and it is cleared after
	 * a successful upload.
	 */
	Uri currentPhotoUri;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runtime permission requests exist only from API 23 (M), so older devices skip this.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			PermissionManager.requestCameraPermission(this, 103);
	}


	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		if (currentPhotoUri != null) {
			// Kept as a string in the bundle and parsed back with Uri.parse in
			// onRestoreInstanceState.
			savedInstanceState.putString("currentPhotoUri", currentPhotoUri.toString());
		}

		// Each descriptor writes its own field values into the shared bundle, and
		// onRestoreInstanceState hands the same bundle back to the descriptors in the same way.
		final List<EditFieldDescriptor> fieldDescriptors = getFieldDescriptors();
		for(EditFieldDescriptor fieldDescriptor : fieldDescriptors) {
			fieldDescriptor.onSaveInstanceState(savedInstanceState);
		}

	}


	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		final String photoPathString = savedInstanceState.getString("currentPhotoUri");
		if (photoPathString != null) {
			currentPhotoUri = Uri.parse(photoPathString);
		}

		final List<EditFieldDescriptor> fieldDescriptors = getFieldDescriptors();
		for(EditFieldDescriptor fieldDescriptor : fieldDescriptors) {
			fieldDescriptor.onRestoreInstanceState(savedInstanceState);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// The dialog belongs to this activity's window, so it is dismissed on pause and the
		// reference dropped, and a task that finishes later sees null and skips the dismiss.
		if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();

		progressDialog = null;
	}

    abstract public List<EditFieldDescriptor> getFieldDescriptors();

	@Override
	String getTrackingScreen() {
		return String.format("%s/edit", featureId);
	}

	@Override
	String getTrackingTitle() {
		return String.format("%s - Edit", getFeature().getLabel());
	}

	@Override
	String getTrackingPath() {
		// The active gathering's id fills the second number of the path.
		return String.format(Locale.US, "/apps/%d/gatherings/%d/profile/edit", 783, getActiveGathering().getId());
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// Only successful picks are handled, and a null URI from ImageSelectionManager keeps the
		// previously chosen photo.
		if (resultCode == RESULT_OK) {
			final EditPhotoFieldDescriptor editPhotoFieldDescriptor = getEditPhotoFieldDescriptor();
			final Uri selectedImageUri = ImageSelectionManager.activityResult(this, requestCode, data);
			if (selectedImageUri != null) {
				currentPhotoUri = selectedImageUri;
				editPhotoFieldDescriptor.displayImage(selectedImageUri);
			}
		}
	}

	public abstract EditPhotoFieldDescriptor getEditPhotoFieldDescriptor();

	/**
	 * Uploads off the main thread. Only params[0] is read, and it returns the HTTP status, or 0
	 * when an IOException occurs before a response code is read.
	 */
	class UploadProfileTask extends AsyncTask<IJsonRecord, Void, Integer> {

		final ProfileEditActivity activity;
		/**
		 * The application context is kept for string lookups and the toast in onPostExecute, which
		 * may run as finish() closes the activity.
		 */
		Context appContext;
		ResourceDependency resourceDependency;

		public UploadProfileTask(final ProfileEditActivity activity, final ResourceDependency resourceDependency) {
			this.activity = activity;
			appContext = getApplicationContext();
			this.resourceDependency = resourceDependency;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The last two arguments make it indeterminate and not cancelable, so the user cannot
			// dismiss it while the request runs.
			progressDialog = ProgressDialog.show(activity, null, activity.getString(R.string.saving)+"...", true, false);
		}

		@Override
		protected Integer doInBackground(final IJsonRecord... params) {
			Response response = null;
			Integer status = 0;
			try {

				final MultipartBody.Builder builder = new MultipartBody.Builder();

				if (currentPhotoUri != null) {

					// Orientation is read from the original file before scaling, and then applied
					// by rotating the scaled bitmap.
					final int orientation = UI.getPhotoOrientation(currentPhotoUri.getPath());

					final File f = new File(currentPhotoUri.getPath());
					final String photoName = f.getName();

					final Uri uri = Uri.fromFile(f);
					Bitmap myBitmap = UI.scaleBitmap(activity, uri, 600);
					if (myBitmap == null) {
						return status;
					}
					myBitmap = UI.rotateBitmap(myBitmap, orientation);
					assert (myBitmap != null);

					final ByteArrayOutputStream bos = new ByteArrayOutputStream();
					// Compressed as JPEG at quality 85 to match the part's image/jpeg media type,
					// and the original file name is kept as the part's file name.
					myBitmap.compress(Bitmap.CompressFormat.JPEG, 85, bos);
					final byte[] photo = bos.toByteArray();
					builder.addFormDataPart("photo", photoName, RequestBody.create(MediaType.parse("image/jpeg"), photo));

				}

				// The profile record is serialized by GsonRequestBody into the "profile" form
				// field, with no file name.
				builder.addFormDataPart("profile", null, GsonRequestBody.createFromObject(params[0]));

				response = getActiveGathering().getEndpoint().multipartPost(resourceDependency.getResourceUri(), builder.build());

				status = response.code();

				// Only 200 and 201 update local data, and any other status is returned as is for
				// onPostExecute to report as an error.
				switch (status) {
					case 200:
					case 201:
						resourceDependency.update(activity.getResources(), activity.getContentResolver(), response.body().byteStream());
						break;
				}

			} catch (IOException e) {
				Log.printStackTrace(e);
			} finally {
				// Closing the body releases the connection on every path, including after update
				// has read the stream.
				if (response != null) response.body().close();
			}

			return status;
		}

		@Override
		protected void onPostExecute(final Integer result) {
			if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
			String msg = null;

			// On success the photo is cleared so a later save does not resend it, then the
			// gathering is synced and the screen finishes. Any other value, including 0 from an
			// IOException, shows the error toast.
			switch (result) {
				case 200:
				case 201:
					if (activity != null) {
						currentPhotoUri = null;
						msg = appContext.getResources().getString(R.string.profile_updated);

					    syncGathering();
						finish();
					}
					break;
				default:
					msg = appContext.getResources().getString(R.string.profile_update_error);
					break;
			}

			if (msg != null) {
				Toast.makeText(appContext, msg, Toast.LENGTH_LONG).show();
			}
		}
	}
}
