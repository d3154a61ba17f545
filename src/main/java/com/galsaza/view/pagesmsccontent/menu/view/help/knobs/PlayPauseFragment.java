/*
 * Shows the play/pause help page in the speaker knobs pager. The inflated layout is cached in
 * rootView and reused, the title is upper-cased with the default locale, and the back button pops
 * the host activity's fragment back stack.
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

public class PlayPauseFragment extends MenuBaseFragment {

    private TextView title;
    private View rootView;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (rootView == null){
            // Passing the container with attachToRoot false applies its layout params without
            // adding the view, which the pager does itself.
            rootView = inflater.inflate(R.layout.frag_child_pp, container, false);
        }
        initViews();
        return rootView;
    }

    private void initViews() {
        title = rootView.findViewById(R.id.vtitle);
        title.setText(getString(R.string.marshall_content_Play_pause_button).toUpperCase());

        ImageButton backButton = rootView.findViewById(R.id.vback);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
    }
}
