/*
 * Shows a centered, title-less dialog with a transparent background. It holds a localized "please
 * wait" text and an image that spins endlessly. setMessage replaces that text, or hides it when
 * given null.
 */
package com.k.f.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.draverio.resources.StringDrawableResolver;
import com.zoundindustries.marshallvoice.R;

public class LoadingDialog extends Dialog {
    ImageView spinnerView;

    TextView titleView;

    public LoadingDialog(Context context) {
        super(context);
        getWindow().getAttributes().gravity = Gravity.CENTER;// 设置显示的位置
        // Android requires requestFeature before any content is set, which is why setupView runs
        // last.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setupView(context);
    }

    private void setupView(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.dlg_loading_prog, null);
        setContentView(view);
        titleView = findViewById(R.id.vtitle);
        titleView.setText(StringDrawableResolver.resolveString("content_Please_wait"));

        spinnerView = findViewById(R.id.vimg);
        // Rotates the image from 0 to 360 degrees around its own center, one turn every 1500 ms,
        // repeating forever at constant speed.
        RotateAnimation animation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setRepeatCount(RotateAnimation.INFINITE);
        animation.setDuration(1500);
        animation.setInterpolator(new LinearInterpolator());
        if (spinnerView != null) {
            spinnerView.setAnimation(animation);
        }
    }

    public LoadingDialog setMessage(String msg) {
        // Null hides the title; an empty string keeps it visible but blank.
        if (msg != null) {
            titleView.setVisibility(View.VISIBLE);
            titleView.setText(msg);
        } else {
            titleView.setVisibility(View.GONE);
        }
        return this;
    }
}
