/*
 * Builds the terms and conditions screen of the welcome flow: seventeen paragraphs, each a bold
 * heading followed by lighter body text, added to a LinearLayout inside a scroll view.
 * onCreateView does all setup only once, for the first inflate: bindViews fills the fields that
 * setupScrollListener and addTermsNotes then read. The scroll listener shows a shadow layout until
 * the content has been scrolled to its bottom. Back pops the activity's fragment back stack.
 */
package com.galsaza.view.pagesmsccontent.welcome;

import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.draverio.resources.StringDrawableResolver;
import com.galsaza.app.WAApplication;
import com.galsaza.view.custom_view.ObserveScrollView;
import com.zoundindustries.marshallvoice.R;

import io.github.inflationx.calligraphy3.CalligraphyTypefaceSpan;
import io.github.inflationx.calligraphy3.TypefaceUtils;

public class ConditionsFragment extends BaseWelcomeFragment {
    private View rootView;
    private ObserveScrollView scrollLayout;
    private RelativeLayout shadowLayout;
    private LinearLayout noteGroup;

    private void setupExtras() {
    }

    private void addTermsNotes() {
        // Terms are numbered 1 to 17 inclusive; each one produces one TextView.
        for(int terms = 1; terms <= 17; terms++) {
            TextView t = new TextView(getActivity());

            SpannableStringBuilder builder = new SpannableStringBuilder();
            String textTerms1;
            String textTerms2;
            // The resource key is zero-padded to three digits: term 3 gives the suffix "003", and
            // term 12 gives "012" through the else branch.
            if(terms < 10) {
                textTerms1 = StringDrawableResolver.resolveString("adddevice_TERMS_HIGH_NOTE_00"+terms);
                textTerms2 = StringDrawableResolver.resolveString("adddevice_TERMS_DEFAULT_NOTE_00"+terms);
            } else {
                textTerms1 = StringDrawableResolver.resolveString("adddevice_TERMS_HIGH_NOTE_0"+terms);
                textTerms2 = StringDrawableResolver.resolveString("adddevice_TERMS_DEFAULT_NOTE_0"+terms);
            }
            // The text is heading, blank line, body, blank line, and the span offsets below depend
            // on this exact layout.
            builder.append(textTerms1).append("\n\n").append(textTerms2).append("\n\n");


            CalligraphyTypefaceSpan medium = new CalligraphyTypefaceSpan(TypefaceUtils.load(WAApplication.instance.getAssets(), "fonts/marshall_bold.ttf"));
            CalligraphyTypefaceSpan light = new CalligraphyTypefaceSpan(TypefaceUtils.load(WAApplication.instance.getAssets(), "fonts/marshall_light.ttf"));

            // With a heading of length 5 and a body of length 10, bold covers 0 to 5, light covers
            // 7 to 17, and the two "\n\n" pairs at 5 to 7 and 17 to 19 stay unstyled.
            builder.setSpan(medium, 0, textTerms1.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.setSpan(light, textTerms1.length()+2, textTerms1.length()+textTerms2.length()+2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);


            t.setText(builder, TextView.BufferType.SPANNABLE);
            t.setTextColor(WAApplication.instance.getResources().getColor(R.color.color_marshall_gray));
            // The size is given in raw pixels because getDimension already returns a pixel value.
            t.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.font_16));
            // If the layout has no note_group, the views are built but nothing is shown.
            if(null != noteGroup) {
                noteGroup.addView(t);
            }
        }
    }

    @Override
    public void onBackClicked() {
        super.onBackClicked();
        if(null != getActivity()) {
            // Going back pops the previous step that was added through the host's fragment
            // transactions.
            getActivity().getSupportFragmentManager().popBackStack();
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // All binding and population happen only on the first inflate; a later onCreateView
        // returns the same view without adding the notes a second time.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_conditions, null);
            bindViews();
            setupScrollListener();
            populateNotes();
            setupNavButtons(rootView);
        }

        return rootView;
    }


    public void setupScrollListener() {
        scrollLayout.setScrollListener(new ObserveScrollView.ScrollListener() {
            @Override
            public void onScrollChanged(int i, int i1, int i2, int i3) {
                // The content is at the bottom when the scroll offset plus the visible height
                // minus both paddings equals the child's height: with a height of 1000, no padding
                // and a child of 1500, the shadow is hidden only at a scrollY of exactly 500.
                if(scrollLayout.getScrollY() == 0){
                    shadowLayout.setVisibility(View.VISIBLE);
                }

                // hide the shadow once the scroll view reaches the bottom
                if (scrollLayout.getScrollY() + scrollLayout.getHeight() - scrollLayout.getPaddingTop()
                        - scrollLayout.getPaddingBottom() == scrollLayout.getChildAt(0).getHeight()) {
                    shadowLayout.setVisibility(View.GONE);
                } else {
                    shadowLayout.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * setupExtras is called after the notes are added and currently adds nothing.
     */
    public void populateNotes() {
        addTermsNotes();
        setupExtras();
    }

    public void bindViews() {
        scrollLayout = rootView.findViewById(R.id.scroll_layout);
        shadowLayout = rootView.findViewById(R.id.shadow_layout);
        noteGroup = rootView.findViewById(R.id.note_group);
    }

}
