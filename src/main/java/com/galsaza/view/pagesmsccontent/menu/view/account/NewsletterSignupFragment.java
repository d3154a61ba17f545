/*
 * Collects an email address, checks it on every keystroke, and submits it to a newsletter
 * subscription through SalesforceController. The text watcher keeps the email field and the
 * enabled state of the next button in step with the current input. The button and the keyboard's
 * send action share one path: show a timed dialog, then call subscribeToNewsletter with
 * salesforceCallback. That callback closes the dialog and, on success, saves the email in
 * EmailStore and goes back. A main-thread handler delays the keyboard request, and onDestroyView
 * cancels any pending request.
 */
package com.galsaza.view.pagesmsccontent.menu.view.account;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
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

import com.draverio.resources.StringDrawableResolver;
import com.salesforce.SalesforceController;
import com.galsaza.action.account.EmailStore;
import com.galsaza.action.log.debug.DebugLog;
import com.galsaza.app.WAApplication;
import com.galsaza.utils.http.HttpClient2;
import com.galsaza.utils.http.HttpResult;
import com.galsaza.utils.StringUtils;
import com.galsaza.utils.BrowserUtils;
import com.galsaza.view.pagesmsccontent.menu.MenuBaseFragment;
import com.zoundindustries.marshallvoice.R;
import config.ThemeColors;


public class NewsletterSignupFragment extends MenuBaseFragment {

    private View rootView;
    private EditText emailInput;
    private Button nextButton;
    private ImageView hintImage;
    private TextView emailHintText;
    private LinearLayout emailHintLayout;
    private TextView privacyText;

    /**
     * Bound to the main looper, so posted runnables run on the UI thread where they may touch
     * views.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Starts empty and always holds the latest raw text, valid or not; both submit paths send it
     * only while nextButton is enabled.
     */
    private String email = "";

    @Override
    public void onBackClicked() {
        super.onBackClicked();
        if (getActivity() != null) {
            getActivity().getSupportFragmentManager().popBackStack();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Activity activity = getActivity();
        // Pans the window instead of resizing it when the keyboard opens, so the input and the
        // button stay in view.
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept and reused when the view is recreated, but the binding calls
        // below run again on every call.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_menu_signup, null);
        }

        bindViews();
        bindListeners();
        onViewReady();

        setupHeader(rootView);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Drops a keyboard request still queued from showKeyboardDelayed, so it cannot fire after
        // the view is gone.
        handler.removeCallbacks(showKeyboardRunnable);
        hideKeyboard();
        super.onDestroyView();
    }

    public void bindViews() {
        emailInput = rootView.findViewById(R.id.edit);
        nextButton = rootView.findViewById(R.id.btn_next);
        privacyText = rootView.findViewById(R.id.txt_privacy);
        hintImage = rootView.findViewById(R.id.img_edit_hint);
        emailHintText = rootView.findViewById(R.id.txt_edit_hint);
        emailHintLayout = rootView.findViewById(R.id.layout_edit_hint);

        // The link label is appended to the sentence, and indexOf finds its start; the span then
        // covers exactly the label, e.g. a 40-character sentence with a 14-character label gives
        // index 40 and a span from 40 to 54, unless the label already appears earlier in the
        // sentence.
        final String original = getString(R.string.marshall_adddevice_Your_personal_data_is_safe_with_us__By_continuing_you_agree_to_our_)
                + getString(R.string.marshall_adddevice_Privacy_Policy);
        final int index = original.indexOf(getString(R.string.marshall_adddevice_Privacy_Policy));
        final SpannableString ss = new SpannableString(original);

        ClickableSpan cs = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                BrowserUtils.openUrl(getActivity(), "https://www.vendor.example/privacy");
            }

            public void updateDrawState(TextPaint ds) {// 改变文字颜色
                super.updateDrawState(ds);
                ds.setColor(ThemeColors.linkTextColor);
                ds.setUnderlineText(true);
            }
        };

        ss.setSpan(cs, index, index + getString(R.string.marshall_adddevice_Privacy_Policy).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        privacyText.setText(ss);
        // A transparent highlight stops a tap on the link from painting a coloured background over
        // it.
        privacyText.setHighlightColor(Color.TRANSPARENT);
        // Without LinkMovementMethod the TextView does not pass taps to the ClickableSpan.
        privacyText.setMovementMethod(LinkMovementMethod.getInstance());

        // The view starts with the keyboard hidden and the button off; only the text watcher
        // enables the button, once the input is a valid address.
        toggleKeyboard(false);
        nextButton.setEnabled(false);
    }

    private final Runnable showKeyboardRunnable = new Runnable() {
        public void run() {
            // SHOW_FORCED opens the keyboard for emailInput even when the system would not show it
            // by itself.
            InputMethodManager imm = (InputMethodManager) emailInput.getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.showSoftInput(emailInput, InputMethodManager.SHOW_FORCED);
        }
    };

    private void showKeyboardDelayed() {
        // Each call schedules a single request on the main thread after 300 ms, giving focus time
        // to settle before the keyboard is requested.
        handler.removeCallbacks(showKeyboardRunnable);
        handler.postDelayed(showKeyboardRunnable, 300);
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // Uses the decor view's window token, so the keyboard closes whichever view in the
            // window holds focus.
            imm.hideSoftInputFromWindow(getActivity().getWindow().getDecorView().getWindowToken(), 0);
        }
    }

    private void toggleKeyboard(boolean show) {
        if (show) {
            showKeyboardDelayed();
        } else {
            hideKeyboard();
        }
    }

    public void bindListeners() {
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is given a 20000 ms (20 s) limit; salesforceCallback closes it
                // earlier when the request finishes.
                WAApplication.instance.showTimedDialog(getActivity(), 20000L, null);
                SalesforceController.getInstance().subscribeToNewsletter(email, salesforceCallback);
            }
        });

        emailInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Handles the keyboard's send or done action, and a hardware Enter key on its down
                // event only, so one key press is not handled twice.
                if (actionId == EditorInfo.IME_ACTION_SEND
                        || actionId == EditorInfo.IME_ACTION_DONE
                        || (event != null
                        && KeyEvent.KEYCODE_ENTER == event.getKeyCode()
                        && KeyEvent.ACTION_DOWN == event.getAction())) {
                    // The enabled state doubles as the validity flag, so invalid text is never
                    // submitted from the keyboard.
                    if (nextButton.isEnabled()) {
                        hideKeyboard();
                        WAApplication.instance.showTimedDialog(getActivity(), 20000L, null);
                        SalesforceController.getInstance().subscribeToNewsletter(email, salesforceCallback);
                    } else {
                        // Returning true consumes the action while the input is invalid, so the
                        // editor does not apply its default handling.
                        return true;
                    }
                }

                return false;
            }
        });
        emailInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Gaining focus asks for the keyboard after the delay, and losing focus hides it
                // at once.
                toggleKeyboard(hasFocus);
            }
        });
        emailInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping a field that already has focus causes no focus change, so the keyboard
                // is requested again here.
                if (emailInput.hasFocus()) {
                    toggleKeyboard(true);
                }
            }
        });

        emailInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (null == s) {
                    return;
                }

                // The field is updated before validation, so it may hold invalid text; the button
                // state decides whether it can be sent.
                email = s.toString();

                if (StringUtils.isEmpty(email)) {
                    nextButton.setEnabled(false);
                    // INVISIBLE rather than GONE keeps the hint's space, so the layout does not
                    // jump as the field is emptied and refilled.
                    emailHintLayout.setVisibility(View.INVISIBLE);
                } else {
                    emailHintLayout.setVisibility(View.VISIBLE);
                    // A non-empty entry always shows the hint, with either the error image and
                    // message or the success image and message, and sets the button to match.
                    if (!StringUtils.isValidEmail(email)) {
                        hintImage.setImageResource(R.drawable.signup_001);
                        emailHintText.setText(StringDrawableResolver.resolveString(getString(R.string.marshall_adddevice_Please_enter_a_correct_email_address)));
                        nextButton.setEnabled(false);
                    } else {
                        hintImage.setImageResource(R.drawable.signup_002);
                        emailHintText.setText(StringDrawableResolver.resolveString(getString(R.string.marshall_adddevice_Looks_good_)));
                        nextButton.setEnabled(true);
                    }
                }
            }
        });
    }

    public void onViewReady() {
    }

    /**
     * On failure it logs the error, then after 1000 ms closes the loading dialog and goes back. On
     * success it does the same after saving the email.
     */
    private HttpClient2.ResponseCallback subscriptionCallback = new HttpClient2.ResponseCallback() {

        @Override
        public void onFailure(Exception error) {
            DebugLog.logTagged("SUBSCRIPTION_TAG", "Subscription failed:" + error);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                    onBackClicked();
                }
            }, 1000);
        }

        @Override
        public void onSuccess(Object response) {
            // A null response returns early, before the dialog is closed or the email is saved.
            if (response == null) return;
            HttpResult result = (HttpResult)response;
            DebugLog.logTagged("SUBSCRIPTION_TAG", "Subscription successful:" + result.message);
            EmailStore.getInstance().setEmail(email);

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                    onBackClicked();
                }
            }, 1000);
        }
    };

    private SalesforceController.OnSalesforceResponse<String> salesforceCallback = new SalesforceController.OnSalesforceResponse<String>() {

        @Override
        public void onSuccess(String payload) {
            // The dialog is closed before the email is saved and the page is popped.
            WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
            EmailStore.getInstance().setEmail(email);
            onBackClicked();
        }

        @Override
        public void onError(Throwable throwable) {
            // On error only the dialog closes; the page and the typed address stay as they were.
            WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
        }
    };
}
