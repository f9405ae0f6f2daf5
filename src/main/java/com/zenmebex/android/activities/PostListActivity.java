/*
 * Lists a gathering's posts and is where a new one is started. onCreate runs an initial FetchPosts
 * load only on a fresh start. The post and comment managers follow live channel events between
 * onResume and onPause. The add-post menu item is tinted white and hidden when the feature does
 * not allow creating. Selecting it sends users to identification or the participate dialog, and
 * only opens PostComposeActivity when the user is signed in and has a profile.
 */
package com.zenmebex.android.activities;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.zenmebex.android.R;
import com.zenmebex.android.data.FetchResource;
import com.zenmebex.android.data.configuration.PostsFeature;
import com.zenmebex.android.data.websockets.CommentManager;
import com.zenmebex.android.data.websockets.PostManager;

public class PostListActivity extends FeatureActivity {
    PostManager postManager;
    CommentManager commentManager;

    public PostListActivity() {
        super("posts", true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.posts_view);

        postManager = new PostManager(this, getActiveGathering());
        commentManager = new CommentManager(this, getActiveGathering());

        // A restored instance does not fetch again, so recreating the screen does not repeat the
        // initial load.
        if (savedInstanceState == null) {
            FetchResource fetchResource = new FetchResource(this, this.featureId);
            fetchResource.new FetchPosts().execute();
        }
    }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
      getMenuInflater().inflate(R.menu.posts_menu, menu);

      MenuItem addPostItem = menu.findItem(R.id.menu_action_post);
      // mutate() gives this item its own drawable state, so the white tint does not spread to
      // other places that use the same icon.
      Drawable drawable = addPostItem.getIcon().mutate();
      drawable.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
      addPostItem.setIcon(drawable);
      PostsFeature feature = getFeature(PostsFeature.class);
      if(!feature.allowCreating()) {
          addPostItem.setVisible(false);
      }


      return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean result;
    switch (item.getItemId()) {
      case R.id.menu_action_post:
        // The checks run in order: not authenticated goes to identification with a login message,
        // an empty profile opens the participate dialog, and otherwise the compose screen opens.
        if (!getGDApplication().getIdentification().isAuthenticated()) {
          Intent intent = new Intent(this, VisitorIdentificationActivity.class);
          intent.putExtra("flash_message", getString(R.string.login_new_post));
          startActivity(intent);
        } else if (getGDApplication().userProfile().size() == 0) {
          getGDApplication().openParticipateDialog(PostListActivity.this);
        } else {
          startActivity(new Intent(this, PostComposeActivity.class));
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

        postManager.bindChannelEvents();
        // 0 is passed where PostActivity passes a post id, so comment events are followed for the
        // whole feature.
        commentManager.bindChannelEvents(this.featureId, 0);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unbinding here matches the binding in onResume, so events are handled only while the
        // screen is in the foreground.
        postManager.unbindChannelEvents();
        commentManager.unbindChannelEvents();
    }
}
