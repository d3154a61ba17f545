/*
 * Shows Spotify Connect instructions with a back button, a learn-more link, an optional Alexa link
 * row and a button that opens Spotify or its store page. The view is built once and cached in
 * rootView, so returning from the back stack reuses the same views and listeners. Whether Spotify
 * is installed is checked through the package manager, both for the third step's text and on each
 * open tap. withPadding has to be set before the view is created, since it decides the bottom
 * padding and how back leaves the screen.
 */
package com.galsaza.view.pagesmsccontent.spotify;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.k.f.dialog.AlexaSetupDialog;
import com.draverio.resources.StringDrawableResolver;
import com.galsaza.app.WAApplication;
import com.galsaza.view.pagesmsccontent.ContainerActivity;
import com.zoundindustries.marshallvoice.R;
import config.AppConfig;

public class SpotifyInstructionsFragment extends Fragment {

  private View rootView;

  private ImageButton backButton;
  private TextView titleText;
  private TextView stepOneText;
  private TextView stepTwoText;
  private TextView stepThreeText;
  private TextView learnMoreText;
  private RelativeLayout openLayout;
  private RelativeLayout linkAlexaLayout;

  private boolean withPadding;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Built only on the first call; later calls return the cached view with its listeners already
    // bound.
    if (rootView == null) {

      rootView = inflater.inflate(R.layout.spotify_instructions, null);

      // rootView ends up holding spotify_instructions_2, and initViews looks up every id in that
      // view.
      rootView = inflater.inflate(R.layout.spotify_instructions_2, null);

      initViews();
      bindClickListeners();
    }

    return rootView;
  }

  private void bindClickListeners() {
    backButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (getActivity() != null) {
          // With padding, the screen is treated as a back stack entry and popped; otherwise the
          // host is cast to ContainerActivity and closed.
          if (withPadding) {
            getActivity().getSupportFragmentManager().popBackStack();
          } else {
            ((ContainerActivity) getActivity()).closeWithAnimation();
          }
        }
      }
    });

    learnMoreText.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("https://spotify.com/connect"));
        startActivity(intent);
      }
    });

    linkAlexaLayout.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        new AlexaSetupDialog(getActivity()).show();
      }
    });

    openLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {

        Intent launchSpotifyIntent = getSpotifyLaunchIntent();

        // When Spotify is installed, it is launched and the host activity finishes; otherwise the
        // Play Store page opens through ACTION_VIEW.
        if (launchSpotifyIntent != null) {
          startActivity(launchSpotifyIntent);
          getActivity().finish();
        } else {

          Intent intent = new Intent();
          intent.setAction(Intent.ACTION_VIEW);
          intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.spotify.music"));
          startActivity(intent);
        }
      }
    });

  }

  private void initViews() {

    backButton = rootView.findViewById(R.id.vback);
    titleText = rootView.findViewById(R.id.vtitle);
    stepOneText = rootView.findViewById(R.id.txt1);
    stepTwoText = rootView.findViewById(R.id.txt2);
    stepThreeText = rootView.findViewById(R.id.txt3);
    learnMoreText = rootView.findViewById(R.id.txt_learn_more);
    openLayout = rootView.findViewById(R.id.rl_open);
    linkAlexaLayout = rootView.findViewById(R.id.rl_link_alexa);

    titleText.setText(StringDrawableResolver.resolveString("Spotify").toUpperCase());

    // Step three reads "open" or "get free" depending on whether a launch intent exists at the
    // moment the view is built.
    if (getSpotifyLaunchIntent() != null) {
      stepThreeText.setText(StringDrawableResolver.resolveString("spotify_OPEN_SPOTIFY"));
    } else {
      stepThreeText.setText(StringDrawableResolver.resolveString("spotify_GET_SPOTIFY_FREE"));
    }

    if (AppConfig.showAlexaLink) {
      linkAlexaLayout.setVisibility(View.VISIBLE);
    } else {
      linkAlexaLayout.setVisibility(View.GONE);
    }

    if (withPadding) {
      // R.dimen.width_50 is added as bottom padding, and only when withPadding was set before the
      // view was created.
      rootView.setPadding(0, 0, 0, (int) getResources().getDimension(R.dimen.width_50));
    }
  }

  /**
   * getLaunchIntentForPackage returns null when the package is not installed or has no launcher
   * activity, and both callers treat null as not installed.
   */
  private Intent getSpotifyLaunchIntent() {
    PackageManager pm = WAApplication.instance.getApplicationContext().getPackageManager();
    return pm.getLaunchIntentForPackage("com.spotify.music");
  }

  public void setWithPadding(boolean withPadding) {
    this.withPadding = withPadding;
  }
}
