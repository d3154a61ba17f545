/*
 * Host activity that reads the "FRAGMENT_TAG" intent extra and shows one matching fragment in its
 * container. Each tag it knows adds a different fragment through the same FragmentHelper call; any
 * other tag leaves the container empty.
 */
package com.galsaza.view.pagesmsccontent;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.telrorex.PlayControlFragment;
import com.galsaza.view.pagesdevcenter.local.FeedbackFragment;
import com.galsaza.view.pagesmsccontent.amazon.AmazonErrorFragment;
import com.galsaza.view.pagesmsccontent.spotify.SpotifyInstructionsFragment;
import com.zoundindustries.marshallvoice.R;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

public class ContainerActivity extends FragmentActivity {

    /**
     * Calls finish first and then overridePendingTransition, so the push_right_out animation
     * applies to this activity's exit; there is no enter animation (0).
     */
    public void closeWithAnimation() {
        finish();
        overridePendingTransition(0, R.anim.push_right_out);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context with ViewPump lets its interceptors act on the views this
        // activity inflates.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_activity_container);
        Intent it = getIntent();
        if (it.hasExtra("FRAGMENT_TAG")) {
            // The tags are compared exactly, so spacing and case must match the sender's tag;
            // "play control" contains a space.
            String tag = it.getStringExtra("FRAGMENT_TAG");
            if (tag.equals("spotify_instructions")) {
                Fragment frag = new SpotifyInstructionsFragment();
                // The same add call is used for every tag, with false for both flags; only the
                // fragment class differs.
                FragmentHelper.addFragmentWithAnim(this, R.id.activity_container, frag, false, false);
            } else if (tag.equals("play control")) {
                Fragment frag = new PlayControlFragment();
                FragmentHelper.addFragmentWithAnim(this, R.id.activity_container, frag, false, false);
            } else if (tag.equals("feedback_debug")) {
                Fragment frag = new FeedbackFragment();
                FragmentHelper.addFragmentWithAnim(this, R.id.activity_container, frag, false, false);
            } else if (tag.equals("AMAZON_WRONG")) {
                Fragment frag = new AmazonErrorFragment();
                FragmentHelper.addFragmentWithAnim(this, R.id.activity_container, frag, false, false);
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Adds nothing to the framework's key handling.
        return super.onKeyDown(keyCode, event);
    }
}
