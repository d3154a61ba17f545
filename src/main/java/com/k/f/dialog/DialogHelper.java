/*
 * Keeps at most one MessageDialog on screen through a static reference. Showing a new message
 * dismisses the current one first, and the reference is cleared when the dialog is dismissed or
 * when dismissCurrent runs. Cancel and option taps on the two-button dialog are forwarded to the
 * caller's listener, which may be null.
 */
package com.k.f.dialog;

import android.content.Context;
import android.content.DialogInterface;

import com.zoundindustries.marshallvoice.R;

public class DialogHelper {
    private static MessageDialog currentDialog;

    /**
     * The reference is cleared whether or not the dialog was still showing.
     */
    public static void dismissCurrent() {
        if(currentDialog != null && currentDialog.isShowing()) {
            currentDialog.dismiss();
        }
        currentDialog = null;
    }

    public static void showMessage(Context context, String title, String message, String cancel, String option, final MessageDialog.ButtonActionListener actionListener) {
        if(currentDialog != null && currentDialog.isShowing()) {
            currentDialog.dismiss();
            currentDialog = null;
        }
        currentDialog = new MessageDialog(context, R.style.dialog_tran);
        // The dismiss listener clears the static field only if it still points to this dialog.
        // That way a late dismiss of a replaced dialog cannot null out its successor.
        final MessageDialog shownDialog = currentDialog;
        currentDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                if (currentDialog == shownDialog) {
                    currentDialog = null;
                }
            }
        });
        currentDialog.show();
        currentDialog.setTitleText(title);
        currentDialog.setMessageText(message);
        currentDialog.setCancelText(cancel);
        currentDialog.setOptionText(option);
        currentDialog.setTwoButtonMode(true);
        currentDialog.setCanceledOnTouchOutside(false);
        currentDialog.setActionListener(new MessageDialog.ButtonActionListener() {
            @Override
            public void onCancel() {
                if (actionListener != null) {
                    actionListener.onCancel();
                }
            }

            @Override
            public void onOption() {
                if (actionListener != null) {
                    actionListener.onOption();
                }
            }
        });
    }
}
