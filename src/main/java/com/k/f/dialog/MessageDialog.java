/*
 * A configurable message dialog with a title, a message and either a single confirm button or a
 * two-button row of cancel and option. onCreate inflates the layout and looks up every view. It
 * then wires click handlers that forward to whichever listener is set, applies the dialog type's
 * bold tweaks, and pushes the colour, size, bold and background fields onto the views. The public
 * setters touch views directly, so they work only after onCreate has run, for example after
 * show(). None of the click handlers dismiss the dialog; callers do that in their listeners.
 */
package com.k.f.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galsaza.app.WAApplication;
import com.galsaza.utils.StringUtils;
import com.zoundindustries.marshallvoice.R;

public class MessageDialog extends Dialog {
    public TextView titleView;
    public TextView messageView;
    public Button confirmButton;
    private LinearLayout twoButtonLayout;
    public Button cancelButton;
    public Button optionButton;
    private View divider1;
    private View divider2;
    private View splitLine;
    private LinearLayout contentLayout;
    /**
     * Filled in onCreate from the application, so the setters that resolve colour ids through it
     * also need onCreate to have run first.
     */
    private Resources resources = null;
    private ButtonActionListener actionListener;
    /**
     * The style fields below hold resource ids, not resolved values. applyStyles resolves them
     * once in onCreate; later changes take effect only where a setter reapplies one, as the cancel
     * and option colour setters do.
     */
    private int backgroundRes = R.drawable.dialog_message;
    private int titleColor = R.color.black;
    private int titleTextSize = R.dimen.ts_20;
    private boolean titleBold = true;
    private int messageColor = R.color.black;
    private int messageTextSize = R.dimen.ts_big;
    private boolean messageBold = false;
    private int confirmTextColor = R.color.color_marshall_gold;
    private int confirmTextSize = R.dimen.ts_20;
    private boolean confirmBold = true;
    private int confirmBackground = R.color.white;
    private int cancelTextColor = R.color.color_marshall_gold;
    private int cancelTextSize = R.dimen.ts_20;
    private boolean cancelBold = true;
    private int cancelBackground = R.color.white;
    private int optionTextColor = R.color.color_marshall_gold;
    private int optionTextSize = R.dimen.ts_20;
    private boolean optionBold = true;
    private int optionBackground = R.color.white;
    private View.OnClickListener confirmListener;
    /**
     * Chooses style overrides in applyDialogType. A value of 1 keeps the defaults; 2 makes the
     * message bold and the option text regular. No member here changes it from 1.
     */
    private int dialogType = 1;

    public MessageDialog(Context context, int theme) {
        super(context, theme);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        resources = WAApplication.instance.getResources();
        setContentView(layoutResId());
        bindViews();
        bindListeners();
        // Must run before applyStyles, which reads the bold flags this step may change.
        applyDialogType();
        applyStyles();
    }

    private int layoutResId() {
        return R.layout.message_dialog_layout;
    }

    private void bindViews() {
        titleView = findViewById(com.zentalia.statisticslibrary.R.id.title);
        messageView = findViewById(com.zentalia.statisticslibrary.R.id.message);
        confirmButton = findViewById(R.id.btn_message_dlg);
        twoButtonLayout = findViewById(R.id.layout_two_btn);
        cancelButton = findViewById(R.id.vcancel);
        optionButton = findViewById(R.id.voption);
        divider1 = findViewById(R.id.vline1);
        divider2 = findViewById(R.id.vline2);
        splitLine = findViewById(R.id.split);
        contentLayout = findViewById(R.id.linearLayout1);
        // Clears both texts so they stay empty until setTitleText or setMessageText is called.
        titleView.setText("");
        messageView.setText("");
    }

    private void bindListeners() {
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping confirm with no listener set does nothing, not even dismiss.
                if (confirmListener != null) {
                    confirmListener.onClick(v);
                }
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (actionListener != null) actionListener.onCancel();
            }
        });
        optionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (actionListener != null) actionListener.onOption();
            }
        });
    }

    private void applyDialogType() {
        if (this.dialogType == 1) {
        } else if (this.dialogType == 2) {
            this.optionBold = false;
            this.messageBold = true;
        }
    }

    private void applyStyles() {
        getWindow().setBackgroundDrawableResource(backgroundRes);
        contentLayout.setBackgroundResource(backgroundRes);
        titleView.setTextColor(resources.getColor(titleColor));
        // Sizes are set with COMPLEX_UNIT_PX because getDimensionPixelSize already converts the
        // dimension to pixels; passing the result as sp would scale it a second time.
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimensionPixelSize(titleTextSize));
        titleView.getPaint().setFakeBoldText(titleBold);
        messageView.setTextColor(resources.getColor(messageColor));
        messageView.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimensionPixelSize(messageTextSize));
        messageView.getPaint().setFakeBoldText(messageBold);
        confirmButton.setTextColor(resources.getColor(confirmTextColor));
        confirmButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimensionPixelSize(confirmTextSize));
        confirmButton.getPaint().setFakeBoldText(confirmBold);
        confirmButton.setBackgroundResource(confirmBackground);
        cancelButton.setTextColor(resources.getColor(cancelTextColor));
        cancelButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimensionPixelSize(cancelTextSize));
        cancelButton.getPaint().setFakeBoldText(cancelBold);
        cancelButton.setBackgroundResource(cancelBackground);
        optionButton.setTextColor(resources.getColor(optionTextColor));
        optionButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimensionPixelSize(optionTextSize));
        optionButton.getPaint().setFakeBoldText(optionBold);
        optionButton.setBackgroundResource(optionBackground);
    }

    public void setTitleText(String title) {
        // A null or empty title hides the view with GONE, so it takes no space. An empty message
        // instead uses INVISIBLE and keeps its space.
        if (!StringUtils.isEmpty(title)) {
            titleView.setVisibility(View.VISIBLE);
            titleView.setText(title);
        } else {
            titleView.setVisibility(View.GONE);
        }
    }

    public void setMessageText(String msg) {
        if (!StringUtils.isEmpty(msg)) {
            messageView.setVisibility(View.VISIBLE);
            messageView.setText(msg);
        } else {
            messageView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * textColor is an already resolved colour value, unlike the resource ids taken by the cancel
     * and option setters. An empty label leaves both text and colour unchanged, and the null check
     * lets this be called before onCreate without effect.
     */
    public void setConfirmText(String confirm, int textColor) {
        if (confirmButton != null && !StringUtils.isEmpty(confirm)) {
            confirmButton.setText(confirm);
            confirmButton.setTextColor(textColor);
        }
    }

    public void setCancelText(String cancel) {
        cancelButton.setText(cancel);
    }

    /**
     * color is a colour resource id; it is stored in cancelTextColor and resolved right away
     * through resources.
     */
    public void setCancelTextAndColor(String cancel, int color) {
        cancelButton.setText(cancel);
        cancelTextColor = color;
        cancelButton.setTextColor(resources.getColor(cancelTextColor));
    }

    public void setOptionText(String option) {
        optionButton.setText(option);
    }

    /**
     * Same as the cancel variant: color is a resource id, stored and resolved immediately.
     */
    public void setOptionTextAndColor(String option, int color) {
        optionButton.setText(option);
        optionTextColor = color;
        optionButton.setTextColor(resources.getColor(optionTextColor));
    }

    /**
     * Receives only cancel and option taps; the confirm button reports to the listener given to
     * setConfirmListener instead.
     */
    public void setActionListener(ButtonActionListener listener) {
        actionListener = listener;
    }

    public void setConfirmListener(View.OnClickListener listener) {
        this.confirmListener = listener;
    }

    /**
     * true shows the cancel/option row and hides the confirm button, and false does the reverse,
     * so exactly one button area is visible.
     */
    public void setTwoButtonMode(boolean twoButtonMode) {
        if (twoButtonMode) {
            twoButtonLayout.setVisibility(View.VISIBLE);
            confirmButton.setVisibility(View.GONE);
        } else {
            twoButtonLayout.setVisibility(View.GONE);
            confirmButton.setVisibility(View.VISIBLE);
        }
    }

    public interface ButtonActionListener {
        void onCancel();

        void onOption();
    }
}
