/*
 * Collects an optional email address in the welcome flow and subscribes it to a newsletter. A text
 * watcher re-checks the address 500 ms after each edit and enables Next only for non-empty text
 * that StringUtils.isValidEmail accepts. Next, or the send key while Next is enabled, shows a
 * loading dialog and calls SalesforceController. On either outcome the email goes into EmailStore
 * and the host moves to the share-data step, while Skip defers to the host's goNextOrNoWifi. The
 * host must be WelcomeStayUpdatedActivity, because every navigation call casts getActivity to it.
 */
package com.galsaza.view.pagesmsccontent.welcome;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.salesforce.SalesforceController;
import com.galsaza.action.AppFirstTimeSessions;
import com.galsaza.action.account.EmailStore;
import com.galsaza.app.WAApplication;
import com.galsaza.utils.BrowserUtils;
import com.galsaza.utils.StringUtils;
import com.zoundindustries.marshallvoice.R;

import config.ThemeColors;


/**
 * Step to enter email.
 */
public class StayUpdatedFragment extends BaseWelcomeFragment {

    private View rootView = null;

    private TextView privacyView;
    private Button nextButton;
    private Button skipButton;
    private EditText emailEdit;
    private TextView titleView;
    private TextView hintView;
    private LinearLayout editLayout;
    private LinearLayout editHintLayout;
    private ImageView editHintImage;
    private TextView editHintView;

    /**
     * Bound to the main looper, so the delayed keyboard request and the delayed validation touch
     * views on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Asks for the soft keyboard 300 ms after the call, on the main thread.
     */
    private void showKeyboard() {
        handler.postDelayed(new Runnable()
        {

            @Override
            public void run()
            {
                // SHOW_FORCED keeps the keyboard up until it is hidden explicitly, which
                // hideKeyboard does when the field loses focus.
                InputMethodManager inputMethodManager =
                        (InputMethodManager) emailEdit.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.showSoftInput(emailEdit, InputMethodManager.SHOW_FORCED);
            }
        }, 300);
    }

    /**
     * Shows a loading dialog, passing a 20000 ms value to showTimedDialog, then subscribes. Both
     * callbacks dismiss the dialog with toggleLoadingDialog before navigating.
     */
    private void subscribeNewsletter(String email)
    {
        // Turn on dialog
        WAApplication.instance.showTimedDialog(getActivity(), (long)20000, null);
        SalesforceController.getInstance().subscribeToNewsletter(email, new SalesforceController.OnSalesforceResponse<String>() {
            @Override
            public void onSuccess(String response) {
                // Remove dialog
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);

                // Success and error take the same path: the email is stored and the flow advances,
                // so a failed subscription does not stop the user here.
                EmailStore.getInstance().setEmail(email);
                ((WelcomeStayUpdatedActivity)getActivity()).showStep(WelcomeStayUpdatedActivity.STEPLINK.LINK_SHARE_DATA, true, true);

            }

            @Override
            public void onError(Throwable err) {
                // Remove dialog
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);

                // Failure
                EmailStore.getInstance().setEmail(email);
                ((WelcomeStayUpdatedActivity)getActivity()).showStep(WelcomeStayUpdatedActivity.STEPLINK.LINK_SHARE_DATA, true, true);
            }
        });

    }

    private void hideKeyboard() {
        // Hides the keyboard with the decor view's window token, so it works whichever view holds
        // focus.
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(getActivity().getWindow().getDecorView().getWindowToken(), 0);
        }
    }

    private void toggleKeyboard(boolean shown) {
        if (shown) {
            showKeyboard();
        }
        else {
            hideKeyboard();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets pan mode on the host activity's window, so the window slides to keep the focused
        // field visible instead of being resized.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Binding, listeners and content run only on first inflation. A later call returns the
        // same view without repeating them.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_stay_to_updated, null);
            bindViews();
            setupListeners();
            setupContent();
        }
        return rootView;
    }

    public void setupListeners() {
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null text does nothing. Otherwise the text is submitted as it is, relying on
                // the watcher to have disabled Next for empty or invalid input.
                if (emailEdit.getText() == null) {
                    return;
                }

                // Subscribe to the newsletter
                subscribeNewsletter(emailEdit.getText().toString());
            }
        });

        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((WelcomeStayUpdatedActivity)getActivity()).goNextOrNoWifi();
            }
        });

        emailEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEND
                        || actionId == EditorInfo.IME_ACTION_DONE
                        || (event != null
                        && KeyEvent.KEYCODE_ENTER == event.getKeyCode()
                        && event.getAction() == KeyEvent.ACTION_DOWN)) {
                    if (emailEdit.getText() == null) {
                        return false;
                    }

                    // Injecting the email into the store
                    EmailStore.getInstance().setEmail(emailEdit.getText().toString());
                    ((WelcomeStayUpdatedActivity)getActivity()).showStep(WelcomeStayUpdatedActivity.STEPLINK.LINK_SHARE_DATA, true, true);

                }

                // Pass it on
                return false;
            }
        });

        // Treats the send and done IME actions and a hardware Enter key-down alike. With Next
        // enabled, the address is submitted and false lets the editor apply any default handling.
        // With Next disabled, true consumes the action so invalid input goes nowhere.
        emailEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEND
                        || actionId == EditorInfo.IME_ACTION_DONE
                        || (event != null
                        && KeyEvent.KEYCODE_ENTER == event.getKeyCode()
                        && event.getAction() == KeyEvent.ACTION_DOWN)) {
                    if (nextButton.isEnabled()) {
                        if (emailEdit.getText() == null) {
                            return true;
                        }

                        // Subscribe to the newsletter
                        subscribeNewsletter(emailEdit.getText().toString());
                        return false;
                    }
                    return true;
                }
                return false;
            }
        });

        emailEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Gaining focus shows the keyboard after 300 ms, and losing focus hides it at
                // once.
                toggleKeyboard(hasFocus);
            }
        });

        emailEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping an already focused field fires no focus change, so the click asks for
                // the keyboard again, e.g. after the user dismissed it.
                if (emailEdit.hasFocus()) {
                    toggleKeyboard(true);
                }
            }
        });

        emailEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(final Editable s) {
                if (s == null) {
                    return;
                }

                // Each edit posts a separate check for 500 ms later. Every check reads the live
                // Editable, so the checks queued by a burst of typing all judge the text as it
                // stands when they run.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Empty text disables Next and hides the hint row. Non-empty text shows
                        // the row, then picks the error or approval icon and message by
                        // isValidEmail, enabling Next only on approval.
                        if (StringUtils.isEmpty(s.toString())) {
                            nextButton.setEnabled(false);
                            editHintLayout.setVisibility(View.INVISIBLE);
                        } else {
                            nextButton.setEnabled(true);
                            editHintLayout.setVisibility(View.VISIBLE);

                            if (!StringUtils.isValidEmail(s.toString())) {
                                editHintImage.setImageResource(R.drawable.signup_001);
                                editHintView.setText(getString(R.string.marshall_adddevice_Please_enter_a_correct_email_address));
                                nextButton.setEnabled(false);
                            } else {
                                editHintImage.setImageResource(R.drawable.signup_002);
                                editHintView.setText(getString(R.string.marshall_adddevice_Looks_good_));
                                nextButton.setEnabled(true);
                            }
                        }
                    }
                }, 500);
            }
        });
    }

    public void setupContent() {
        onLayoutReady();
    }

    private void onLayoutReady() {

    }

    public void bindViews() {
        emailEdit = rootView.findViewById(R.id.edit);
        nextButton = rootView.findViewById(R.id.btn_next);
        skipButton = rootView.findViewById(R.id.btn_skip);
        privacyView = rootView.findViewById(R.id.txt_privacy);
        titleView = rootView.findViewById(R.id.txt_title);
        hintView = rootView.findViewById(R.id.txt_hint);
        editHintImage = rootView.findViewById(R.id.img_edit_hint);
        editHintView = rootView.findViewById(R.id.txt_edit_hint);
        editLayout = rootView.findViewById(R.id.layout_edit);
        editHintLayout = rootView.findViewById(R.id.layout_edit_hint);

        // Next starts disabled, and only the text watcher ever enables it.
        nextButton.setEnabled(false);

        // SEND makes the keyboard offer a send action, which matches what the editor listener
        // checks for.
        emailEdit.setImeOptions(EditorInfo.IME_ACTION_SEND);

        // Hides any keyboard left open when this step's views are first bound.
        toggleKeyboard(false);

        // Records the first-run status as false once this step is built.
        AppFirstTimeSessions.saveAppRunFirstStatus(false);

        // Privacy notice with a clickable policy link
        String finalMessage =
                getString(R.string.marshall_adddevice_Your_personal_data_is_safe_with_us__By_continuing_you_agree_to_our_)
                        + getString(R.string.marshall_adddevice_Privacy_Policy);
        // indexOf returns the first match, which is the prefix length unless the prefix itself
        // contains the label. For example, a 60-character prefix and a 14-character label give a
        // span from 60 to 74, so only the label is clickable.
        int spBeg = finalMessage.indexOf(getString(R.string.marshall_adddevice_Privacy_Policy));

        SpannableString spannableString = new SpannableString(finalMessage);
        spannableString.setSpan(new ClickableSpan()
        {
            @Override
            public void onClick(View textView)
            {
                BrowserUtils.openUrl(getActivity(), "https://www.brand.example/speaker-app-pp-en");
            }

            @Override
            public void updateDrawState(TextPaint ds)
            {
                super.updateDrawState(ds);
                // After the default link drawing from super, colours the link with
                // ThemeColors.linkTextColor and underlines it.
                ds.setColor(ThemeColors.linkTextColor);
                ds.setUnderlineText(true);
            }
        }, spBeg, spBeg + getString(R.string.marshall_adddevice_Privacy_Policy).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        privacyView.setText(spannableString);
        // Highlight colour 0 is fully transparent, so tapping the link draws no background.
        // LinkMovementMethod is what routes taps to the ClickableSpan at all.
        privacyView.setHighlightColor(0);
        privacyView.setMovementMethod(LinkMovementMethod.getInstance());

        nextButton.setEnabled(false);
    }
}
