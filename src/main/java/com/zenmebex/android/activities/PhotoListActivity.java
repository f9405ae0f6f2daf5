/*
 * Lists a gathering's photos and is where a new one is started. onCreate runs an initial
 * FetchPhotos load only on a fresh start. The photo and comment managers follow live channel
 * events between onResume and onPause. The add-photo menu item checks camera permission,
 * identification and profile before ImageSelectionManager picks an image. onActivityResult then
 * passes the chosen Uri to PhotoComposeActivity under "selected_image_uri", the key that screen
 * reads.
 */
package com.zenmebex.android.activities;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.zenmebex.android.R;
import com.zenmebex.android.data.FetchResource;
import com.zenmebex.android.data.configuration.PhotosFeature;
import com.zenmebex.android.data.websockets.CommentManager;
import com.zenmebex.android.data.websockets.PhotoManager;
import com.zenmebex.android.fragments.ImageListBaseFragment;
import com.zenmebex.android.util.ImageSelectionManager;
import com.zenmebex.android.util.PermissionManager;

public class PhotoListActivity extends FeatureActivity {
    PhotoManager photoManager;
    CommentManager commentManager;

    public PhotoListActivity() {
        super("photos", true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.photos_view);

        photoManager = new PhotoManager(this, getActiveGathering());
        commentManager = new CommentManager(this, getActiveGathering());

        // A restored instance does not fetch again, so recreating the screen does not repeat the
        // initial load.
        if (savedInstanceState == null) {
            FetchResource fetchResource = new FetchResource(this, this.featureId);
            fetchResource.new FetchPhotos().execute();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.photos_menu, menu);

        MenuItem gridPhotoBtn = menu.findItem(R.id.menu_action_grid);
        // mutate() gives this item its own drawable state, so the white tint does not change other
        // places that use the same icon resource.
        Drawable drawable = gridPhotoBtn.getIcon().mutate();
        drawable.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
        gridPhotoBtn.setIcon(drawable);

        MenuItem addPhotoBtn = menu.findItem(R.id.menu_action_photo);
        drawable = addPhotoBtn.getIcon().mutate();
        drawable.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
        addPhotoBtn.setIcon(drawable);

        PhotosFeature feature = getFeature(PhotosFeature.class);
        // When the feature does not allow creating, the add button is hidden, not removed.
        if(!feature.allowCreating()) {
            addPhotoBtn.setVisible(false);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case R.id.menu_action_grid:
                onImageGridClick();
                result = true;
                break;
            case R.id.menu_action_photo:
                // On API 23 and later, the camera permission request with code 103 is sent without
                // waiting for its answer. The checks below run in the same call.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    PermissionManager.requestCameraPermission(this, 103);
                }
                // The checks run in order. An unauthenticated user goes to identification with a
                // login message, an authenticated user with an empty profile gets the participate
                // dialog, and only then does the image picker open.
                if (!getGDApplication().getIdentification().isAuthenticated()) {
                    Intent intent = new Intent(this, VisitorIdentificationActivity.class);
                    intent.putExtra("flash_message", getString(R.string.login_new_photo));
                    startActivity(intent);
                } else if (getGDApplication().userProfile().size() == 0) {
                    getGDApplication().openParticipateDialog(this);
                } else {
                    ImageSelectionManager.selectImage(this);
                }
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    protected void onResume() {
        super.onResume();
        photoManager.bindChannelEvents();
        // 0 is passed where PostActivity passes a post id, so comment events are followed for the
        // feature and not for one item.
        commentManager.bindChannelEvents(this.featureId, 0);
    }

    @Override
    protected void onPause() {
        super.onPause();
        photoManager.unbindChannelEvents();
        commentManager.unbindChannelEvents();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled picks are ignored. ImageSelectionManager reads requestCode and data and may
        // return null, and then nothing opens.
        if (resultCode == RESULT_OK) {
            Uri selectedImageUri = ImageSelectionManager.activityResult(this, requestCode, data);
            if (selectedImageUri != null) {
                Intent intent = new Intent(this, PhotoComposeActivity.class);
                intent.putExtra("selected_image_uri", selectedImageUri);
                startActivity(intent);
            }
        }
    }

    public void onImageGridClick() {
        Intent intent = new Intent(this, ImageActivity.class);
        // Opens ImageActivity at fragment index 1, the value read from this extra key.
        intent.putExtra(ImageListBaseFragment.Extra.FRAGMENT_INDEX, 1);
        startActivity(intent);
    }
}
