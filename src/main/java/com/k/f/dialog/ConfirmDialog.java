/*
 * Builds a two-button dialog from the dlg_link_ok layout with localized alias, cancel and confirm
 * texts, and forwards button taps to a ConfirmDialogListener. The dialog is not cancelable and the
 * buttons do not dismiss it, so it stays open until other code dismisses it. Callers can relabel
 * either button or hide it.
 */
package com.k.f.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.draverio.resources.StringDrawableResolver;
import com.galsaza.utils.ViewUtils;
import com.zoundindustries.marshallvoice.R;

public class ConfirmDialog extends Dialog {

    public interface ConfirmDialogListener {
        void onConfirm(Dialog dialog);
        void onCancel(Dialog dialog);
    }    

    TextView _vtitle;
    TextView _valias;
    TextView _vcancel;
    TextView _vconfirm;
    TextView content;

    View mainView;

    public ConfirmDialogListener listener;

    public ConfirmDialog(Context context) {
        super(context, R.style.ActionSheetDialogStyle);
        Window win = this.getWindow();
        win.requestFeature(Window.FEATURE_NO_TITLE);
        // ColorDrawable with no argument has color 0, so the window background is transparent and
        // the layout's own background shows through.
        win.setBackgroundDrawable(new ColorDrawable());
        this.setCancelable(false);

        // With a null context the constructor returns before inflating, leaving every view field
        // null. The setters below therefore need a dialog built with a non-null context.
        if (context == null) {
            return;
        }

        mainView = LayoutInflater.from(context).inflate(R.layout.dlg_link_ok, null);
        this.setContentView(mainView);
        ViewUtils.adjustLayout((ViewGroup) mainView);

        _vtitle = mainView.findViewById(R.id.vtitle);
        _valias = mainView.findViewById(R.id.valias);
        _vcancel = mainView.findViewById(R.id.vcancel);
        _vconfirm = mainView.findViewById(R.id.vconfirm);
        content = mainView.findViewById(com.zentalia.statisticslibrary.R.id.content);
        _valias.setText(StringDrawableResolver.resolveString("adddevice_Please_enter_name"));
        _vcancel.setText(StringDrawableResolver.resolveString("devicelist_Cancel"));
        _vconfirm.setText(StringDrawableResolver.resolveString("devicelist_Confirm"));

        _vcancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The listener receives the dialog so it can dismiss it; the click itself does not
                // dismiss.
                if(listener != null){
                    listener.onCancel(ConfirmDialog.this);
                }
            }
        });
        _vconfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(listener != null){
                    listener.onConfirm(ConfirmDialog.this);
                }
            }
        });
    }

    /**
     * Replaces the default localized labels set in the constructor.
     */
    public void setButtonTexts(String cancelText, String confirmText) {
        _vcancel.setText(cancelText);
        _vconfirm.setText(confirmText);
    }

    public void setAliasText(String text) {
        _valias.setText(text);
    }

    public void setListener(ConfirmDialogListener listener) {
        this.listener = listener;
    }
    
    /**
     * Returns this so visibility calls can be chained. GONE also frees the hidden button's space
     * in the layout.
     */
    public ConfirmDialog setCancelVisible(boolean nominate) {
        if (nominate) {
            _vcancel.setVisibility(View.VISIBLE);
        }
        else {
            _vcancel.setVisibility(View.GONE);
        }
        return this;
    }

    public ConfirmDialog setConfirmVisible(boolean nominate) {
        if (nominate) {
            _vconfirm.setVisibility(View.VISIBLE);
        }
        else {
            _vconfirm.setVisibility(View.GONE);
        }
        return this;
    }
    
}
