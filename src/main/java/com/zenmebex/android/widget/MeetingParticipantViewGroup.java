/*
 * Vertical container holding four participant sections (attendee, exhibitor, speaker, member),
 * which it looks up by id once inflation finishes. Callers can hide all four with hideSections,
 * make some visible again, and then ask isVisibile whether anything is left to show. Both methods
 * read the fields set in onFinishInflate, so they only work on an inflated instance.
 */
package com.zenmebex.android.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.zenmebex.android.R;

public class MeetingParticipantViewGroup extends LinearLayout {

    public View attendeeSection;
    public View exhibitorSection;
    public View speakerSection;
    public View memberSection;

    public MeetingParticipantViewGroup(Context context) {
        super(context);
    }

    public MeetingParticipantViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public MeetingParticipantViewGroup(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public MeetingParticipantViewGroup(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
    }

    /**
     * True when at least one section is not GONE; an INVISIBLE section still counts, because only
     * GONE is excluded.
     */
    public boolean isVisibile() {
        return attendeeSection.getVisibility() != View.GONE || exhibitorSection.getVisibility() != View.GONE
                || speakerSection.getVisibility() != View.GONE || memberSection.getVisibility() != View.GONE;
    }

    public void hideSections() {
        attendeeSection.setVisibility(View.GONE);
        exhibitorSection.setVisibility(View.GONE);
        speakerSection.setVisibility(View.GONE);
        memberSection.setVisibility(View.GONE);
    }

    /**
     * Runs once after the XML children are attached, so every lookup here needs its id in the
     * layout; the attendee terms, exhibitor sponsor-level and exhibitor terms sub-views start out
     * hidden.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        attendeeSection = findViewById(R.id.attendee_section);
        attendeeSection.findViewById(R.id.attendee_list_category_terms).setVisibility(View.GONE);
        exhibitorSection = findViewById(R.id.exhibitor_section);
        exhibitorSection.findViewById(R.id.exhibitor_sponsor_level).setVisibility(View.GONE);
        exhibitorSection.findViewById(R.id.exhibitor_terms).setVisibility(View.GONE);
        speakerSection = findViewById(R.id.speaker_section);
        memberSection = findViewById(R.id.member_section);
    }
}
