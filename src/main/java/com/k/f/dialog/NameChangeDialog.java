/*
 * Builds a non-cancelable dialog from the dlg_link_ok_new layout with a warning icon, title, alias
 * text and cancel/confirm buttons. Button taps go to a NameChangeDialogListener along with the
 * dialog itself, and neither button dismisses the dialog by itself. Many view fields are public,
 * so callers can change them directly, and the helper methods hide the content block, swap the
 * background, or relabel and hide buttons. Every dismiss hides the soft keyboard first.
 */
package com.k.f.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.draverio.resources.StringDrawableResolver;
import com.galsaza.utils.ViewUtils;
import com.zoundindustries.marshallvoice.R;

public class NameChangeDialog extends Dialog {

    private EditText customNameInput;
    public ImageView warningIcon;
    public TextView titleView;
    public TextView aliasView;
    public TextView cancelButton;
    public TextView confirmButton;
    public TextView dividingLine;
    public LinearLayout contentLayout;
    public NameChangeDialogListener listener;
    private View rootView;

    private RelativeLayout firstLayout;
    private RelativeLayout secondLayout;
    private RelativeLayout confirmLayout;
    private RelativeLayout cancelLayout;
    private RelativeLayout backgroundLayout;

    public NameChangeDialog(Context context) {
        super(context, R.style.CustomDialog);
        Window win = this.getWindow();
        win.requestFeature(Window.FEATURE_NO_TITLE);
        win.setBackgroundDrawable(new ColorDrawable());
        this.setCancelable(false);

        // With a null context, nothing is inflated and every view field stays null, so every
        // method below except setListener needs a dialog built with a non-null context.
        if (context == null) {
            return;
        }

        rootView = LayoutInflater.from(context).inflate(R.layout.dlg_link_ok_new, null);
        this.setContentView(rootView);
        ViewUtils.adjustLayout((ViewGroup) rootView);

        warningIcon = rootView.findViewById(R.id.vimg_warning);
        titleView = rootView.findViewById(R.id.vtitle);
        aliasView = rootView.findViewById(R.id.valias);
        cancelButton = rootView.findViewById(R.id.vcancel);
        confirmButton = rootView.findViewById(R.id.vconfirm);
        contentLayout = rootView.findViewById(R.id.lay1);
        dividingLine = rootView.findViewById(R.id.dividing_line);
        customNameInput = rootView.findViewById(R.id.custom_name);

        // These are the default labels; setButtonTexts and setConfirmText replace them.
        confirmButton.setText(StringDrawableResolver.resolveString("adddevice_Yes__change"));
        cancelButton.setText(StringDrawableResolver.resolveString("content_Cancel"));
        cancelLayout = rootView.findViewById(R.id.vcancellayout);
        firstLayout = rootView.findViewById(R.id.relativeLayout1);
        secondLayout = rootView.findViewById(R.id.relativeLayout2);

        confirmLayout = rootView.findViewById(R.id.vconfirmlayout);
        backgroundLayout = rootView.findViewById(R.id.background);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener receives the dialog and decides whether to dismiss it.
                if(listener != null){
                    listener.onCancel(NameChangeDialog.this);
                }
            }
        });
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(listener != null){
                    listener.onConfirm(NameChangeDialog.this);
                }
            }
        });
    }

    public void hideKeyboard(Context context) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Any view's window token is the dialog window's token, so this hides a keyboard opened
        // for any field in the dialog.
        imm.hideSoftInputFromWindow(this.aliasView.getWindowToken(), 0);
    }

    public void hideContent() {
        contentLayout.setVisibility(View.GONE);
    }

    /**
     * backgroundRes is a drawable resource id applied to the layout with id background.
     */
    public void setBackgroundRes(int backgroundRes) {
        backgroundLayout.setBackgroundResource(backgroundRes);
    }

    public void setButtonTexts(String cancelText, String confirmText) {
        cancelButton.setText(cancelText);
        confirmButton.setText(confirmText);
    }

    @Override
    public void dismiss() {
        // The keyboard is hidden before super.dismiss(), while the window token is still valid.
        this.hideKeyboard(NameChangeDialog.this.getContext());
        super.dismiss();
    }

    /**
     * Hiding either button also hides the dividing line, and showing a button again does not
     * restore that line.
     */
    public void setCancelVisible(boolean visible) {
        if (visible) {
            cancelLayout.setVisibility(View.VISIBLE);
        } else {
            rootView.findViewById(R.id.dividing_line).setVisibility(View.GONE);
            cancelLayout.setVisibility(View.GONE);
        }

    }

    public void setConfirmVisible(boolean visible) {
        if (visible) {
            confirmLayout.setVisibility(View.VISIBLE);
        } else {
            rootView.findViewById(R.id.dividing_line).setVisibility(View.GONE);
            confirmLayout.setVisibility(View.GONE);
        }
    }

    public void setConfirmText(String text) {
        confirmButton.setText(text);
    }

    public void setAliasText(String text) {
        aliasView.setText(text);
    }

    public void setListener(NameChangeDialogListener listener) {
        this.listener = listener;
    }

    /**
     * Hides only the cancel layout and the divider; the confirm button stays visible.
     */
    public void hideButtons() {
        this.cancelLayout.setVisibility(View.GONE);
        this.dividingLine.setVisibility(View.GONE);
    }

    public interface NameChangeDialogListener {
        void onConfirm(Dialog dialog);

        void onCancel(Dialog dialog);
    }
}
