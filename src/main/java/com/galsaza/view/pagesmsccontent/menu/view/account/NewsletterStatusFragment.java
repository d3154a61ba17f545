/*
 * Shows the newsletter email saved in EmailStore in mixed light and bold fonts, with a
 * privacy-policy link and a button that opens the unsubscribe confirmation page. The view is built
 * and bound only once, so the email shown is the one stored when this fragment first created its
 * view.
 */
package com.galsaza.view.pagesmsccontent.menu.view.account;

import static android.util.TypedValue.COMPLEX_UNIT_PX;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.galsaza.action.account.EmailStore;
import com.galsaza.app.WAApplication;
import com.galsaza.utils.StringUtils;
import com.galsaza.utils.BrowserUtils;
import com.galsaza.view.pagesmsccontent.menu.HomeLeftMenuActivity;
import com.galsaza.view.pagesmsccontent.menu.MenuBaseFragment;
import com.zoundindustries.marshallvoice.R;
import config.ThemeColors;

import io.github.inflationx.calligraphy3.CalligraphyTypefaceSpan;
import io.github.inflationx.calligraphy3.TypefaceUtils;

public class NewsletterStatusFragment extends MenuBaseFragment {

    private View rootView;
    private Button nextButton;
    private TextView privacyText;
    private TextView emailHintText;

    private Handler handler = new Handler(Looper.getMainLooper());

    private String email;

    @Override
    public void onBackClicked() {
        super.onBackClicked();
        if (getActivity() != null) {
            getActivity().getSupportFragmentManager().popBackStack();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Later calls return the cached view without binding again, so the email text is not
        // re-read from EmailStore.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_subcribe,null);
            bindViews();
            bindListeners();
            onViewReady();

            setupHeader(rootView);
        }
        return rootView;
    }

    public void bindListeners() {
        // Requires the host to be HomeLeftMenuActivity because of the cast; it asks that activity
        // to show the MENU_SURE page.
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((HomeLeftMenuActivity) getActivity()).showPage(HomeLeftMenuActivity.PAGETYPE.MENU_SURE);
            }
        });
    }

    public void onViewReady() {
        onViewReadyHook();
    }

    private void onViewReadyHook() {
    }

    public void bindViews() {
        nextButton = rootView.findViewById(R.id.btn_next);
        privacyText = rootView.findViewById(R.id.txt_privacy);
        emailHintText = rootView.findViewById(R.id.txt_email_hint);

        final String original = getString(R.string.marshall_content_Your_email_address_is_safe_with_us__Find_out_more_in_our_)
                + getString(R.string.marshall_adddevice_Privacy_Policy);
        // Same link construction as the sign-up page: the span starts where the appended label is
        // first found and runs for the label's length.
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
        privacyText.setHighlightColor(Color.TRANSPARENT);
        privacyText.setMovementMethod(LinkMovementMethod.getInstance());

        email = EmailStore.getInstance().getEmail();

        // When no email is stored, emailHintText keeps whatever text the layout gives it.
        if (!StringUtils.isEmpty(email)) {
            String eEmail = email;
            // This plain formatted text is replaced at once by the styled builder below, which is
            // what ends up on screen.
            String str = String.format(getString(R.string.marshall_content_You_ve_signed_up_with__n__), email);
            emailHintText.setText(str);

            SpannableStringBuilder builder = new SpannableStringBuilder();
            // The prefix is the format string with "%s" removed, and the email is appended after
            // it, which matches the formatted text only when "%s" ends the format; e.g. "Signed up
            // as %s" gives the prefix "Signed up as ".
            String a = getString(R.string.marshall_content_You_ve_signed_up_with__n__).replace("%s", "");
            builder.append(a).append(eEmail);

            Typeface boldFont = TypefaceUtils.load(WAApplication.instance.getAssets(), "fonts/marshall_bold.ttf");
            CalligraphyTypefaceSpan boldSpan = new CalligraphyTypefaceSpan(boldFont);
            Typeface lightFont = TypefaceUtils.load(WAApplication.instance.getAssets(), "fonts/marshall_light.ttf");
            CalligraphyTypefaceSpan lightSpan = new CalligraphyTypefaceSpan(lightFont);

            // The light span stops one character short of the prefix end, and the bold span covers
            // the email exactly: a 13-character prefix with a 6-character email gives light 0 to
            // 12 and bold 13 to 19.
            builder.setSpan(lightSpan, 0, a.length() - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.setSpan(boldSpan, a.length(), a.length() + eEmail.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            emailHintText.setText(builder, TextView.BufferType.SPANNABLE);
            emailHintText.setTextColor(WAApplication.instance.getResources().getColor(R.color.color_marshall_gray));
            // getDimension returns pixels, so the size is set in COMPLEX_UNIT_PX to avoid scaling
            // it twice.
            emailHintText.setTextSize(COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.font_16));
        }
    }
}
