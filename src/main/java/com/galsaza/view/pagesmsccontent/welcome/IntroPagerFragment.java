/*
 * Renders one page of a three-page welcome introduction, chosen by the "num" argument.
 * onCreateView reads the page number, inflates a separate layout for page 3, then populatePage
 * finds the views and fills titles, images and visibility for that page, and setupButtons wires
 * the buttons. The skip listener must be set through setOnSkipClickListener before the view is
 * created, because setupButtons reads it then. Only page 3 has a next button, which moves the
 * hosting WelcomeStayUpdatedActivity to its stay-updated step.
 */
package com.galsaza.view.pagesmsccontent.welcome;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zoundindustries.marshallvoice.R;

public class IntroPagerFragment extends Fragment {
    private View rootView;
    /**
     * Overwritten from the arguments in onCreateView, so the default of 1 never reaches
     * populatePage.
     */
    private int pageIndex = 1;
    private Button skipButton, nextButton;
    private RelativeLayout background;
    private TextView titleText, hintText, featureText1, featureText2;
    /**
     * Created together with the fragment, so it posts to the looper of the thread that built the
     * fragment.
     */
    private Handler handler = new Handler();
    private ImageView introImage, midImage;
    private View.OnClickListener skipClickListener;

    private void setupButtons() {
        // Whatever listener was stored when the view was created is applied; one set later does
        // not reach the button.
        skipButton.setOnClickListener(skipClickListener);
        if(nextButton != null) {
            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The cast requires the host to be WelcomeStayUpdatedActivity; the isAdded
                    // check skips clicks that arrive after the fragment has been detached.
                    if (getActivity() != null && isAdded()) {
                        ((WelcomeStayUpdatedActivity) getActivity()).showStep(WelcomeStayUpdatedActivity.STEPLINK.LINK_STAY_UPDATED, true, true);
                    }
                }
            });
        }
    }
    private Runnable hideRunnable;
    private void populatePage() {
         featureText1 = rootView.findViewById(R.id.vtxt1);
        featureText2 = rootView.findViewById(R.id.vtxt2);
         titleText = rootView.findViewById(R.id.txt_title);
         hintText = rootView.findViewById(R.id.txt_hint);
         introImage = rootView.findViewById(R.id.img_intro);
         midImage = rootView.findViewById(R.id.img_mid);
         skipButton = rootView.findViewById(R.id.btn_skip);
        background = rootView.findViewById(R.id.background);

        // Only values 1, 2 and 3 are handled; any other number leaves the layout's default texts
        // and images.
        switch (pageIndex) {
            case 1:
                titleText.setText(getString(R.string.marshall_alexa_CUSTOMISE_YOUR_SOUND));
                hintText.setText(getString(R.string.marshall_alexa_Use_the_Marshall_Voice_app_to_perfect_your_sound_according_to_the_room_you_re_in__You_can_adjust_the));
                background.setBackgroundResource(R.drawable.launchflow_background);
                introImage.setImageResource(R.drawable.deviceaddflow_intro_new_eq);
                introImage.setVisibility(View.VISIBLE);
                midImage.setVisibility(View.GONE);
                featureText1.setVisibility(View.GONE);
                featureText2.setVisibility(View.GONE);
                break;
            case 2:
                titleText.setText(getString(R.string.marshall_alexa_ALEXA_BUILT_IN));
                hintText.setText(getString(R.string.marshall_alexa_This_speaker_combines_the_legendary_sound_of_Marshall_with_the_helpfulness_of_Amazon_Alexa__and_it_s));
                background.setBackgroundResource(R.drawable.launchflow_background);
                midImage.setImageResource(R.drawable.deviceaddflow_alexa_008);
                // The dimension is already in pixels and is truncated to an int for the top
                // padding of the middle image.
                int dp_40 = (int) getResources().getDimension(R.dimen.width_40);
                midImage.setPadding(0,dp_40, 0, 0);
                introImage.setVisibility(View.GONE);
                midImage.setVisibility(View.VISIBLE);
                featureText1.setVisibility(View.GONE);
                featureText2.setVisibility(View.GONE);
                break;
            case 3:
                // btn_next is looked up only here because only the page-3 layout is used for this
                // page, so nextButton stays null on pages 1 and 2 and setupButtons skips it.
                nextButton = rootView.findViewById(R.id.btn_next);
                titleText.setText(getString(R.string.marshall_alexa_ENDLESS_WAYS_TO_LISTEN));
                hintText.setText(getString(R.string.marshall_alexa_This_speaker_is_your_backstage_pass_to_every_song_on_the_planet__just_ask_Alexa_to_play_music_from_t));
                background.setBackgroundResource(R.drawable.launchflow_background);
                midImage.setImageResource(R.drawable.deviceaddflow_intro_new);
                introImage.setVisibility(View.GONE);
                midImage.setVisibility(View.VISIBLE);
                featureText1.setVisibility(View.VISIBLE);
                featureText2.setVisibility(View.VISIBLE);
                // INVISIBLE hides the skip button but keeps its space in the layout.
                skipButton.setVisibility(View.INVISIBLE);
                handler.postDelayed(hideRunnable, 3000);
                break;
        }
    }

    public static IntroPagerFragment newInstance() {
        return new IntroPagerFragment();
    }

    /**
     * Must be called before the fragment's view is created; see setupButtons.
     */
    public void setOnSkipClickListener(View.OnClickListener skipListener) {
        skipClickListener = skipListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The fragment requires an arguments Bundle holding "num"; newInstance sets none, so the
        // caller has to supply it.
        Bundle args = getArguments();
        pageIndex = args.getInt("num");
        // Page 3 gets its own layout, which contains the next button that the other layout lacks.
        if(pageIndex == 3) {
            rootView = inflater.inflate(R.layout.frag_direct_intro_pager_3, container, false);
        } else {
             rootView = inflater.inflate(R.layout.frag_direct_intro_pager, container, false);
        }
       // populatePage must run first because it assigns skipButton and nextButton, which
       // setupButtons uses.
       populatePage();
       setupButtons();
        return rootView;
    }
}
