/*
 * Sets the help layout and, when created, places a new HelpFragment into its v_help_frame
 * container; all help content comes from that fragment.
 */
package com.galsaza.view.pagesmsccontent.help;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.galsaza.view.pagesmsccontent.FragmentHelper;
import com.zoundindustries.marshallvoice.R;

public class HelpMainActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.act_help_main);

        HelpFragment fragment = new HelpFragment();

        FragmentHelper.replaceFragment(HelpMainActivity.this, R.id.v_help_frame, fragment,false);
    }
}
