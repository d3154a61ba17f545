/*
 * Shows a paged player screen for the active speaker, one PlayControlFragment per audio source,
 * and routes hardware volume keys to that speaker or its group. onCreate reads the active
 * DeviceItem first, because bindViews and the build helpers choose page count, tab icons, titles
 * and source modes from its project string: projects containing "Uxbridge" get two pages, "Acton"
 * three, and all others four. The TabLayout holds four blank tabs before the icon tabs and four
 * after them, so tab index equals page index plus four in both listener directions. Volume keys
 * pass through a VolumeProgressView whose listener calls adjustVolume, which writes to the master,
 * its slaves or a single device depending on group mode and the device's role.
 */
package com.galsaza.view.pagesmsccenter.marshallplaycotrol;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.LayoutInflaterCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.telrorex.PlayControlFragment;
import com.draverio.resources.StringDrawableResolver;
import com.views.view.progress.VolumeProgressView;
import com.galsaza.action.DeviceGroupActions;
import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceItem;
import com.galsaza.model.menuslide.MenuSlideManager;
import com.galsaza.service.DeviceSessionPool;
import com.galsaza.service.DlnaDeviceSession;
import com.galsaza.service.MasterDeviceRegistry;
import com.galsaza.service.SlaveDeviceRegistry;
import com.galsaza.utils.DeviceIconInflater;
import com.galsaza.view.pagesmsccenter.marshallplaycotrol.a.PlayControlPagerAdapter;
import com.galsaza.view.pagesmsccenter.marshallplaycotrol.model.PlayControlSourceMode;
import com.galsaza.view.pagesmsccontent.MusicContentPagersActivity;
import com.zoundindustries.marshallvoice.R;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;
import java.util.List;

/**
 * onCreate reads the project of WAApplication.instance.activeDevice, so that device must be
 * non-null when this activity starts.
 */
public class PlayControlGroupActivity2 extends FragmentActivity {

    private ViewPager viewPager;
    /**
     * Pages in pager order, where page i shows sourceModes[i]; its size decides when
     * onPageScrollStateChanged wraps around.
     */
    private List<PlayControlFragment> fragments;
    private PlayControlPagerAdapter pagerAdapter;
    private ImageButton backButton;
    private TabLayout tabLayout;
    private TextView titleView;
    private DeviceItem device;
    /**
     * Page titles indexed by pager position; onPageSelected reads titles.get(position) for the
     * page that was selected.
     */
    private List<String> titles;
    private String projectStanmore = "Stanmore";
    private String projectActon = "Acton";

    /**
     * The step onKeyDown passes to handleVolumeKey; adjustVolume steps slaves by
     * MusicContentPagersActivity.volumeStep instead of this value.
     */
    public static int volumeStep = 5;
    /**
     * Created in initVolumeView; until then handleVolumeKey returns false for every key.
     */
    protected VolumeProgressView progressView;
    /**
     * Only written, through setSourceMode, when a page is selected.
     */
    private PlayControlSourceMode currentSourceMode;
    /**
     * Filled in buildFragments, with three modes for Acton and four otherwise, and indexed by page
     * position.
     */
    private PlayControlSourceMode[] sourceModes;

    /**
     * Handle volume key
     * @return  boolean
     */
    protected boolean handleVolumeKey(int keyCode, int step, KeyEvent event) {
        // Seeds the progress view with the active device's current volume before it handles the
        // key, so each step starts from the speaker's latest level. With no active device, or no
        // progress view yet, the key is left unhandled.
        DeviceItem object = WAApplication.instance.activeDevice;
        if (object != null) {
            int currentVolume = object.devInfoExt.getDlnaCurrentVolume();
            if (progressView != null) {
                progressView.setCurrentVolume(currentVolume);
                return progressView.handleKeyDown(keyCode, step, event);
            }
            return false;
        }
        return false;
    }


    /**
     * Must run after bindViews, because it attaches to tabLayout, backButton and viewPager, and
     * the listeners read device, titles, sourceModes and fragments.
     */
    public void setupListeners() {
        this.tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Only icon tabs map to pages, as page = tab - 4. Acton accepts tabs 4 to 6 and
                // every other project tabs 4 to 7, so tab 5 selects page 1. Taps on blank tabs are
                // ignored.
                if (device.project.contains(projectActon)) {
                    if (tab.getPosition() > 3 && tab.getPosition() < 7) {
                        viewPager.setCurrentItem(tab.getPosition() - 4);
                    }
                } else {
                    if (tab.getPosition() > 3 && tab.getPosition() < 8) {
                        viewPager.setCurrentItem(tab.getPosition() - 4);
                    }
                }
            }
            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                // Applies the same mapping as onTabSelected, so tapping the current tab again
                // re-applies its page.
                if (device.project.contains(projectActon)) {
                    if (tab.getPosition() > 3 && tab.getPosition() < 7) {
                        viewPager.setCurrentItem(tab.getPosition() - 4);
                    }
                } else {
                    if (tab.getPosition() > 3 && tab.getPosition() < 8) {
                        viewPager.setCurrentItem(tab.getPosition() - 4);
                    }
                }
            }
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }
        });
        this.backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeActivity();
            }
        });
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            // The last selected page. It starts at 0 and is compared with the first and last index
            // to decide whether to wrap.
            private int lastPosition = 0;
            // Cleared while the pager settles onto a new page and set again by any other non-idle
            // state, so only a drag that ends with no page change wraps.
            boolean wrapEnabled = true;

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Shifts by four so the tab indicator follows the page's icon tab and not the
                // blank leading tabs. For example, scrolling from page 0 toward page 1 at offset
                // 0.5 puts the indicator halfway between tabs 4 and 5.
                tabLayout.setScrollPosition(position + 4, positionOffset, true);
            }

            @Override
            public void onPageSelected(int position) {
                lastPosition = position;
                // sourceModes and titles are both indexed by page position, so the selected page
                // alone decides the stored mode and the shown title.
                if (device.project.contains(projectActon)) {
                    if (position >= 0 || position < 3) {
                        setSourceMode(sourceModes[position]);
                    }
                    titleView.setText(titles.get(position));
                } else {
                    if (position >= 0 || position < 4) {
                        setSourceMode(sourceModes[position]);
                    }
                    titleView.setText(titles.get(position));
                }
                // Update fragment on page selected
                PlayControlFragment fragment = pagerAdapter.getItem(position);
                if (fragment != null) {
                    fragment.updateUIAll();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // When the pager comes to rest on the first or last page, wrap around to the other end
                if (state == ViewPager.SCROLL_STATE_SETTLING) {
                    // A settle means the gesture reached another page, so the idle state that
                    // follows must not wrap.
                    wrapEnabled = false;
                } else if (state == ViewPager.SCROLL_STATE_IDLE && wrapEnabled) {
                    // Trace with four pages: on page 3 the user drags further, the state goes from
                    // DRAGGING, which re-arms wrapping, to IDLE, and the pager jumps to page 0
                    // with no animation. From page 0 the same gesture jumps to page 3. With one
                    // page nothing wraps.
                    if (fragments.size() != 1 && lastPosition == fragments.size() - 1) {
                        viewPager.setCurrentItem(0, false);
                    } else if (fragments.size() != 1 && lastPosition == 0) {
                        viewPager.setCurrentItem(fragments.size() - 1, false);
                    }
                } else {
                    // Dragging, or the idle state after a settle, re-arms wrapping for the next
                    // gesture.
                    wrapEnabled = true;
                }
            }
        });
    }

    /**
     * Runs after bindViews and setupListeners: selectInitialPage needs the pager adapter in place,
     * and initVolumeView creates the view that handleVolumeKey needs.
     */
    public void setupAll() {
        initPlaceholder();
        selectInitialPage();
        initVolumeView();
    }

    /**
     * Bind View objects
     *
     */
    public void bindViews() {
        // Must run after device is set, because buildFragments, buildTabIcons and buildTitles read
        // its project; buildFragments also fills sourceModes.
        this.tabLayout = findViewById(R.id.vTabLayout);
        this.backButton = findViewById(R.id.btn_prev);
        this.titleView = findViewById(R.id.vtxt_title);
        viewPager = findViewById(R.id.playcontrol_viewpager);

        // Init pager adapter with Fragments
        this.fragments = buildFragments();
        this.pagerAdapter = new PlayControlPagerAdapter(getSupportFragmentManager(), fragments);
        viewPager.setAdapter(this.pagerAdapter);

        // Init tabs icon
        List<Drawable> icons = buildTabIcons();
        // The tab count is the icon count plus eight, with icons starting at tab 4. Uxbridge has 2
        // icons, so it gets 10 tabs with icons on tabs 4 and 5.
        if (device.project.contains("Uxbridge")) {
            for (int i = 0; i < icons.size() + 8; i++) {
                this.tabLayout.addTab(this.tabLayout.newTab());
            }
            for (int i = 0; i < icons.size(); i++) {
                this.tabLayout.getTabAt(i + 4).setIcon(icons.get(i));
            }
            // The TabLayout's first child holds one view per tab. Every tab view outside the icon
            // range, here 4 and 5, is made unclickable so blank tabs cannot be tapped.
            LinearLayout linearLayout = (LinearLayout) this.tabLayout.getChildAt(0);
            for (int i = 0; i < linearLayout.getChildCount(); i++) {
                View tabView = linearLayout.getChildAt(i);
                if (tabView != null) {
                    if (i < 4 || i > 5) {
                        tabView.setClickable(false);
                    }
                }
            }
        } else if (device.project.contains(projectActon)) {
            // Acton has 3 icons, so it gets 11 tabs with icons on tabs 4 to 6, and only those
            // three stay clickable.
            for (int i = 0; i < icons.size() + 8; i++) {
                this.tabLayout.addTab(this.tabLayout.newTab());
            }
            for (int i = 0; i < icons.size(); i++) {
                this.tabLayout.getTabAt(i + 4).setIcon(icons.get(i));
            }
            LinearLayout linearLayout = (LinearLayout) this.tabLayout.getChildAt(0);
            for (int i = 0; i < linearLayout.getChildCount(); i++) {
                View tabView = linearLayout.getChildAt(i);
                if (tabView != null) {
                    if (i < 4 || i > 6) {
                        tabView.setClickable(false);
                    }
                }
            }
        } else {
            // Other projects have 4 icons, so they get 12 tabs with icons on tabs 4 to 7, and only
            // those four stay clickable.
            for (int i = 0; i < icons.size() + 8; i++) {
                this.tabLayout.addTab(this.tabLayout.newTab());
            }
            for (int i = 0; i < icons.size(); i++) {
                this.tabLayout.getTabAt(i + 4).setIcon(icons.get(i));
            }
            LinearLayout linearLayout = (LinearLayout) this.tabLayout.getChildAt(0);
            for (int i = 0; i < linearLayout.getChildCount(); i++) {
                View tabView = linearLayout.getChildAt(i);
                if (tabView != null) {
                    if (i < 4 || i > 7) {
                        tabView.setClickable(false);
                    }
                }
            }
        }

        // Set title
        this.titles = buildTitles();
        this.titleView.setText(titles.get(0));
    }

    public void selectInitialPage() {
        int from = MenuSlideManager.getInstance().getSlideModel().getSourceType();
        // A source type of -1 opens page 0.
        if (from != -1) {
            // The source type picks the starting page: 1 opens page 2, 2 opens page 1, and 5 opens
            // page 3. Acton has no page 3, so type 5 is ignored there. Uxbridge has neither page 2
            // nor page 3, so types 1 and 5 are ignored there. Any other value keeps the
            // pager on its first page.
            switch (from) {
                case 1:
                    if (!device.project.contains("Uxbridge")) {
                        viewPager.setCurrentItem(2);
                    }
                    break;
                case 2:
                    viewPager.setCurrentItem(1);
                    break;
                case 5:
                    if (!device.project.contains(projectActon) && !device.project.contains("Uxbridge")) {
                        viewPager.setCurrentItem(3);
                    }
                    break;
                default:
                    break;
            }
        } else {
            viewPager.setCurrentItem(0);
        }
    }

    /**
     * Stores the mode only; fragments get their own mode once, in buildFragments.
     */
    public void setSourceMode(PlayControlSourceMode mode) {
        this.currentSourceMode = mode;
    }

    private void closeActivity() {
        // overridePendingTransition is called right after finish so the given animations replace
        // the default exit transition.
        this.finish();
        overridePendingTransition(R.anim.fragment_slide_stay, R.anim.fragment_slide_down_out);
    }

    private List<Drawable> buildTabIcons() {
        // The order must match sourceModes and titles: Wi-Fi, Bluetooth, line-in, RCA. Uxbridge
        // stops after two icons and Acton after three.
        List<Drawable> icons = new ArrayList<>();
        icons.add(StringDrawableResolver.getDrawable(WAApplication.instance, 0, "draw_playcontrol_icon_wifi"));
        icons.add(StringDrawableResolver.getDrawable(WAApplication.instance, 0, "draw_playcontrol_icon_bluetooth"));
        if (device.project.contains("Uxbridge")) return icons;
        icons.add(StringDrawableResolver.getDrawable(WAApplication.instance, 0, "draw_playcontrol_icon_linein"));
        if (!device.project.contains(projectActon)) {
            icons.add(StringDrawableResolver.getDrawable(WAApplication.instance, 0, "draw_playcontrol_icon_rca"));
        }
        return icons;
    }

    private List<PlayControlFragment> buildFragments() {
        if (device.project.contains(projectActon)) {
            this.sourceModes = new PlayControlSourceMode[]{
                    PlayControlSourceMode.PLAY_CONTROL_SOURCE_WIFI,
                    PlayControlSourceMode.PLAY_CONTROL_SOURCE_BLUETOOTH,
                    PlayControlSourceMode.PLAY_CONTROL_SOURCE_LINEIN};
        } else {
            this.sourceModes = new PlayControlSourceMode[]{
                    PlayControlSourceMode.PLAY_CONTROL_SOURCE_WIFI,
                    PlayControlSourceMode.PLAY_CONTROL_SOURCE_BLUETOOTH,
                    PlayControlSourceMode.PLAY_CONTROL_SOURCE_LINEIN,
                    PlayControlSourceMode.PLAY_CONTROL_SOURCE_RCA};
        }

        List<PlayControlFragment> fragments = new ArrayList<>();
        // Uxbridge is checked before Acton, so a project containing both names gets two pages. The
        // page count is never larger than sourceModes, so sourceModes[i] always exists: 2 of 3 or
        // 4, 3 of 3, or 4 of 4.
        int fragmentSize = 4;
        if (device.project.contains("Uxbridge")) {
            fragmentSize = 2;
        } else {
            if (device.project.contains(projectActon)) {
                fragmentSize = 3;
            }
        }
        for (int i = 0; i < fragmentSize; i++) {
            PlayControlFragment fragment = new PlayControlFragment();
            fragment.setSourceMode(sourceModes[i]);
            fragments.add(fragment);
        }
        return fragments;
    }

    private List<String> buildTitles() {
        // There are three titles for Acton and four otherwise, Uxbridge included, which covers
        // every page index each project can select.
        List<String> titles = new ArrayList<>();
        titles.add(getString(R.string.marshall_playview_WI_FI));
        titles.add(getString(R.string.marshall_playview_BLUETOOTH));
        titles.add(getString(R.string.marshall_playview_AUX));

        if (!device.project.contains(projectActon)) {
            titles.add(getString(R.string.marshall_playview_RCA));
        }

        return titles;
    }

    protected void initVolumeView() {
        // Every volume change the view reports ends in adjustVolume. Both callbacks ignore
        // slaveIndex and differ only in the decrease flag.
        this.progressView = new VolumeProgressView(this);
        this.progressView.setVolumeListener(new VolumeProgressView.VolumeListener() {

            /**
             * Decrease volume for speaker
             * @param curr int
             * @param slaveIndex int
             * @return boolean
             */
            @Override
            public boolean onVolumeDecrease(int curr, int slaveIndex) {
                adjustVolume(curr, true);
                return true;
            }

            /**
             * Increase volume for speaker
             * @param curr int
             * @param slaveIndex int
             * @return boolean
             */
            @Override
            public boolean onVolumeIncrease(int curr, int slaveIndex) {
                adjustVolume(curr, false);
                return true;
            }

        });
    }

    /**
     * curr is the absolute level reported by the progress view. In group volume mode a master
     * takes curr while each slave moves one step from its own level in the given direction.
     * Outside group mode every device gets curr itself and decrease is unused.
     */
    private void adjustVolume(int curr, boolean decrease) {
        boolean ret = MenuSlideManager.getInstance().getSlideModel().isGroupVolumeMode();
        if (ret) {
            DeviceItem device = WAApplication.instance.activeDevice;
            if (device != null) {
                String activeUUID = device.uuid;
                Log.v("slaveVolume", "seekvol entry:" + device);
                // pendSlave must be non-null, since equals is called on it. In group mode a role
                // other than master or slave changes nothing.
                if (device.pendSlave.equals("master")) {
                    DlnaDeviceSession session = DeviceSessionPool.getInstance().getSession(activeUUID);
                    // Slaves are updated only when the master has a session.
                    if (session != null) {
                        session.setVolume(curr);
                        device.devInfoExt.mVolumeDelayedTimer.updateStartTime();
                        device.devInfoExt.setDlnaCurrentVolumeByLocal(curr);
                        List<DeviceItem> slaves = SlaveDeviceRegistry.getInstance().getDevicesByRouter(activeUUID);
                        for (int i = 0; i < slaves.size(); i++) {
                            DeviceItem slave = slaves.get(i);
                            if (slave != null) {
                                int slaveGroupVolume = slave.devInfoExt.getDlnaCurrentVolume();
                                if (true == decrease) {
                                    // The result is clamped to 0..100. For example, with a step of
                                    // 5 a slave at 97 rises to 100 and a slave at 3 falls to 0.
                                    if (slaveGroupVolume - MusicContentPagersActivity.volumeStep >= 0) {
                                        slaveGroupVolume -= MusicContentPagersActivity.volumeStep;
                                    } else {
                                        slaveGroupVolume = 0;
                                    }
                                } else {
                                    if (slaveGroupVolume + MusicContentPagersActivity.volumeStep <= 100) {
                                        slaveGroupVolume += MusicContentPagersActivity.volumeStep;
                                    } else {
                                        slaveGroupVolume = 100;
                                    }
                                }
                                // Online, each slave is set through its own session; offline, the
                                // level goes through DeviceGroupActions with the master.
                                if (!WAApplication.instance.isNetworkOffline) {
                                    DlnaDeviceSession slaveSession = DeviceSessionPool.getInstance().getSession(slave.uuid);
                                    if (slaveSession != null) {
                                        slave.devInfoExt.mVolumeDelayedTimer.updateStartTime();
                                        slaveSession.setVolume(slaveGroupVolume);
                                        slave.devInfoExt.setDlnaCurrentVolumeByLocal(slaveGroupVolume);
                                        slave.devInfoExt.mVolumeDelayedTimer.updateStartTime();
                                    }
                                } else {
                                    slave.devInfoExt.mVolumeDelayedTimer.updateStartTime();
                                    DeviceGroupActions.setSlaveVolume(device, slave, slaveGroupVolume);
                                    slave.devInfoExt.mVolumeDelayedTimer.updateStartTime();
                                    slave.devInfoExt.setDlnaCurrentVolumeByLocal(slaveGroupVolume);
                                }
                            }
                        }
                    }
                } else if (device.pendSlave.equals("slave")) {
                    // Offline, the slave's level is sent through its master, looked up by the
                    // slave's Router value. If no master is found, only the local state below
                    // changes.
                    if (WAApplication.instance.isNetworkOffline) {
                        DeviceItem topDevice = MasterDeviceRegistry.getInstance().findDevice(device.Router);
                        Log.v("slaveVolume", "masterDev=" + topDevice);
                        if (topDevice != null) {
                            DeviceGroupActions.setSlaveVolume(topDevice, device, curr);
                        }
                    } else {
                        DlnaDeviceSession session = DeviceSessionPool.getInstance().getSession(activeUUID);
                        if (session != null) {
                            session.setVolume(curr);
                            device.devInfoExt.mVolumeDelayedTimer.updateStartTime();
                            device.devInfoExt.setDlnaCurrentVolumeByLocal(curr);
                            device.devInfoExt.mVolumeDelayedTimer.updateStartTime();
                        }
                    }
                    // Runs whether online or offline: the registry's entry for this slave records
                    // curr as its local level.
                    DeviceItem slaveDev = SlaveDeviceRegistry.getInstance().getDevice(device.uuid);
                    if (slaveDev != null) {
                        slaveDev.devInfoExt.mVolumeDelayedTimer.updateStartTime();
                        slaveDev.devInfoExt.setDlnaCurrentVolumeByLocal(curr);
                    }
                }
            }
        } else {
            DeviceItem object = WAApplication.instance.activeDevice;
            if (object != null) {
                DlnaDeviceSession mSession = WAApplication.instance.getActiveSession();
                // Outside group mode a master pushes the same level to every slave through
                // DeviceGroupActions, then sets its own level through the active session.
                if (object.pendSlave.equals("master")) {
                    List<DeviceItem> slaves = SlaveDeviceRegistry.getInstance().getDevicesByRouter(object.uuid);
                    for (DeviceItem slave : slaves) {
                        DeviceGroupActions.setSlaveVolume(object, slave, curr);
                        slave.devInfoExt.setDlnaCurrentVolume(curr);
                        slave.devInfoExt.mVolumeDelayedTimer.updateStartTime();
                    }
                    if (mSession != null) {
                        mSession.setVolume(curr);
                    }
                    object.devInfoExt.mVolumeDelayedTimer.updateStartTime();
                    object.devInfoExt.setDlnaCurrentVolumeByLocal(curr);
                } else {
                    // A non-master device changes only while online; offline, this call changes
                    // nothing.
                    if (!WAApplication.instance.isNetworkOffline) {
                        if (mSession != null) {
                            mSession.setVolume(curr);
                        }
                        object.devInfoExt.mVolumeDelayedTimer.updateStartTime();
                        object.devInfoExt.setDlnaCurrentVolumeByLocal(curr);
                    }
                }
            }
        }
    }


    /**
     * Attaching base context, wrapped by ViewPump
     */
    @Override
    protected void attachBaseContext(Context base) {
        // Wrapping the base context lets ViewPump intercept every view this activity inflates.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Installed before super.onCreate because a LayoutInflater accepts a factory only once.
        // After this, the layout from setContentView is inflated through DeviceIconInflater.
        LayoutInflaterCompat.setFactory2(getLayoutInflater(), new DeviceIconInflater(this));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.play_control_group_activity);
        // Init values from DeviceItem
        device = WAApplication.instance.activeDevice;
        // Binding all Views
        bindViews();
        // Set Event Listeners
        setupListeners();
        // Set Configurations
        setupAll();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys are tried first, and a handled key is consumed. Back closes the screen with
        // the custom exit animation.
        boolean ret = handleVolumeKey(keyCode, volumeStep, event);

        if (ret) return ret;

        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK: {
                closeActivity();
                return false;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void initPlaceholder() {

    }
}
