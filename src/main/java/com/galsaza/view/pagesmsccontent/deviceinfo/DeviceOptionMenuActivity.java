/*
 * Hosts the device-settings pages as fragments in one container and swaps them by page type.
 * Callers pick a PAGETYPE through navigateTo. createFragment turns it into a new fragment, and
 * addFragment moves to the UI thread before showFragment replaces the frame content, optionally on
 * the back stack. onCreate installs the icon inflater factory before any inflation, then sets the
 * layout and window mode, and opens the main list when the launch intent asks for it. While the
 * back stack has entries, a Back key press goes to the current BaseDeviceInfoFragment.
 */
package com.galsaza.view.pagesmsccontent.deviceinfo;

import androidx.core.view.LayoutInflaterCompat;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.galsaza.utils.DeviceIconInflater;
import com.galsaza.utils.statusbar.StatusBarConfig;
import com.galsaza.view.pagesmsccontent.upgradestatus.UpdateStatusFragment;
import com.zoundindustries.marshallvoice.R;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

@TargetApi(Build.VERSION_CODES.KITKAT)
public class DeviceOptionMenuActivity extends FragmentActivity {
    /**
     * Because this returns false, configureWindow sets the soft-input mode and returns before any
     * translucent status bar setup.
     */
    public static boolean isImmersiveDisabled() {
        return false;
    }

    /**
     * Type of show page.
     */
    public enum PAGETYPE {
        OPTION_PRODUCT_MAIN("main list"),
        OPTION_PRODUCT_INFO("show device's information"),
        OPTION_PRODUCT_RENAME("rename speaker"),
        OPTION_PRODUCT_EQUALISER("the equaliser of device"),
        OPTION_PRODUCT_LIGHT("setting light of device"),
        OPTION_PRODUCT_SOUND("setting sound of device"),
        OPTION_PRODUCT_REBOOTING("setting sound of device"),
        OPTION_PRODUCT_ALEXA("all things about setting alexa");

        private String desc;

        PAGETYPE(String msg) {
            this.desc = msg;
        }
    }

    private void configureWindow() {
        if (!isImmersiveDisabled()) {
            // With SOFT_INPUT_ADJUST_NOTHING the layout is neither resized nor panned when the
            // soft keyboard opens.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            setTranslucentStatus(true);
            StatusBarConfig config = new StatusBarConfig(this);
            config.setTranslucent(true);
            config.setFitsSystemWindows(true);
            config.setStatusBarColor(Color.TRANSPARENT);
            config.setNavigationBarColor(Color.TRANSPARENT);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    private void showFragment(Fragment fragment, boolean addToStack) {
        if (fragment == null) {
            return;
        }

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // The main list replaces the frame without animation. Every other page slides in from the
        // right, and slides back out to the right when popped.
        if (!(fragment instanceof ProductMainFragment)) {
            transaction.setCustomAnimations(R.anim.fragment_slide_right_enter, R.anim.fragment_slide_left_out,
                    R.anim.fragment_slide_left_enter, R.anim.fragment_slide_right_out);
        }
        if (transaction == null) {
            return;
        }

        // replace removes whatever fragment is in vlink_add_frame, so that container holds one
        // page at a time.
        transaction.replace(R.id.vlink_add_frame, fragment);

        if (addToStack) {
            // The entry is unnamed; ProductInfoFragment.onBack pops the top entry, which restores
            // the previous page with the reverse slide pair.
            transaction.addToBackStack(null);
        }

        // commit schedules the transaction, so the new page is attached on a later pass of the
        // main loop rather than before this returns.
        transaction.commit();
    }

    /**
     * Each call builds a fresh fragment, so nothing from an earlier visit to the same page carries
     * over. REBOOTING maps to the update status page, and the null from default is ignored by
     * showFragment.
     */
    private Fragment createFragment(PAGETYPE pagetype) {
        switch (pagetype) {
            case OPTION_PRODUCT_MAIN: {
                return new ProductMainFragment();
            }
            case OPTION_PRODUCT_INFO: {
                return new ProductInfoFragment();
            }
            case OPTION_PRODUCT_RENAME: {
                return new ProductRenameFragment();
            }
            case OPTION_PRODUCT_EQUALISER: {
                return new ProductEqualiserFragment();
            }
            case OPTION_PRODUCT_LIGHT: {
                return new ProductLightFragment();
            }
            case OPTION_PRODUCT_SOUND: {
                return new ProductSoundFragment();
            }
            case OPTION_PRODUCT_REBOOTING: {
                return new UpdateStatusFragment();
            }
            case OPTION_PRODUCT_ALEXA:{
                return new AlexaSettingFragment();
            }
            default: {
                return null;
            }
        }
    }

    @TargetApi(19)
    private void setTranslucentStatus(boolean on) {
        Window win = getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        // Only the translucent-status bit is set or cleared and other flags stay as they were.
        // setAttributes is what hands the changed parameters back to the window.
        if (on) {
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
        }
        win.setAttributes(winParams);
    }

    public void closeActivity() {
        finish();
        // overridePendingTransition must follow finish directly to replace the default exit
        // animation with the slide-out-to-right pair.
        overridePendingTransition(R.anim.fragment_slide_left_enter, R.anim.fragment_slide_right_out);
    }

    public void navigateTo(PAGETYPE pagetype) {
        addFragment(createFragment(pagetype), true);
    }

    public void navigateTo(PAGETYPE pagetype, boolean addToStack) {
        addFragment(createFragment(pagetype), addToStack);
    }

    public void addFragment(final Fragment fragment, final boolean addToStack) {
        // runOnUiThread runs the transaction at once when already on the main thread and posts it
        // otherwise, so upgrade callbacks from other threads can navigate without using the
        // fragment manager off the main thread.
        runOnUiThread(() -> showFragment(fragment, addToStack));
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets ViewPump intercept every view inflation in this activity.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 1010 together with result 1020 closes the activity; any other result
        // leaves the current page shown.
        if (requestCode == 1010) {
            if (resultCode == 1020) {
                closeActivity();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The factory is installed before super.onCreate and before any inflation, because a
        // LayoutInflater accepts a factory only once.
        LayoutInflaterCompat.setFactory2(getLayoutInflater(), new DeviceIconInflater(this));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_link_add);
        configureWindow();
        Intent intent = getIntent();
        if (intent == null)
            return;

        // Only the value "product_info" navigates, opening the main list on the back stack; any
        // other value leaves the frame empty.
        String to = intent.getStringExtra("goto");
        switch (to) {
            case "product_info": {
                navigateTo(PAGETYPE.OPTION_PRODUCT_MAIN, true);
                break;
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        switch (keyCode) {
            // Back goes to the BaseDeviceInfoFragment in the frame when getBackStackEntryCount()
            // is positive. Otherwise the case falls through to return false. Back never reaches
            // super.onKeyDown, while all other keys do.
            case KeyEvent.KEYCODE_BACK: {
                Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.vlink_add_frame);
                if (getSupportFragmentManager().getBackStackEntryCount() > 0 && fragment instanceof BaseDeviceInfoFragment) {
                    ((BaseDeviceInfoFragment) fragment).onBack();
                    return true;
                }
            }
            return false;
        }

        return super.onKeyDown(keyCode, event);
    }

}
