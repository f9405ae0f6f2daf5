package com.zenmebex.android.action_providers;

/**
 * Receives the text of the search field each time it changes; an empty string means no search.
 */
public interface ISearchActionObserver {
    void onSearch(String text);
}
