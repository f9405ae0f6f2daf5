/*
 * Binds the lead screen's rating bar and note field to `LeadActivity`'s fields by view id. `bind`
 * looks up each required view and casts it, then returns an unbinder. That unbinder nulls both
 * fields once and keeps no reference to the activity afterwards.
 */
package com.zenmebex.android.activities;

import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.zenmebex.android.R;

public class LeadActivity$$ViewBinder<T extends LeadActivity> implements ViewBinder<T> {
  @Override public Unbinder bind(final Finder finder, final T target, Object source) {
    InnerUnbinder<T> unbinder = createUnbinder(target);
    View view;
    // The third argument is the field description used in the error message if the view is missing
    // or has the wrong type.
    view = (View) finder.findRequiredView(source, R.id.lead_quality, "field 'qualityRating'");
    target.qualityRating = (RatingBar) finder.castView(view, R.id.lead_quality, "field 'qualityRating'");
    view = (View) finder.findRequiredView(source, R.id.lead_note, "field 'noteField'");
    target.noteField = (EditText) finder.castView(view, R.id.lead_note, "field 'noteField'");
    return unbinder;
  }

  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<T>(target);
  }

  protected static class InnerUnbinder<T extends LeadActivity> implements Unbinder {
    private T target;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    /**
     * A second call throws, because the stored target is cleared after the first unbind.
     */
    @Override public final void unbind() {
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
    }

    protected void unbind(T target) {
      target.qualityRating = null;
      target.noteField = null;
    }
  }
}
