/*
 * Shows the items of one news feed. A CursorLoader reads the feed's name and URL from the news
 * feed provider for the "news_feed_id" extra. On the first row it sets the title, records a view
 * and starts FeedLoader, which downloads and parses the feed off the UI thread and refills the
 * list adapter. Tapping an item opens its link in BrowserActivity, and tracking reports the same
 * feed id.
 */
package com.zenmebex.android.activities;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ernieyu.feedparser.Feed;
import com.ernieyu.feedparser.FeedParser;
import com.ernieyu.feedparser.FeedParserFactory;
import com.ernieyu.feedparser.Item;
import com.zenmebex.android.R;
import com.zenmebex.android.data.configuration.ColorMap;
import com.zenmebex.android.data.providers.NewsFeedProvider;
import com.zenmebex.android.util.ApiCompatability;
import com.zenmebex.android.util.CursorHelper;
import com.zenmebex.android.util.DateFormats;
import com.zenmebex.android.util.Log;
import com.zenmebex.android.util.UI;
import com.zenmebex.android.widget.AlertActivity;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class NewsFeedActivity extends FeatureActivity {
    private long newsFeedId;
    ArrayAdapter<Item> adapter;

    public NewsFeedActivity() {
        super("news_feeds", false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.basic_list_fragment);
        // 0 when the extra is missing; the value is used both in the content URI and in the
        // tracking path.
        newsFeedId = getIntent().getLongExtra("news_feed_id", 0);

        final Map<Integer, ColorMap.TextColor> textColors = new HashMap<Integer, ColorMap.TextColor>();
        textColors.put(R.id.title, ColorMap.TextColor.PRIMARY);
        textColors.put(R.id.excerpt, ColorMap.TextColor.BODY);
        adapter = new ArrayAdapter<Item>(this, android.R.layout.simple_list_item_1) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view;
                // Recycled rows already carry their holder and colors; only newly inflated rows
                // get text colors and a holder.
                if (convertView != null) {
                    view = convertView;
                } else {
                    view = getLayoutInflater().inflate(R.layout.news_item, parent, false);
                    UI.setTextColors(getGatheringDesign().getColors(), view, textColors);
                    view.setTag(new NewsViewHolder(view));
                }
                Item item = getItem(position);
                NewsViewHolder holder = (NewsViewHolder) view.getTag();

                // Example: an item with a publication date and the description "<p>Hi</p>" shows
                // "<formatted date> - Hi". Without a date it is just "Hi", because Html.fromHtml
                // drops the markup.
                StringBuilder excerpt = new StringBuilder();
                if (item.getPubDate() != null) {
                    excerpt.append(DateFormats.getLocaleFormat().format(item.getPubDate())).append(" - ");
                }
                excerpt.append(Html.fromHtml(item.getDescription()).toString());

                holder.title.setText(item.getTitle());
                holder.excerpt.setText(excerpt);
                return view;
            }
        };

        ListView list = (ListView) findViewById(android.R.id.list);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Item item = adapter.getItem(position);
                Intent intent = new Intent(NewsFeedActivity.this, BrowserActivity.class);
                intent.putExtra("feature_id", "news_feeds");
                intent.putExtra("url", item.getLink());
                startActivity(intent);
            }
        });
        list.setAdapter(adapter);
        // Extras are passed as loader args, but NewsFeedLoader reads the id from the field
        // instead.
        getSupportLoaderManager().initLoader(generateLoaderId(), getIntent().getExtras(), new NewsFeedLoader());
    }

    @Override
    String getTrackingScreen() {
        return String.format("%s/show", featureId);
    }

    @Override
    String getTrackingTitle() {
        return String.format("%s - %s", getFeature().getLabel(), getTitle());
    }

    @Override
    String getTrackingPath() {
        return String.format("/apps/%d/gatherings/%d/news_feeds/%d", 783, getActiveGathering().getId(), newsFeedId);
    }

    class NewsFeedLoader implements LoaderManager.LoaderCallbacks<Cursor> {
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            String[] projection = { "news_feeds._id", "name", "feed_url" };
            Uri contentUri = NewsFeedProvider.getContentUri(getActiveGathering().getId(), newsFeedId);

            return new CursorLoader(NewsFeedActivity.this, contentUri, projection,
                    null, null, null);
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
            // Only the first row is read, since the URI already names a single feed.
            if (cursor.moveToFirst()) {
                CursorHelper c = new CursorHelper(cursor);
                setTitle(c.getString("name"));
                new FeedLoader() {
                    @Override
                    protected void onLoadFailed() {
                        AlertActivity.show(NewsFeedActivity.this, "This feed is unavailable right now. Try again later.");
                    }

                    @Override
                    protected void onLoadFinished(Feed feed) {
                        // The list is cleared even when the feed is null, so a failed download
                        // leaves an empty list.
                        adapter.clear();
                        if (feed != null)
                            ApiCompatability.addAll(adapter, feed.getItemList());
                    }
                }.execute(c.getString("feed_url"));
                trackView();
                // Stops the loader so later changes to the feed's row do not start another
                // download.
                loader.stopLoading();
            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
        }
    }

    /**
     * Subclasses supply the result callbacks. Progress is used only as a failure signal: false
     * means the download or parse threw.
     */
    abstract class FeedLoader extends AsyncTask<String, Boolean, Feed> {
        @Override
        protected Feed doInBackground(String... params) {
            HttpURLConnection connection = null;
            Feed feed = null;
            try {
                URL url = new URL(params[0]);
                connection = (HttpURLConnection) url.openConnection();
                assert connection.getResponseCode() == HttpURLConnection.HTTP_OK;
                InputStream stream = connection.getInputStream();
                FeedParser parser = FeedParserFactory.newParser();
                feed = parser.parse(stream);
            } catch (Exception e) {
                // Posted before the result, so onLoadFailed shows the alert first and
                // onPostExecute then runs with a null feed.
                publishProgress(false);
                Log.printStackTrace(e);
            } finally {
                if (connection != null) {
                    // The connection is disconnected whether parsing succeeded or not.
                    connection.disconnect();
                }
            }
            return feed;
        }

        @Override
        protected void onProgressUpdate(Boolean... values) {
            if (!values[0]) {
                onLoadFailed();
            }
        }

        @Override
        protected void onPostExecute(Feed feed) {
            onLoadFinished(feed);
        }

        abstract protected void onLoadFinished(Feed feed);

        abstract protected void onLoadFailed();
    }

    /**
     * Caches the two text views of a row so getView does not look them up on every bind.
     */
    static class NewsViewHolder {
        TextView title;
        TextView excerpt;

        public NewsViewHolder(View view) {
            title = (TextView) view.findViewById(R.id.title);
            excerpt = (TextView) view.findViewById(R.id.excerpt);
        }
    }
}
