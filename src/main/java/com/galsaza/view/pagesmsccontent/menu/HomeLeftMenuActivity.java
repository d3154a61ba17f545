/*
 * Hosts the side-menu pages in the vlink_add_frame container. onCreate reads the FRAGMENT_TARGET
 * extra to pick the first page. showPage turns a PAGETYPE into a fresh fragment through
 * createFragment and hands it to commitFragment, which replaces the frame's content on the UI
 * thread and can push the change on the back stack. The public showPage overloads and
 * closeActivity let code holding this activity switch pages or close it. The back key is passed to
 * the page currently in the frame.
 */
package com.galsaza.view.pagesmsccontent.menu;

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

import com.galsaza.utils.statusbar.StatusBarConfig;
import com.galsaza.view.pagesmsccontent.menu.view.account.NewsletterSignupFragment;
import com.galsaza.view.pagesmsccontent.menu.view.account.NewsletterUnsubscribeFragment;
import com.galsaza.view.pagesmsccontent.menu.view.account.NewsletterStatusFragment;
import com.galsaza.view.pagesmsccontent.menu.view.account.SettingsFragment;
import com.galsaza.view.pagesmsccontent.menu.view.account.AnalyticsFragment;
import com.galsaza.view.pagesmsccontent.menu.view.help.MenuHelpFragment;
import com.galsaza.view.pagesmsccontent.menu.view.help.QuickGuideFragment;
import com.galsaza.view.pagesmsccontent.menu.view.help.knobs.SpeakerKnobsFragment;
import com.galsaza.view.pagesmsccontent.menu.view.help.OnlineManualFragment;
import com.galsaza.view.pagesmsccontent.menu.view.help.ContactFragment;
import com.galsaza.view.pagesmsccontent.menu.view.shop.ShopFragment;
import com.galsaza.view.pagesmsccontent.menu.view.about.AboutFragment;
import com.galsaza.view.pagesmsccontent.menu.view.about.LicenseFragment;
import com.galsaza.view.pagesmsccontent.menu.view.about.FossFragment;
import com.galsaza.view.pagesmsccontent.welcome.BaseWelcomeFragment;
import com.galsaza.view.pagesmsccontent.welcome.ConditionsFragment;
import com.zoundindustries.marshallvoice.R;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

public class HomeLeftMenuActivity extends FragmentActivity {

    /**
     * Each constant names one menu page and createFragment maps each to its fragment class; desc
     * only stores a short label.
     */
    public enum PAGETYPE {
        MENU_SETTINGS("settings"),
        MENU_SIGN_UP("sign up"),
        MENU_SUBSCRIPTION("Subscription"),
        MENU_SURE("sure unsubsciotion"),
        MENU_ANALYTICS("analytics"),
        MENU_HELP("help"),
        MENU_QUICK_GUIDE("quick guide"),
        MENU_SPEAKER_KNOBS("Speaker Knobs"),
        MENU_ONLINE_MANUAL("online manual"),
        MENU_CONTACT("contact"),
        MENU_SHOP("shop"),
        MENU_ABOUT("about"),
        MENU_LICENSE("license"),
        MENU_FOSS("FOSS"),
        MENU_TERMS("terms");

        private String desc;

        private PAGETYPE(String desc) {
            this.desc = desc;
        }
    }

    //是否沉浸式状态栏
    private static final boolean useImmersiveMode = false;

    /**
     * Holds only what setFragmentTarget stores; onCreate reads the intent extra directly and does
     * not fill it.
     */
    private String fragmentTarget;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets ViewPump intercept view inflation for everything this
        // activity inflates.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.act_link_add);

        configureStatusBar();

        final Intent intent = getIntent();
        // Without an intent no page is shown, and the frame stays empty.
        if (intent == null) {
            return;
        }

        final String action = intent.getStringExtra("FRAGMENT_TARGET");

        // Only four targets open a page. MENU_SETTINGS is pushed without animation, and the other
        // three use the slide animations. Each is kept on the back stack, so once committed the
        // stack holds one entry, which onKeyDown checks. Any other value leaves the frame empty.
        switch (action) {
            case "MENU_SETTINGS":
                showPage(PAGETYPE.MENU_SETTINGS, true, false);
                break;
            case "MENU_HELP":
                showPage(PAGETYPE.MENU_HELP, true);
                break;
            case "MENU_SHOP":
                showPage(PAGETYPE.MENU_SHOP, true);
                break;
            case "MENU_ABOUT":
                showPage(PAGETYPE.MENU_ABOUT, true);
                break;

            default:
                break;
        }
    }

    /**
     * 配置状态栏
     * 是否沉浸式状态栏
     */
    private void configureStatusBar() {
        // useImmersiveMode is a false constant, so this first branch is the one taken: the window
        // neither resizes nor pans for the soft keyboard.
        if (!useImmersiveMode()) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        } else {
            // Translucent status bar setup, reached only if useImmersiveMode returns true;
            // FLAG_TRANSLUCENT_STATUS exists from KITKAT onward.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                setTranslucentStatusBar(true);
                StatusBarConfig statusBarConfig = new StatusBarConfig(this);
                statusBarConfig.setStatusBarTintEnabled(true);
                statusBarConfig.setNavigationBarTintEnabled(true);
                statusBarConfig.setStatusBarTintColor(Color.TRANSPARENT);
                statusBarConfig.setNavigationBarTintColor(Color.TRANSPARENT);

                getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            }
        }
    }

    /**
     * 设置透明状态栏
     *
     * @param on true为透明,false为不透明
     */
    private void setTranslucentStatusBar(boolean on) {
        Window win = getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        // Only the translucent-status bit changes: OR sets it, and AND with its complement clears
        // it, leaving every other window flag as it was.
        final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        if (on) {
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
        }
        win.setAttributes(winParams);
    }

    /**
     * 获取是否使用沉浸式,默认是否
     */
    public static boolean useImmersiveMode() {
        return useImmersiveMode;
    }

    /**
     * 关闭ACTIVITY
     */
    public void closeActivity() {
        finish();
        // Called straight after finish so that closing plays the slide animations instead of the
        // default transition.
        overridePendingTransition(R.anim.fragment_slide_left_enter,R.anim.fragment_slide_right_out);
    }

    public String getFragmentTarget() {
        return fragmentTarget;
    }

    /**
     * Shorthand that keeps the previous page on the back stack and uses the slide animations.
     */
    public void showPage(PAGETYPE type) {
        showPage(type, true, true);
    }

    public void showPage(PAGETYPE type, boolean shouldKeepPage) {
        showPage(type, shouldKeepPage, true);
    }

    public void showPage(PAGETYPE type, boolean shouldKeepPage, boolean hasAnimation) {
        // A new fragment is made on every call, so showing a type again builds a new page instead
        // of reusing the old one.
        Fragment frag = createFragment(type);
        commitFragment(frag, shouldKeepPage, hasAnimation);
    }

    private Fragment createFragment(PAGETYPE type) {
        switch (type) {
            case MENU_SETTINGS:
                return new SettingsFragment();
            case MENU_SIGN_UP:
                return new NewsletterSignupFragment();
            case MENU_ANALYTICS:
                return new AnalyticsFragment();
            case MENU_SUBSCRIPTION:
                return new NewsletterStatusFragment();
            case MENU_SURE:
                return new NewsletterUnsubscribeFragment();
            case MENU_HELP:
                return new MenuHelpFragment();
            case MENU_QUICK_GUIDE:
                return  new QuickGuideFragment();
            case MENU_SPEAKER_KNOBS:
                return new SpeakerKnobsFragment();
            case MENU_ONLINE_MANUAL:
                return new OnlineManualFragment();
            case MENU_CONTACT:
                return new ContactFragment();
            case MENU_SHOP:
                return new ShopFragment();
            case MENU_ABOUT:
                return new AboutFragment();
            case MENU_LICENSE:
                return new LicenseFragment();
            case MENU_FOSS:
                return new FossFragment();
            case MENU_TERMS:
                return new ConditionsFragment();
            // Every PAGETYPE constant has a case, so null comes back only for a constant without
            // one; commitFragment ignores a null fragment.
            default:
                return null;
        }

    }

    public void commitFragment(Fragment frag, final boolean addToBackStack, final boolean animate) {
        final Fragment fragment = frag;
        // runOnUiThread runs the block at once when already on the UI thread, or posts it there
        // from any other thread, so showPage may be called from background code.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (fragment == null) {
                    return;
                }
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                if (animate) {
                    // The four animations are enter and exit, then the pop-enter and pop-exit
                    // played when this entry is popped from the back stack.
                    ft.setCustomAnimations(
                            R.anim.fragment_slide_right_enter,
                            R.anim.fragment_slide_left_out,
                            R.anim.fragment_slide_left_enter,
                            R.anim.fragment_slide_right_out
                    );
                }
                if (ft == null) {
                    return;
                }
                // replace removes whatever page is in the frame before adding this one.
                ft.replace(R.id.vlink_add_frame, fragment);

                if (addToBackStack) {
                    // Keeping the entry lets popping the back stack bring back the previous page,
                    // and it raises the count that onKeyDown checks.
                    ft.addToBackStack(null);
                }
                ft.commit();
            }
        });
    }

    public void setFragmentTarget(String _target) {
        fragmentTarget = _target;
    }

    /**
     * Back goes first to the current page's own onBackClicked. MenuBaseFragment pages always take
     * it; BaseWelcomeFragment pages take it only when count, from getBackStackEntryCount(), is
     * above zero. Otherwise the key is left unhandled without calling super.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK: {
                Fragment f = getSupportFragmentManager().findFragmentById(R.id.vlink_add_frame);
                // count is 1 or more whenever a page was kept on the back stack, which holds after
                // onCreate opens any of its four targets.
                int count = getSupportFragmentManager().getBackStackEntryCount();

                if (count > 0) {
                    if (f instanceof MenuBaseFragment) {
                        ((MenuBaseFragment) f).onBackClicked();
                        // Returning true marks the key as consumed, so the back press is left to
                        // the page's onBackClicked.
                        return true;
                    }else if (f instanceof BaseWelcomeFragment){
                        ((BaseWelcomeFragment) f).onBackClicked();
                        return true;
                    }
                }

                if (f instanceof MenuBaseFragment) {
                    ((MenuBaseFragment) f).onBackClicked();
                    return true;
                } else {
                    return false;
                }

            }
            default:
                // Keys other than back keep the default Activity handling.
                return super.onKeyDown(keyCode, event);
        }
    }
}
