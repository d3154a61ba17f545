/*
 * Shows a fixed explanatory message with one OK control. Tapping OK checks whether the package
 * com.amazon.dee.app has a launch intent. If it does, the dialog starts that app; if not, it opens
 * the Play Store page for the package. The dialog then dismisses itself. Views and the click
 * handler are set up in onCreate, so none of this exists before the dialog is created.
 */
package com.k.f.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.galsaza.app.WAApplication;
import com.draverio.resources.StringDrawableResolver;
import com.zoundindustries.marshallvoice.R;

public class AlexaSetupDialog extends Dialog {
    private TextView titleView;
    private TextView messageView;
    private TextView okView;
    /**
     * Context given at construction and used to start activities, while the package lookup uses
     * the application context instead.
     */
    private Context context;

    public AlexaSetupDialog(Context context) {
        super(context,R.style.CustomDialog);
        this.context = context;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(layoutResId());
        bindViews();
        bindListeners();
    }

    private int layoutResId() {
        return R.layout.spotify_dialog_layout;
    }

    private void bindViews() {
        titleView = findViewById(com.zentalia.statisticslibrary.R.id.title);
        messageView = findViewById(com.zentalia.statisticslibrary.R.id.message);
        okView = findViewById(R.id.tv_ok);
        // The literal is passed through StringDrawableResolver before display rather than set
        // as-is.
        messageView.setText(StringDrawableResolver.resolveString("We will launch the Alexa mobile app, which will allow you to link your favorite music services to the Amazon Alexa account associated with your speaker.\r\n\r\nTo link music service accounts in the Alexa app, choose 'Settings', then 'Music & Media'."));
    }
    private void bindListeners() {
        okView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With force false this call only probes for a launch intent and starts nothing;
                // the true call below is the one that launches the app.
                boolean hasAlexaApp = openAlexaApp(false);
                if (!hasAlexaApp) {
                    openPlayStore();
                } else {
                    openAlexaApp(true);
                }
                dismiss();
            }
        });

    }
    /**
     * Returns whether the package manager yields a launch intent for the hard-coded package. Only
     * when force is true does it start that intent, and then only if the constructor's context is
     * non-null.
     */
    private boolean openAlexaApp(boolean force) {
        Context context = WAApplication.instance.getApplicationContext();
        PackageManager packageManager = context.getPackageManager();
        String APP_ID = "com.amazon.dee.app";
        Intent  intent = packageManager.getLaunchIntentForPackage(APP_ID);
        if (intent == null) return false;

        if (force) {
            if (this.context != null) {
                this.context.startActivity(intent);
            }
        }
        return true;
    }

    private void openPlayStore() {
        // A null context makes this a silent no-op, so nothing opens before the dialog dismisses.
        if (context == null) return;
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.amazon.dee.app"));
        context.startActivity(intent);
    }
}
