package com.zenmebex.android.action_providers;

import android.content.Context;
import android.support.v4.view.ActionProvider;
import android.support.v4.view.MenuItemCompat;
import android.text.Editable;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.zenmebex.android.util.SimpleTextWatcher;
import com.zenmebex.android.util.UI;

/**
 * Turns a menu item into a collapsible search field. Every change of the text goes to the search
 * observer; expanding the item focuses the field and raises the keyboard, and collapsing it clears
 * the text, so the observer then receives an empty search.
 */
public class SearchActionProvider extends ActionProvider {

    final MenuItem menuItem;
    EditText searchField;
    ISearchActionObserver searchObserver;
    int hintId;
    MenuItemCompat.OnActionExpandListener onActionExpandListener;

    public SearchActionProvider(Context context, MenuItem menuItem) {
        super(context);
        this.menuItem = menuItem;

        // The field is only shown while the item is expanded, and the item folds back into its
        // icon on collapse.
        MenuItemCompat.setShowAsAction(menuItem,
                MenuItemCompat.SHOW_AS_ACTION_IF_ROOM | MenuItemCompat.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        MenuItemCompat.setActionProvider(menuItem, this);
        MenuItemCompat.setOnActionExpandListener(menuItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                if (searchField != null) {
                    // Runs before the field is laid out in the bar, so the focus request waits
                    // until it is.
                    searchField.post(new Runnable() {
                        @Override
                        public void run() {
                            UI.activateKeyboardOnEditText(searchField);
                        }
                    });
                }
                return onActionExpandListener == null || onActionExpandListener.onMenuItemActionExpand(item);
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                if (searchField != null) {
                    hideKeyboard();
                    searchField.setText("");
                }
                return onActionExpandListener == null || onActionExpandListener.onMenuItemActionCollapse(item);
            }
        });
    }

    @Override
    public View onCreateActionView() {
        searchField = new EditText(getContext());
        searchField.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        searchField.setSingleLine(true);
        searchField.setInputType(InputType.TYPE_CLASS_TEXT);
        searchField.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        if (hintId > 0) {
            searchField.setHint(hintId);
        }

        searchField.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                if (searchObserver != null) {
                    searchObserver.onSearch(s.toString());
                }
            }
        });

        // The results already follow the typed text, so the search key only puts the keyboard
        // away.
        searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    hideKeyboard();
                    return true;
                }
                return false;
            }
        });

        return searchField;
    }

    public void setSearchObserver(ISearchActionObserver searchObserver) {
        this.searchObserver = searchObserver;
    }

    public void setHint(int hintId) {
        this.hintId = hintId;
        if (searchField != null) {
            searchField.setHint(hintId);
        }
    }

    /**
     * The listener is called after this provider has handled the expansion or collapse itself.
     */
    public void setOnActionExpandListener(MenuItemCompat.OnActionExpandListener onActionExpandListener) {
        this.onActionExpandListener = onActionExpandListener;
    }

    void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
        }
    }
}
