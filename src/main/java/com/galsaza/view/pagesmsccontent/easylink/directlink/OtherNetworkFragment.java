/*
 * Lets the user enter a network name and password by hand during direct linking. Add stores both
 * as hints on LinkDeviceAddActivity, sets bleLinkEnabled, and posts a switch to the
 * LINK_DIRECT_ALMOST_DONE step. Skip exits the activity, back shows the LINK_DIRECT_LINK_DEVICE
 * step, and more pops the fragment back stack.
 */
package com.galsaza.view.pagesmsccontent.easylink.directlink;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ToggleButton;

import com.galsaza.view.pagesmsccontent.easylink.LinkDeviceAddActivity;
import com.zoundindustries.marshallvoice.R;

public class OtherNetworkFragment extends DirectLinkBaseFragment {
    private String tag = "FragDirectAddOtherNetwork_Android_O ";

    private View rootView;

    private EditText networkNameInput;
    private EditText passwordInput;
    private Button addNetworkButton;
    private Button skipButton;
    private ToggleButton showPasswordToggle;

    /**
     * Main-looper handler, so the step change runs after the click handler has returned.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    public void onInitialized() {
        onViewsReady();
    }

    private void onViewsReady() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Views are bound and listeners wired only on first inflation; later calls return the same
        // view with its state and listeners intact.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_direct_add_other_network_android_o, null);

            findViews();
            setListeners();
            onInitialized();
            setupViews(rootView);
        }
        return rootView;
    }

    /**
     * Also sets the title and hides the more button before binding the input views.
     */
    public void findViews() {
        setTitle(rootView, getString(R.string.marshall_adddevice_OTHER_NETWORKS));
        setMoreVisible(rootView, false);
        networkNameInput = rootView.findViewById(R.id.edit_network_name);
        passwordInput = rootView.findViewById(R.id.edit_password);
        addNetworkButton = rootView.findViewById(R.id.btn_add_network);
        skipButton = rootView.findViewById(R.id.btn_skip);
        showPasswordToggle = rootView.findViewById(R.id.txt_show_pwd);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * A null Editable becomes an empty string, so the hints are never null; a blank name field
     * stores "" as ssidHint.
     */
    private void onAddNetworkClicked(View view) {
        Editable networkNameEditable = networkNameInput.getText();
        String networkName = "";
        if (networkNameEditable != null) {
            networkName = networkNameEditable.toString();
        }

        Editable passwordEditable = passwordInput.getText();
        String password = "";
        if (passwordEditable != null) {
            password = passwordEditable.toString();
        }

        ((LinkDeviceAddActivity) getActivity()).ssidHint = networkName;
        ((LinkDeviceAddActivity) getActivity()).passwordHint = password;
        ((LinkDeviceAddActivity) getActivity()).bleLinkEnabled = true;

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                ((LinkDeviceAddActivity) getActivity()).showStep(LinkDeviceAddActivity.STEPLINK.LINK_DIRECT_ALMOST_DONE);
            }
        });
    }

    private void onSkipClicked(View view) {
        ((LinkDeviceAddActivity) getActivity()).exitWithAnimation();
    }

    public void setListeners() {
        addNetworkButton.setOnClickListener(view -> onAddNetworkClicked(view));
        skipButton.setOnClickListener(view -> onSkipClicked(view));
        // The toggle is optional; setting it checked after attaching the listener starts the
        // password masked.
        if (showPasswordToggle != null) {
            showPasswordToggle.setOnCheckedChangeListener((compoundButton, isChecked) -> onShowPasswordChanged(compoundButton, isChecked));
            showPasswordToggle.setChecked(true);
        }
    }

    /**
     * Closes the keyboard using the password field's window token.
     */
    protected void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);

        if (imm != null & imm.isActive()) {
            imm.hideSoftInputFromWindow(passwordInput.getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Checked means masked. After changing the type it refocuses the field and moves the caret to
     * the end of the text.
     */
    private void onShowPasswordChanged(CompoundButton compoundButton, boolean isChecked) {
        hideKeyboard();
        if (isChecked) {
            //password hidden
            passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        } else {
            //password shown
            passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        }
        passwordInput.requestFocus();
        passwordInput.setSelection(passwordInput.getText().toString().length());
    }

    /**
     * Returns to the direct-link device step rather than closing the activity.
     */
    @Override
    public void onBackAction() {
        super.onBackAction();
        if (getActivity() != null) {
            ((LinkDeviceAddActivity) getActivity()).showStep(LinkDeviceAddActivity.STEPLINK.LINK_DIRECT_LINK_DEVICE);
        }
    }

    /**
     * Pops the top entry of the activity's support fragment back stack.
     */
    @Override
    public void onMoreAction() {
        super.onMoreAction();
        if (getActivity() != null) {
            getActivity().getSupportFragmentManager().popBackStack();
        }
    }
}
