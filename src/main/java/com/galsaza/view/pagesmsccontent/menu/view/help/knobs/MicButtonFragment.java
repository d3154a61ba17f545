/*
 * Shows the mic button help page in the speaker knobs pager, with the layout inflated once and
 * kept, an upper-cased title, and a back button that pops the host activity's fragment back stack.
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

public class MicButtonFragment extends MenuBaseFragment {

    private TextView title;
    private View rootView;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_child_mic, container, false);
        }
        // Called on every onCreateView, so the kept root view has its title text and click
        // listener reapplied.
        initViews();
        return rootView;
    }

    private void initViews() {
        title = rootView.findViewById(R.id.vtitle);
        title.setText(getString(R.string.marshall_content_Mic_Button).toUpperCase());

        ImageButton backButton = rootView.findViewById(R.id.vback);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Relies on the fragment being attached when the button is tapped.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
    }
}
