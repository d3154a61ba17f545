/*
 * Builds a long-duration custom toast with an optional icon and the message in the bundled
 * marshall_light font, colored gray and sized to the font_16 dimension. Inflation, the Toast
 * itself and all resources come from the application instance. The toast is returned unshown, so
 * the caller must call show().
 */
package com.k.f.dialog;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.galsaza.app.WAApplication;
import com.zoundindustries.marshallvoice.R;

import io.github.inflationx.calligraphy3.CalligraphyTypefaceSpan;
import io.github.inflationx.calligraphy3.TypefaceUtils;

public class ToastHelper {
    public static Toast makeToast(Context context, int iconRes, String msg) {
        View viewmain = inflateToastView(WAApplication.instance);
        TextView titleView = viewmain.findViewById(R.id.vtitle);
        ImageView icon = viewmain.findViewById(R.id.vicon);
        Toast toast = new Toast(WAApplication.instance);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(viewmain);

        // An iconRes of 0 means no icon, and GONE removes the icon from the layout.
        if (iconRes == 0) {
            icon.setVisibility(View.GONE);
        } else {
            icon.setBackgroundResource(iconRes);
        }

        SpannableStringBuilder style = new SpannableStringBuilder();
        style.append(msg);
        Typeface typeface = TypefaceUtils.load(WAApplication.instance.getAssets(), "fonts/marshall_light.ttf");
        // The span covers the whole message, and msg must be non-null because its length is read.
        style.setSpan(new CalligraphyTypefaceSpan(typeface), 0, msg.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        titleView.setText(style, TextView.BufferType.SPANNABLE);
        titleView.setTextColor(WAApplication.instance.getResources().getColor(R.color.color_marshall_gray));
        // getDimension returns pixels, so the size is given in COMPLEX_UNIT_PX to avoid scaling it
        // twice.
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, WAApplication.instance.getResources().getDimension(R.dimen.font_16));
        return toast;
    }

    private static View inflateToastView(Context context) {
        return LayoutInflater.from(context).inflate(R.layout.dlg_toast_view, null);
    }

}
