package com.zenmebex.android.widget;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.zenmebex.android.Activity;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

/**
 * Screen with a sliding menu behind its content. The menu is built in onCreate, filled by
 * setBehindContentView, and takes the content into itself in onPostCreate, once the subclass has
 * set it.
 */
public class SlidingFragmentActivity extends Activity {

    SlidingMenu slidingMenu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        slidingMenu = new SlidingMenu(this);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        slidingMenu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
    }

    public SlidingMenu getSlidingMenu() {
        return slidingMenu;
    }

    public void setBehindContentView(int layoutResId) {
        slidingMenu.setMenu(getLayoutInflater().inflate(layoutResId, null));
    }

    public void showMenu() {
        slidingMenu.showMenu();
    }

    /**
     * Routed through setContentView(View), so subclasses that handle the content view there see
     * layouts set by id too.
     */
    @Override
    public void setContentView(int layoutResId) {
        setContentView(getLayoutInflater().inflate(layoutResId, null));
    }

    @Override
    public void setContentView(View view) {
        setAboveContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        setAboveContentView(view, params);
    }

    /**
     * Once the menu holds the content, new content goes into the menu rather than replacing it in
     * the window.
     */
    private void setAboveContentView(View view, ViewGroup.LayoutParams params) {
        if (slidingMenu != null && slidingMenu.getParent() != null) {
            view.setLayoutParams(params);
            slidingMenu.setContent(view);
        } else {
            super.setContentView(view, params);
        }
    }

    /**
     * Views of the menu are found too, also before the menu is attached in onPostCreate (e.g. the
     * notes fragment's container).
     */
    @Override
    public <T extends View> T findViewById(int id) {
        T view = super.findViewById(id);
        if (view == null && slidingMenu != null) {
            view = slidingMenu.findViewById(id);
        }
        return view;
    }

    @Override
    public void onBackPressed() {
        if (slidingMenu.isMenuShowing()) {
            slidingMenu.showContent();
        } else {
            super.onBackPressed();
        }
    }
}
