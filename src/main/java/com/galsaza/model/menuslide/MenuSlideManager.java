/*
 * Keeps the slide-menu state for the active device and reports every change to observers as a
 * MessageMenuObject tagged with a MessageMenuType. updateUuid is the main entry point: it compares
 * the new device id with the stored one, refreshes the DLNA source in slideModel, reloads
 * local-music items and sends the UUID and internet notifications. Both menu broadcasts send a
 * freshly built list in a fixed order: base items, then the stored local-music items, then PLM
 * input items. Every notify method holds the shared ReentrantLock around setChanged and
 * notifyObservers, so observers run on the caller's thread while the lock is held.
 */
package com.galsaza.model.menuslide;

import android.content.res.Resources;

import com.draverio.resources.StringDrawableResolver;
import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceItem;
import com.galsaza.model.DeviceProperty;
import com.galsaza.model.MenuSlideItem;
import com.galsaza.model.PlayQueueMessage;
import com.galsaza.model.local_music.MusicSourceConfig;
import com.galsaza.model.d.SourceState;
import com.galsaza.model.d.SourceUtils;
import com.galsaza.model.d.StreamFlags;
import com.galsaza.service.MasterDeviceRegistry;
import com.galsaza.utils.mcu.loogwood.MCUCommandStatus;
import com.zoundindustries.marshallvoice.R;
import config.AppConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.concurrent.locks.ReentrantLock;

public class MenuSlideManager extends Observable {

    /**
     * Id of the device the menu currently reflects; it stays null until updateUuid is called with
     * a non-null id.
     */
    private String deviceUuid;
    /**
     * Id that was held before the latest updateUuid call; on the very first call it equals the new
     * id.
     */
    private String previousUuid;
    private String addMoreLabel;
    /**
     * Local-music items; replaceLocalItems clears and refills this same list object rather than
     * assigning a new one.
     */
    private List<MenuSlideItem> menuItems = new ArrayList<>();

    /**
     * Reentrant, so a notify method can call another locking method on the same thread, and an
     * observer can call back into this manager during notifyObservers without deadlocking.
     */
    private ReentrantLock lock = new ReentrantLock();

    /**
     * Current source selection, updated from the device's DLNA play medium whenever the UUID
     * changes.
     */
    SourceState slideModel = new SourceState();
    /**
     * Result of the last updateUuid comparison: true for a first or different id, false for the
     * same id.
     */
    private boolean uuidChanged = false;

    /**
     * Does nothing without an active device; otherwise fetches the items from MusicSourceConfig
     * with a null argument and hands them to replaceLocalItems.
     */
    private void loadLocalMusic() {
        if (WAApplication.instance.activeDevice == null) {
            return;
        }
        replaceLocalItems(MusicSourceConfig.getMenuSlideItems(null));
    }

    /**
     * Without an active device the old items stay and no notification goes out. A null res empties
     * the menu but still triggers the TYPE_SUPPORT_MENU broadcast.
     */
    private void replaceLocalItems(List<MenuSlideItem> res) {
        if (WAApplication.instance.activeDevice == null) {
            return;
        }
        List<MenuSlideItem> oldList = menuItems;
        if (oldList != null) {
            oldList.clear();
        }
        if (res != null) {
            menuItems.addAll(res);
        }
        notifyMenuRefreshed();
    }

    public static MenuSlideManager getInstance() {
        return InstanceHolder.instance;
    }

    private MenuSlideManager() {
    }

    /**
     * The JVM initializes this holder class only once, on the first getInstance call, so the
     * singleton is created lazily without explicit locking.
     */
    private static class InstanceHolder {
        public static MenuSlideManager instance = new MenuSlideManager();
    }

    private void notifyMenuRefreshed() {
        lock.lock();

        // setChanged must come first, because Observable.notifyObservers does nothing unless the
        // changed flag is set, and it clears the flag after notifying.
        setChanged();

        loadAddMoreLabel();

        MessageMenuObject messageMenuObject = new MessageMenuObject(MessageMenuType.TYPE_SUPPORT_MENU);
        // buildBaseItems returns a new list, so appending to it leaves shared state untouched.
        List<MenuSlideItem> temp = buildBaseItems();
        List<MenuSlideItem> temp1 = menuItems;
        if (temp1 != null) {
            temp.addAll(temp1);
        }
        // buildPlmItems returns null when AppConfig.blackUI is set, and this check skips the PLM
        // part in that case.
        List<MenuSlideItem> plmItems = buildPlmItems();
        if (plmItems != null) {
            temp.addAll(plmItems);
        }

        messageMenuObject.setMessage(temp);

        notifyObservers(messageMenuObject);

        lock.unlock();
    }

    /**
     * Order matters: observers receive the internet notification, then the local-music reload
     * (which sends TYPE_SUPPORT_MENU when a device is active), and only then TYPE_UUID_CHANGED.
     */
    private void notifyUuidChanged() {
        notifyInternetChanged();
        refreshLocalMusic();

        lock.lock();
        setChanged();
        notifyObservers(new MessageMenuObject(MessageMenuType.TYPE_UUID_CHANGED));
        lock.unlock();
    }

    private void onUuidChanged() {
        notifyUuidChanged();
    }

    private void notifyUuidUnchanged() {
        lock.lock();
        setChanged();
        notifyObservers(new MessageMenuObject(MessageMenuType.TYPE_UUID_SAME_DISPLAY));
        lock.unlock();
    }

    /**
     * Must run after deviceUuid holds the new id. If MasterDeviceRegistry has no device for that
     * id, slideModel keeps its previous value.
     */
    private void updateDlnaMedium() {
        DeviceItem activeDevice = MasterDeviceRegistry.getInstance().findDevice(deviceUuid);
        if (null == activeDevice) {
            return;
        }

        slideModel.setValueAndMark(SourceUtils.sourceNameToId(activeDevice.devInfoExt.getDlnaPlayMedium()));
    }

    private void loadAddMoreLabel() {
        addMoreLabel = StringDrawableResolver.resolveString("content_Add_More_Services");
    }

    public List<MenuSlideItem> buildBaseItems() {
        List<MenuSlideItem> list = new ArrayList<>();

        Resources res = WAApplication.instance.getResources();
        String search = StringDrawableResolver.resolveString("search_Search");
        String favorite = StringDrawableResolver.resolveString("favorite_Favorites");
        String myMusic = StringDrawableResolver.resolveString("mymusic_My_Music");

        if (WAApplication.instance.activeDevice == null) {
            return list;
        }

        return list;
    }


    /**
     * Returns null when AppConfig.blackUI is on, and a new empty list when there is no active
     * device. Otherwise it packs capability, plm_support and streams into StreamFlags and drops
     * each PLM id whose bit SourceUtils.hasPlmBit reports as absent.
     */
    public List<MenuSlideItem> buildPlmItems() {
        boolean blackUI = AppConfig.blackUI;
        if (blackUI) {
            return null;
        }
        List<String> plmIds = new ArrayList<>();
        List<MenuSlideItem> temp = new ArrayList<>();
        DeviceItem activeDevice = WAApplication.instance.activeDevice;
        if (activeDevice == null) {
            return temp;
        }

        DeviceProperty property = activeDevice.devStatus;

        int streams = property.streams;
        int plmSupport = property.plm_support;
        int capability = property.capability;
        int external = property.external;


        StreamFlags streamFlags = new StreamFlags(capability, plmSupport, streams);


        MenuSlideItem slide = new MenuSlideItem(R.drawable.devicemanage_eqsetting_004, "beautiful_dividing_line", "plm_sperator");
        slide.setSlideGroup(MenuSlideItem.EnumSlideGroup.TYPE_SEPERATOR_GROUP);
        temp.add(slide);

        plmIds.add("PLM_LINE_IN");
        plmIds.add("PLM_SWITCH_BT");
        plmIds.add("PLM_LINE_IN_2");
        plmIds.add("PLM_RADIO");
        plmIds.add("PLM_EXT_USB");
        plmIds.add("PLM_UDISK");
        plmIds.add("PLM_TFCARD");
        plmIds.add("PLM_OPTICAL");
        plmIds.add("PLM_RCA");

        plmIds.add("PLM_LIGHT_CONTROL");


        // Line-in stays if bit 1 is set or AppConfig.alwaysShowLineIn is on. The Bluetooth switch
        // below needs bit 2 set and hideBluetoothSwitch off.
        if (!SourceUtils.hasPlmBit(streamFlags, 1) && !AppConfig.alwaysShowLineIn) {
            plmIds.remove("PLM_LINE_IN");
        }

        if (!SourceUtils.hasPlmBit(streamFlags, 2) || AppConfig.hideBluetoothSwitch) {
            plmIds.remove("PLM_SWITCH_BT");
        }

        if (!SourceUtils.hasPlmBit(streamFlags, 8)) {
            plmIds.remove("PLM_LINE_IN_2");
        }

        if (!SourceUtils.hasPlmBit(streamFlags, 7)) {
            plmIds.remove("PLM_RADIO");
        }

        if (!SourceUtils.hasPlmBit(streamFlags, 3)) {
            plmIds.remove("PLM_EXT_USB");
        }

        // The USB disk and TF card entries depend on the device's mode flags, not on stream bits.
        if (!activeDevice.usbMode) {
            plmIds.remove("PLM_UDISK");
        }

        if (!activeDevice.tfMode) {
            plmIds.remove("PLM_TFCARD");
        }

        if (!SourceUtils.hasPlmBit(streamFlags, 4)) {
            plmIds.remove("PLM_OPTICAL");
        }

        if (!SourceUtils.hasPlmBit(streamFlags, 5)) {
            plmIds.remove("PLM_RCA");
        }

        // Light control is dropped only when external is exactly 0; any nonzero value keeps it.
        if (external == 0) {
            plmIds.remove("PLM_LIGHT_CONTROL");
        }


        temp.remove(slide);

        return temp;
    }


    public SourceState getSlideModel() {
        return slideModel;
    }

    /**
     * Sends TYPE_CT_TMPTY_CHANGED with the given flag as its message.
     */
    public void notifyCtEmptyChanged(boolean tmptyChanged) {
        lock.lock();
        setChanged();
        MessageMenuObject messageMenuObject = new MessageMenuObject(MessageMenuType.TYPE_CT_TMPTY_CHANGED);
        messageMenuObject.setMessage(tmptyChanged);
        notifyObservers(messageMenuObject);
        lock.unlock();
    }

    public void notifyFragmentHidden() {
        lock.lock();
        setChanged();
        notifyObservers(new MessageMenuObject(MessageMenuType.TYPE_FRAGMENT_HIDE));
        lock.unlock();
    }

    public void notifyInternetChanged() {
        lock.lock();
        setChanged();
        notifyObservers(new MessageMenuObject(MessageMenuType.TYPE_INTERNET_CHANGED));
        lock.unlock();
    }

    public void notifyMcuStatus(MCUCommandStatus status) {
        lock.lock();
        setChanged();
        MessageMenuObject messageMenuObject = new MessageMenuObject(MessageMenuType.TYPE_LOOGWOOD_MCU);
        messageMenuObject.setMessage(status);
        notifyObservers(messageMenuObject);
        lock.unlock();
    }

    public void notifyMdsChanged() {
        lock.lock();
        setChanged();
        notifyObservers(new MessageMenuObject(MessageMenuType.TYPE_MDS_CHANGED));
        lock.unlock();
    }

    public void notifyLocalMusicBars() {
        lock.lock();
        setChanged();
        notifyObservers(new MessageMenuObject(MessageMenuType.TYPE_LOC_MUSIC_BARS));
        lock.unlock();
    }

    public void notifyPlayQueueChanged(PlayQueueMessage message) {
        lock.lock();
        setChanged();
        MessageMenuObject messageMenuObject = new MessageMenuObject(MessageMenuType.TYPE_PLAYQUEUE_CHANGED);
        messageMenuObject.setMessage(message);
        notifyObservers(messageMenuObject);
        lock.unlock();
    }

    public void refreshLocalMusic() {
        loadLocalMusic();
    }

    /**
     * Builds the same base, local and PLM list as notifyMenuRefreshed, but tags it
     * TYPE_SUPPORT_PLM_CHANGED and does not reload addMoreLabel.
     */
    public void notifySupportPlmChanged() {
        lock.lock();
        setChanged();
        MessageMenuObject messageMenuObject = new MessageMenuObject(MessageMenuType.TYPE_SUPPORT_PLM_CHANGED);

        List<MenuSlideItem> temp = buildBaseItems();
        List<MenuSlideItem> temp1 = menuItems;
        if (temp1 != null) {
            temp.addAll(temp1);
        }
        List<MenuSlideItem> plmItems = buildPlmItems();
        if (plmItems != null) {
            temp.addAll(plmItems);
        }
        messageMenuObject.setMessage(temp);

        notifyObservers(messageMenuObject);
        lock.unlock();
    }

    /**
     * Stores the new device UUID, remembers the previous one and notifies
     * observers whether the UUID changed.
     */
    public void updateUuid(String newUuid) {
        // Trace: a first call with "A" sets both ids to "A" and takes the changed path. Calling
        // again with "A" sets previousUuid to "A" and sends TYPE_UUID_SAME_DISPLAY. Then calling
        // with "B" sets previousUuid to "A" and deviceUuid to "B" and takes the changed path.
        String oldUuid = deviceUuid;
        // If newUuid is null on this branch, deviceUuid stays null, so the next call takes this
        // branch again.
        if (oldUuid == null) {
            deviceUuid = newUuid;
            previousUuid = newUuid;
            setUuidChanged(true);
            updateDlnaMedium();
            onUuidChanged();
        } else {
            previousUuid = oldUuid;
            deviceUuid = newUuid;
            // equals is called on the old id, so a null newUuid here counts as a change.
            if (oldUuid.equals(newUuid)) {
                setUuidChanged(false);
                notifyUuidUnchanged();
            } else {
                setUuidChanged(true);
                updateDlnaMedium();
                notifyUuidChanged();
            }
        }
        // Runs on every path, so on a change observers receive TYPE_INTERNET_CHANGED twice: once
        // inside notifyUuidChanged and once here.
        notifyInternetChanged();
    }

    public void setUuidChanged(boolean uuidChanged) {
        this.uuidChanged = uuidChanged;
    }
}
