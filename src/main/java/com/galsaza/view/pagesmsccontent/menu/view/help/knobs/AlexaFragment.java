/*
 * Shows a static help page inside the speaker knobs pager. It inflates its layout once, sets an
 * upper-cased title and wires a back button that pops the host activity's fragment back stack, not
 * the child manager that hosts this page.
 */
package com.galsaza.view.pagesmsccontent.menu.view.help.knobs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.galsaza.view.pagesmsccontent.menu.MenuBaseFragment;
import com.zoundindustries.marshallvoice.R;

public class AlexaFragment extends MenuBaseFragment {

    private TextView title;
    private View rootView;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (rootView == null){
            // Inflated against the container for its layout params but not attached, leaving
            // attachment to the pager.
            rootView = inflater.inflate(R.layout.frag_child_alexa, container, false);
        }
        // Runs on every call, so a reused root view gets its title and listener set again.
        initViews();
        return rootView;
    }

    private void initViews() {
        title = rootView.findViewById(R.id.vtitle);
        title.setText(getString(R.string.marshall_setting_Alexa).toUpperCase());

        ImageButton backButton = rootView.findViewById(R.id.vback);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
    }
}
