package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Stand-in for the unserved SlidingMenu library: a FrameLayout holding the screen's content, a
 * menu on the left and, in LEFT_RIGHT mode, a secondary menu on the right. Showing a menu lays it
 * over the content at its side, as wide as this view less the behind offset; the content is
 * dimmed by the fade degree and the shadow drawable is drawn along the menu's inner edge. A tap
 * on the content beside an open menu, or showContent, closes it. With TOUCHMODE_MARGIN a swipe
 * that starts within the margin threshold of an edge opens that edge's menu. Menus slide in and
 * out when animated; there is no dragging.
 */
public class SlidingMenu extends FrameLayout {

    /** Modes: a left menu only, or a left menu and a secondary right menu. */
    public static final int LEFT = 0;
    public static final int LEFT_RIGHT = 2;

    /** Touch modes: open by a swipe from the edge margin, or by calls only. */
    public static final int TOUCHMODE_MARGIN = 0;
    public static final int TOUCHMODE_NONE = 2;

    /**
     * Styles for attachToActivity. Both put the menu in the activity's content frame, below the
     * action bar.
     */
    public static final int SLIDING_WINDOW = 0;
    public static final int SLIDING_CONTENT = 1;

    public interface OnOpenListener {
        void onOpen();
    }

    public interface OnCloseListener {
        void onClose();
    }

    static final int NO_EDGE = 0;
    static final int LEFT_EDGE = 1;
    static final int RIGHT_EDGE = 2;

    final FrameLayout content;
    final FrameLayout menu;
    final FrameLayout secondaryMenu;
    // The menu currently shown, or null while the content is shown.
    FrameLayout shownMenu;

    int mode = LEFT;
    int touchModeAbove = TOUCHMODE_MARGIN;
    int touchmodeMarginThreshold;
    int behindOffset;
    int shadowWidth;
    Drawable shadowDrawable;
    Drawable secondaryShadowDrawable;
    float fadeDegree;

    OnOpenListener onOpenListener;
    OnOpenListener secondaryOnOpenListener;
    OnCloseListener onCloseListener;

    final int touchSlop;
    float touchDownX;
    int touchEdge = NO_EDGE;
    boolean tapBesideMenu;

    public SlidingMenu(Context context) {
        super(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        touchmodeMarginThreshold = (int) (48 * context.getResources().getDisplayMetrics().density);

        content = new FrameLayout(context);
        menu = new FrameLayout(context);
        secondaryMenu = new FrameLayout(context);
        // Clickable menus keep taps on a menu's empty space from reaching the content below.
        menu.setClickable(true);
        secondaryMenu.setClickable(true);
        menu.setVisibility(GONE);
        secondaryMenu.setVisibility(GONE);
        addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(menu, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.LEFT));
        addView(secondaryMenu, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.RIGHT));
    }

    /**
     * Moves the views the activity has set as its content into this menu's content, and puts this
     * menu in their place in the activity's content frame. Call it once the content is set.
     */
    public void attachToActivity(Activity activity, int slideStyle) {
        ViewGroup frame = (ViewGroup) activity.findViewById(android.R.id.content);
        if (getParent() == frame) {
            return;
        }
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
        while (frame.getChildCount() > 0) {
            View view = frame.getChildAt(0);
            frame.removeViewAt(0);
            content.addView(view);
        }
        frame.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setContent(View view) {
        content.removeAllViews();
        content.addView(view);
    }

    public void setContent(int layoutResId) {
        content.removeAllViews();
        LayoutInflater.from(getContext()).inflate(layoutResId, content, true);
    }

    public void setMenu(View view) {
        menu.removeAllViews();
        menu.addView(view);
    }

    public void setMenu(int layoutResId) {
        menu.removeAllViews();
        LayoutInflater.from(getContext()).inflate(layoutResId, menu, true);
    }

    public void setSecondaryMenu(View view) {
        secondaryMenu.removeAllViews();
        secondaryMenu.addView(view);
    }

    public void setSecondaryMenu(int layoutResId) {
        secondaryMenu.removeAllViews();
        LayoutInflater.from(getContext()).inflate(layoutResId, secondaryMenu, true);
    }

    public void setMode(int mode) {
        this.mode = mode;
        if (mode != LEFT_RIGHT && shownMenu == secondaryMenu) {
            showContent(false);
        }
    }

    public void setTouchModeAbove(int touchMode) {
        touchModeAbove = touchMode;
    }

    public void setTouchmodeMarginThreshold(int pixels) {
        touchmodeMarginThreshold = pixels;
    }

    public void setBehindOffsetRes(int dimenResId) {
        behindOffset = getResources().getDimensionPixelSize(dimenResId);
        requestLayout();
    }

    public void setShadowWidthRes(int dimenResId) {
        shadowWidth = getResources().getDimensionPixelSize(dimenResId);
        invalidate();
    }

    public void setShadowDrawable(int drawableResId) {
        shadowDrawable = getResources().getDrawable(drawableResId, getContext().getTheme());
        invalidate();
    }

    public void setSecondaryShadowDrawable(int drawableResId) {
        secondaryShadowDrawable = getResources().getDrawable(drawableResId, getContext().getTheme());
        invalidate();
    }

    /** How much the content is darkened while a menu is open, from 0 (not) to 1 (black). */
    public void setFadeDegree(float degree) {
        fadeDegree = degree;
        invalidate();
    }

    public void setOnOpenListener(OnOpenListener listener) {
        onOpenListener = listener;
    }

    public void setSecondaryOnOpenListner(OnOpenListener listener) {
        secondaryOnOpenListener = listener;
    }

    public void setOnCloseListener(OnCloseListener listener) {
        onCloseListener = listener;
    }

    public boolean isMenuShowing() {
        return shownMenu != null;
    }

    public boolean isSecondaryMenuShowing() {
        return shownMenu == secondaryMenu;
    }

    public void toggle() {
        if (isMenuShowing()) {
            showContent();
        } else {
            showMenu();
        }
    }

    public void showMenu() {
        showMenu(true);
    }

    public void showMenu(boolean animate) {
        open(menu, onOpenListener, animate);
    }

    /** Does nothing unless the mode is LEFT_RIGHT. */
    public void showSecondaryMenu() {
        showSecondaryMenu(true);
    }

    public void showSecondaryMenu(boolean animate) {
        if (mode == LEFT_RIGHT) {
            open(secondaryMenu, secondaryOnOpenListener, animate);
        }
    }

    public void showContent() {
        showContent(true);
    }

    /** Closes the open menu and tells the close listener; does nothing when none is open. */
    public void showContent(boolean animate) {
        if (shownMenu == null) {
            return;
        }
        FrameLayout closing = shownMenu;
        shownMenu = null;
        close(closing, animate);
        invalidate();
        if (onCloseListener != null) {
            onCloseListener.onClose();
        }
    }

    void open(FrameLayout target, OnOpenListener listener, boolean animate) {
        // Already open: nothing changes and the listener is not told again.
        if (shownMenu == target) {
            return;
        }
        if (shownMenu != null) {
            close(shownMenu, false);
        }
        shownMenu = target;
        target.animate().cancel();
        target.setVisibility(VISIBLE);
        int distance = getWidth() - behindOffset;
        if (animate && distance > 0) {
            target.setTranslationX(target == menu ? -distance : distance);
            target.animate().translationX(0);
        } else {
            target.setTranslationX(0);
        }
        invalidate();
        if (listener != null) {
            listener.onOpen();
        }
    }

    void close(final FrameLayout target, boolean animate) {
        target.animate().cancel();
        int distance = getWidth() - behindOffset;
        if (animate && distance > 0) {
            target.animate().translationX(target == menu ? -distance : distance).withEndAction(new Runnable() {
                @Override
                public void run() {
                    // It may have been opened again while sliding out.
                    if (shownMenu != target) {
                        target.setVisibility(GONE);
                        target.setTranslationX(0);
                    }
                }
            });
        } else {
            target.setTranslationX(0);
            target.setVisibility(GONE);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int menuWidth = Math.max(0, MeasureSpec.getSize(widthMeasureSpec) - behindOffset);
        menu.getLayoutParams().width = menuWidth;
        secondaryMenu.getLayoutParams().width = menuWidth;
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        boolean result = super.drawChild(canvas, child, drawingTime);
        if (child == content && shownMenu != null && fadeDegree > 0) {
            canvas.drawColor(Color.argb((int) (Math.min(fadeDegree, 1f) * 255), 0, 0, 0));
        } else if (child == shownMenu && shadowWidth > 0) {
            int edge;
            Drawable shadow;
            if (child == menu) {
                edge = (int) (child.getRight() + child.getTranslationX());
                shadow = shadowDrawable;
            } else {
                edge = (int) (child.getLeft() + child.getTranslationX()) - shadowWidth;
                shadow = secondaryShadowDrawable;
            }
            if (shadow != null) {
                shadow.setBounds(edge, child.getTop(), edge + shadowWidth, child.getBottom());
                shadow.draw(canvas);
            }
        }
        return result;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return trackTouch(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        trackTouch(event);
        return true;
    }

    /** Returns true once the touch is this menu's: a tap beside an open menu, or an edge swipe. */
    boolean trackTouch(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touchDownX = event.getX();
                touchEdge = NO_EDGE;
                tapBesideMenu = false;
                if (shownMenu != null) {
                    float left = shownMenu.getLeft() + shownMenu.getTranslationX();
                    tapBesideMenu = touchDownX < left || touchDownX >= left + shownMenu.getWidth();
                    return tapBesideMenu;
                }
                if (touchModeAbove == TOUCHMODE_MARGIN) {
                    if (touchDownX <= touchmodeMarginThreshold) {
                        touchEdge = LEFT_EDGE;
                    } else if (mode == LEFT_RIGHT && touchDownX >= getWidth() - touchmodeMarginThreshold) {
                        touchEdge = RIGHT_EDGE;
                    }
                }
                return false;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getX() - touchDownX;
                if (touchEdge == LEFT_EDGE && dx > touchSlop) {
                    touchEdge = NO_EDGE;
                    showMenu(true);
                    return true;
                } else if (touchEdge == RIGHT_EDGE && -dx > touchSlop) {
                    touchEdge = NO_EDGE;
                    showSecondaryMenu(true);
                    return true;
                }
                return false;
            case MotionEvent.ACTION_UP:
                touchEdge = NO_EDGE;
                if (tapBesideMenu) {
                    tapBesideMenu = false;
                    showContent(true);
                    return true;
                }
                return false;
            case MotionEvent.ACTION_CANCEL:
                touchEdge = NO_EDGE;
                tapBesideMenu = false;
                return false;
            default:
                return false;
        }
    }
}
