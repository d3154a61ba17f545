/*
 * First welcome screen, with a terms toggle, a link-styled conditions text and a next button. Next
 * goes forward only when the toggle is checked and coarse location is granted. If the toggle is
 * unchecked, a dialog asks the user to accept the terms. If the permission is missing, a toast is
 * shown. Otherwise the host shows the intro group or no-Wi-Fi step and records that the terms were
 * accepted. Tapping the conditions text opens the conditions step.
 */
package com.galsaza.view.pagesmsccontent.welcome;

import android.Manifest;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.core.content.ContextCompat;

import com.k.f.dialog.NameChangeDialog;
import com.galsaza.app.WAApplication;
import com.zoundindustries.marshallvoice.R;
import config.ThemeColors;

public class WelcomeFragment extends BaseWelcomeFragment {

    private View rootView;

    private Button nextButton;

    private TextView titleText;
    private TextView hintText;
    private ToggleButton agreeToggle;
    private TextView conditionsText;

    public WelcomeFragment() {
    }

    //显示同意条款对话框
    private void showTermsDialog(){
        // NameChangeDialog is used as a plain message box: its content is hidden, the message is
        // set through setAliasText, and both buttons read OK. Confirm and cancel both just dismiss
        // it.
        NameChangeDialog myDialog = new NameChangeDialog(getActivity());
        myDialog.hideContent();
        myDialog.setAliasText(getString(R.string.marshall_adddevice_You_need_to_accept_the_terms_and_conditions_to_be_able_to_continue_));
        myDialog.hideButtons();
        myDialog.setButtonTexts(getString(R.string.marshall_adddevice_OK), getString(R.string.marshall_adddevice_OK));
        myDialog.setListener(new NameChangeDialog.NameChangeDialogListener() {
            @Override
            public void onConfirm(Dialog dialog) {
                dialog.dismiss();
            }

            @Override
            public void onCancel(Dialog dialog) {
                dialog.dismiss();
            }
        });

        myDialog.show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_welcome, null);
            bindViews();
            setListeners();
            setupContent();
        }

        return rootView;
    }

    public void setListeners(){
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!agreeToggle.isChecked()) {
                    showTermsDialog();
                }else{
                    // The permission is only checked here, never requested, so a missing grant
                    // leaves the user on this screen with a toast.
                    if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        WAApplication.instance.showToast(getActivity(), true
                                , getString(R.string.marshall_content_Please_authorize_location_permission_));
                    }else {
                            ((WelcomeStayUpdatedActivity) getActivity()).showIntroduceGroupOrNoWifi();
                            ((WelcomeStayUpdatedActivity) getActivity()).setTermsAccepted(true);
                    }
                }
            }
        });

        // The toggle starts checked, so the terms dialog appears only after the user unchecks it.
        agreeToggle.setChecked(true);

        // The whole text view opens the conditions step, not only the underlined span, whose own
        // onClick does nothing.
        conditionsText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((WelcomeStayUpdatedActivity) getActivity()).showStep(WelcomeStayUpdatedActivity.STEPLINK.LINK_CONDITIONS, true, true);
            }
        });
    }

    public void setupContent() {
        loadData();
    }

    public void bindViews() {
        nextButton = rootView.findViewById(R.id.btn_next);

        titleText = rootView.findViewById(R.id.txt_title);
        hintText = rootView.findViewById(R.id.txt_hint);
        agreeToggle = rootView.findViewById(R.id.check_img);
        conditionsText = rootView.findViewById(R.id.txt_conditions);

        // The sentence is the two strings joined, and startIndex marks where the terms phrase
        // begins. For example, a 12-character prefix and a 20-character phrase give a span from 12
        // to 32.
        String strConditions = getString(R.string.marshall_adddevice_I_agree_to_the_) + getString(R.string.marshall_adddevice_terms_and_conditions);

        int startIndex = strConditions.indexOf(getString(R.string.marshall_adddevice_terms_and_conditions));

        SpannableString ss = new SpannableString(strConditions);
        ss.setSpan(new ClickableSpan() {
            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                // Draws the span in the theme's link colour with an underline, so it looks like a
                // link.
                ds.setColor(ThemeColors.linkTextColor);
                ds.setUnderlineText(true);
            }

            @Override
            public void onClick(View widget) {
            }
        }, startIndex, startIndex + getString(R.string.marshall_adddevice_terms_and_conditions).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        conditionsText.setText(ss);
        // A transparent highlight stops a tap on the span from flashing a background colour.
        conditionsText.setHighlightColor(Color.TRANSPARENT);
        // LinkMovementMethod is what lets the ClickableSpan receive touches in a TextView.
        conditionsText.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private void loadData() {
    }
}
