/*
 * Collects the Wi-Fi password for the network picked on the previous screen, whose SSID it reads
 * from LinkDeviceAddActivity.sharedDevice. A show/hide toggle switches the field between masked
 * and visible text. Connect first requires the phone to still be on the activity's pendingSsid. It
 * then stores the password on the activity, when the AP has encryption, and moves to the
 * almost-done step. Skip leaves the flow, and back hides the keyboard and pops this fragment.
 */
package com.galsaza.view.pagesmsccontent.easylink.directlink;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.galsaza.app.WAApplication;
import com.galsaza.model.ApScanItem;
import com.galsaza.utils.ByteUtils;
import com.galsaza.utils.WifiUtils;
import com.galsaza.view.pagesmsccontent.easylink.LinkDeviceAddActivity;
import com.zoundindustries.marshallvoice.R;

public class DirectInputPasswordFragment extends DirectLinkBaseFragment {

    private View rootView;
    private TextView nameText;
    private EditText passwordEdit;
    private ToggleButton showPasswordToggle;
    private Button skipButton;
    private Button connectButton;

    public DirectInputPasswordFragment() {
    }

    @Override
    public void onMoreAction() {
        super.onMoreAction();
    }

    @Override
    public void onBackAction() {
        super.onBackAction();
        this.hideKeyboard();
        if (getActivity() != null) {
            // Pops the activity's fragment back stack, returning to the screen that added this
            // one.
            getActivity().getSupportFragmentManager().popBackStack();
        }

    }

    public void bindListeners() {
        this.showPasswordToggle.setOnCheckedChangeListener((button, isChecked) -> {
            this.onShowPasswordToggled(button, isChecked);
        });
        // This runs after the listener is registered, so if the state changes the listener applies
        // the masked type. setupPasswordField applies the type from the toggle state afterwards in
        // any case.
        this.showPasswordToggle.setChecked(true);
        this.skipButton.setOnClickListener((view) -> {
            this.onSkipClicked(view);
        });
        this.connectButton.setOnClickListener((view) -> {
            this.onConnectClicked(view);
        });
    }

    private void onShowPasswordToggled(CompoundButton view, boolean isChecked) {
        this.hideKeyboard();
        // Checked means masked input and unchecked means visible text.
        if (isChecked) {
            this.passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        } else {
            this.passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        }

        this.passwordEdit.requestFocus();
        // Setting the input type can move the caret, so focus is requested and the caret is put
        // back after the existing text.
        this.passwordEdit.setSelection(this.passwordEdit.getText().toString().length());
    }

    private void onSkipClicked(View view) {
        if (getActivity() != null) {
            ((LinkDeviceAddActivity) getActivity()).exitWithAnimation();
        }
    }

    private void onConnectClicked(View view) {
        String currentSsid = WAApplication.stripQuotes(WifiUtils.getConnectionInfo().getSSID());
        // The phone must still be on pendingSsid, compared with its quotes stripped. Otherwise a
        // long toast asks the user to reconnect and nothing else happens.
        if (!LinkDeviceAddActivity.pendingSsid.equals(currentSsid)) {
            String hint = String.format(getString(R.string.marshall_adddevice_Please_reconnect____to_continue_configure_process), LinkDeviceAddActivity.pendingSsid);
            Toast.makeText(getActivity(), hint, Toast.LENGTH_LONG).show();
            return;
        }

        if (getActivity() != null) {
            ApScanItem deviceItem = LinkDeviceAddActivity.sharedDevice;
            if (deviceItem != null) {
                // When encry is anything but "NONE", the typed text, or "" if there is none,
                // becomes the activity's currentLabel and BLE linking is turned off. That flag
                // decides which SSID DirectConnectFailedFragment checks. Open networks go straight
                // to the next step, and both fields keep their values.
                if (!deviceItem.encry.equals("NONE")) {
                    Editable pwdEditable = this.passwordEdit.getText();
                    String password = pwdEditable != null ? pwdEditable.toString() : "";
                    ((LinkDeviceAddActivity) getActivity()).currentLabel = password;
                    ((LinkDeviceAddActivity) getActivity()).bleLinkEnabled = false;
                    ((LinkDeviceAddActivity) getActivity()).showStep(LinkDeviceAddActivity.STEPLINK.LINK_DIRECT_ALMOST_DONE);
                } else {
                    ((LinkDeviceAddActivity) getActivity()).showStep(LinkDeviceAddActivity.STEPLINK.LINK_DIRECT_ALMOST_DONE);
                }

            }
        }
    }

    /**
     * Hides the keyboard for the password field's window, but only when the input method manager
     * reports it is active.
     */
    protected void hideKeyboard() {
        if (getActivity() != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null & imm.isActive()) {
                imm.hideSoftInputFromWindow(this.passwordEdit.getWindowToken(), 2);
            }

        }
    }

    public void setupPasswordField() {
        this.updatePasswordInputType();
    }

    public void initViews() {
        this.skipButton = this.rootView.findViewById(R.id.btn_skip);
        this.connectButton = this.rootView.findViewById(R.id.btn_connect);
        this.passwordEdit = this.rootView.findViewById(R.id.edit_password);
        this.nameText = this.rootView.findViewById(R.id.tv_name);
        this.showPasswordToggle = this.rootView.findViewById(R.id.txt_show_pwd);
        this.setTitle(this.rootView, this.getString(R.string.marshall_adddevice_WI_FI_SETUP));
        ApScanItem sharedItem = LinkDeviceAddActivity.sharedDevice;
        if(sharedItem != null) {
            this.nameText.setText(ByteUtils.hexToText(sharedItem.ssid));
        }
        this.setMoreVisible(this.rootView, false);
    }

    /**
     * Sets the field's input type from the toggle's current state, using the same rule as the
     * toggle listener.
     */
    public void updatePasswordInputType() {
        if (this.showPasswordToggle.isChecked()) {
            this.passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        } else {
            this.passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Pan mode shifts the window so the password field stays visible above the keyboard.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (this.rootView == null) {
            this.rootView = inflater.inflate(R.layout.frag_direct_input_password, null);
        }

        // Views must be bound before listeners, and the input type is set after the toggle has its
        // initial state.
        this.initViews();
        this.bindListeners();
        this.setupPasswordField();
        this.setupViews(this.rootView);
        return this.rootView;
    }
}
