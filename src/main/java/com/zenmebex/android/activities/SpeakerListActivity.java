/*
 * Hosts the speaker list and connects its search menu action to the list fragment. onCreate finds
 * the SpeakerListFragment in the layout and keeps it as the search observer; onCreateOptionsMenu
 * then builds a SearchActionProvider on the search item and hands it that observer, so it relies
 * on onCreate having run first.
 */
package com.zenmebex.android.activities;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.zenmebex.android.R;
import com.zenmebex.android.action_providers.ISearchActionObserver;
import com.zenmebex.android.action_providers.SearchActionProvider;
import com.zenmebex.android.fragments.SpeakerListFragment;

public class SpeakerListActivity extends FeatureActivity
{
  ISearchActionObserver searchActionObserver;

  public SpeakerListActivity()
  {
    super("speakers", false);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.speakers_view);
    // The cast requires the search_fragment in speakers_view to be a SpeakerListFragment.
    searchActionObserver =
      (SpeakerListFragment) getSupportFragmentManager().findFragmentById(R.id.search_fragment);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    getMenuInflater().inflate(R.menu.speakers_menu, menu);
    MenuItem searchMenuItem =  menu.findItem(R.id.action_search);
    SearchActionProvider searchActionProvider =
      new SearchActionProvider(this, searchMenuItem);
    searchActionProvider.setSearchObserver(searchActionObserver);
    searchActionProvider.setHint(R.string.hint_search);
    return super.onCreateOptionsMenu(menu);
  }
}
