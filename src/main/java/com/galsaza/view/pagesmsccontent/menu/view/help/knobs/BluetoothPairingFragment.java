/*
 * Shows the pairing help page in the speaker knobs pager. It inflates its layout once, sets an
 * upper-cased title, wires a back button that pops the host activity's fragment back stack, and
 * makes two headings bold.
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

public class BluetoothPairingFragment extends MenuBaseFragment {

    private TextView title;
    private View rootView;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (rootView == null) {
            // The container supplies layout params, while attachToRoot false leaves adding the
            // view to the pager.
            rootView = inflater.inflate(R.layout.frag_child_bt, container, false);
        }
        initViews();
        return rootView;
    }

    private void initViews() {
        title = rootView.findViewById(R.id.vtitle);
        title.setText(getString(R.string.marshall_content_Bluetooth_pairing).toUpperCase());

        ImageButton backButton = rootView.findViewById(R.id.vback);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Assumes the fragment is still attached when clicked, since getActivity() is
                // dereferenced directly.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        TextView btTitle1 =  rootView.findViewById(R.id.tv_title1);
        // setFakeBoldText makes the paint draw synthetic bold strokes over the current typeface
        // rather than switching to a bold font.
        btTitle1.getPaint().setFakeBoldText(true);

        TextView btTitle2 =  rootView.findViewById(R.id.tv_title2);
        btTitle2.getPaint().setFakeBoldText(true);
    }
}
