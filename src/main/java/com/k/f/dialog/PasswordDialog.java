/*
 * Asks for a Wi-Fi password in a centered, non-cancelable dialog that can be prefilled. A checkbox
 * switches the text between masked and visible. On confirm, the listener receives the checkbox
 * state and the typed text; on cancel, it is simply told. Only the three-argument constructor sets
 * fields and builds the view, so setTitle needs a dialog created that way.
 */
package com.k.f.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.draverio.resources.StringDrawableResolver;
import com.galsaza.utils.ViewUtils;
import com.zoundindustries.marshallvoice.R;

public class PasswordDialog extends Dialog {
    TextView titleView;
    EditText passwordInput;

    private String defaultPassword;
    /**
     * Must be set before createView runs, because the view is inflated with it.
     */
    private Context context;
    private String hint;

    public PasswordDialog(Context context) {
        super(context);
    }

    PasswordDialogListener listener;

    private View createView() {
        View view = LayoutInflater.from(context).inflate(R.layout.dlg_repeat_password, null);
        ViewUtils.adjustLayout((ViewGroup) view);
        titleView = view.findViewById(R.id.vtitle);
        passwordInput = view.findViewById(R.id.upnp_psd_inputer);
        final CheckBox checkBox = view.findViewById(R.id.upnp_pwd_hide);
        Button confirmButton = view.findViewById(R.id.upnp_confirm);
        Button cancelButton = view.findViewById(R.id.upnp_cancel);

        cancelButton.setText(StringDrawableResolver.resolveString("devicelist_Cancel"));
        confirmButton.setText(StringDrawableResolver.resolveString("devicelist_Confirm"));
        passwordInput.setHint(StringDrawableResolver.resolveString("adddevice_Please_enter_Wi_Fi_password"));
        checkBox.setText(StringDrawableResolver.resolveString("Show Password"));
        titleView.setText(StringDrawableResolver.resolveString("adddevice_Wi_Fi_Settings") + ":\n\n");

        // A null password leaves the field empty, so the localized hint shows.
        if (defaultPassword != null) {
            passwordInput.setText(defaultPassword);
        }

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // switchValue is the show-password checkbox state at the moment of the tap.
                    // The dialog stays open until the listener dismisses it.
                    listener.onConfirm(checkBox.isChecked(), passwordInput.getText().toString());
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onCancel();
                }
            }
        });

        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // Only the text variation changes; the class stays TYPE_CLASS_TEXT in both
                    // states.
                    passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                } else {
                    passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }
                // Focus and selection put the cursor back at the end of the text after the input
                // type changes, so editing continues where it was.
                passwordInput.requestFocus();
                passwordInput.setSelection(passwordInput.getText().toString().length());
            }
        });
        return view;
    }



    public void setListener(PasswordDialogListener listener) {
        this.listener = listener;
    }

    /**
     * Calls passing a String pick this overload over Dialog.setTitle(CharSequence), so they change
     * the layout's title view rather than the window title. The localized default title is
     * replaced.
     */
    public void setTitle(String title) {
        this.titleView.setText(title);
    }

    public interface PasswordDialogListener {
        void onConfirm(boolean switchValue, String password);

        void onCancel();
    }

    public PasswordDialog(Context context, String password, String hint) {
        this(context);
        // These fields are assigned before createView, which reads context and defaultPassword.
        defaultPassword = password;
        this.context = context;
        this.hint = hint;
        getWindow().getAttributes().gravity = Gravity.CENTER;
        // requestFeature has to come before setContentView, which Android enforces.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        this.setCanceledOnTouchOutside(false);
        this.setCancelable(false);
        View view = createView();
        setContentView(view);
    }
}
