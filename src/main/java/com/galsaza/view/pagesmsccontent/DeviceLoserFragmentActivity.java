/*
 * Base activity for the music screens that turns hardware volume keys into device volume commands
 * and reacts to device broadcasts. Volume keys go through handleVolumeKey into the VolumeBar,
 * whose listener calls changeVolume. changeVolume then writes the volume to the active device and,
 * when that device is a group master, to its slaves. A broadcast receiver, registered in onResume
 * and removed in onStop, forwards device-lost and Wi-Fi events to hooks that subclasses override,
 * and shows a reset dialog after a firmware upgrade succeeds.
 */
package com.galsaza.view.pagesmsccontent;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;

import com.k.f.dialog.NameChangeDialog;
import com.draverio.resources.StringDrawableResolver;
import com.views.view.progress.VolumeBar;
import com.galsaza.action.DeviceController;
import com.galsaza.action.DeviceGroupActions;
import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceItem;
import com.galsaza.model.menuslide.MenuSlideManager;
import com.galsaza.service.DeviceSessionPool;
import com.galsaza.service.DlnaDeviceSession;
import com.galsaza.service.MasterDeviceRegistry;
import com.galsaza.service.SlaveDeviceRegistry;
import com.galsaza.utils.http.EmptyCallback;
import com.zoundindustries.marshallvoice.R;

import java.util.List;

public class DeviceLoserFragmentActivity extends RUDY_IndicatorFragmentActivity {
    /**
     * Created in onCreate; until then handleVolumeKey returns false.
     */
    protected VolumeBar volumeBar;
    /**
     * Created on the thread that builds the activity, so the delayed work posted here runs on that
     * thread.
     */
    Handler handler = new Handler();
    BroadcastReceiver deviceReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The action strings must match the IntentFilter built in onResume exactly, including
            // the double space in "wifi  connected".
            if (action.equals("device losed")) {
                onDeviceLost();
            } else if (action.equals("wifi disconnected")) {
                onWifiDisconnected();
            } else if (action.equals("wifi  connected")) {
                onWifiConnected();
            } else if (action.equals("firmware upgrade success")) {
                // An upgrade broadcast with no uuid extra, or with a uuid the master registry does
                // not know, is dropped silently.
                if (!intent.hasExtra("uuid")) {
                    return;
                }
                String uuid = intent.getStringExtra("uuid");
                DeviceItem device = MasterDeviceRegistry.getInstance().findDevice(uuid);
                if (device == null) {
                    return;
                }
                showFirmwareResetDialog(device);
            }
        }
    };

    /**
     * Guards against registering the receiver twice and against unregistering it when it is not
     * registered.
     */
    private boolean receiverRegistered = false;

    //当控制模拟音量键时，需要音量数值
    private void changeVolume(int volume, boolean isVolumeDiminuendo) {
        // In slave-open mode each slave moves by a fixed step from its own volume. In the other
        // mode every slave receives the same absolute volume.
        boolean slaveOpenMode = MenuSlideManager.getInstance().getSlideModel().isSlaveOpenMode();
        if (slaveOpenMode) {
            DeviceItem activeDev = WAApplication.instance.activeDevice;
            if (activeDev == null) {
                return;
            }
            String uuidString = activeDev.uuid;
            Log.v("slaveVolume", "seekvol entry:" + activeDev);
            // Any pendSlave value other than "master" or "slave" changes nothing in this mode.
            if (activeDev.pendSlave.equals("master")) {
                DlnaDeviceSession session = DeviceSessionPool.getInstance().getSession(uuidString);
                if (session == null) {
                    return;
                } else {
                    session.setVolume(volume);
                    // The delayed-volume timer is restarted each time a volume is set locally.
                    activeDev.devInfoExt.mVolumeDelayedTimer.updateStartTime();
                    activeDev.devInfoExt.setDlnaCurrentVolumeByLocal(volume);
                }

                // master 下面所有的slave的音量同步缩放
                List<DeviceItem> slaves = SlaveDeviceRegistry.getInstance().getDevicesByRouter(
                        uuidString);

                for (int i = 0; i < slaves.size(); i++) {
                    DeviceItem dev = slaves.get(i);
                    if (dev == null)
                        continue;
                    // Each slave's new volume comes from its own current value, not from the
                    // master's. With volumeStep 5, a slave at 98 goes to 100 on increase, and a
                    // slave at 3 goes to 0 on decrease.
                    int volume1 = dev.devInfoExt.getDlnaCurrentVolume();
                    int syncVol;
                    if (true == isVolumeDiminuendo)    //音量减
                    {
                        syncVol = (volume1 - MusicContentPagersActivity.volumeStep) < 0 ? 0 : (volume1 - MusicContentPagersActivity.volumeStep);
                    } else {
                        syncVol = (volume1 + MusicContentPagersActivity.volumeStep) > 100 ? 100 : (volume1 + MusicContentPagersActivity.volumeStep);
                    }
                    // When the network is offline the slave is set through the group action with
                    // the master; otherwise it is set through its own DLNA session, and a slave
                    // with no session is skipped.
                    if (WAApplication.instance.isNetworkOffline) {
                        dev.devInfoExt.mVolumeDelayedTimer.updateStartTime();
                        DeviceGroupActions.setSlaveVolume(activeDev, dev, syncVol);
                        dev.devInfoExt.mVolumeDelayedTimer.updateStartTime();
                        dev.devInfoExt.setDlnaCurrentVolumeByLocal(syncVol);
                    } else {
                        DlnaDeviceSession sessionItem = DeviceSessionPool.getInstance().getSession(dev.uuid);
                        if (sessionItem == null) {
                            continue;
                        } else {
                            dev.devInfoExt.mVolumeDelayedTimer.updateStartTime();
                            sessionItem.setVolume(syncVol);
                            dev.devInfoExt.setDlnaCurrentVolumeByLocal(syncVol);
                            dev.devInfoExt.mVolumeDelayedTimer.updateStartTime();
                        }
                    }
                }

            } else if (activeDev.pendSlave.equals("slave")) {
                // Online, a slave is set through its own session; offline, it is set through its
                // master, found by its Router uuid.
                if (WAApplication.instance.isNetworkOffline == false) {
                    DlnaDeviceSession session = DeviceSessionPool.getInstance().getSession(uuidString);
                    if (session != null) {
                        session.setVolume(volume);
                        activeDev.devInfoExt.mVolumeDelayedTimer.updateStartTime();
                        activeDev.devInfoExt.setDlnaCurrentVolumeByLocal(volume);
                        activeDev.devInfoExt.mVolumeDelayedTimer.updateStartTime();
                    }
                } else {
                    DeviceItem masterDev = MasterDeviceRegistry.getInstance().findDevice(activeDev.Router);
                    Log.v("slaveVolume", "masterDev="+masterDev);
                    if (masterDev != null) {
                        DeviceGroupActions.setSlaveVolume(masterDev, activeDev, volume);
                    }
                }

                // Also updates the copy of this device held in the slave registry so both copies
                // show the new volume.
                DeviceItem sdev = SlaveDeviceRegistry.getInstance().getDevice(activeDev.uuid);
                if (sdev != null) {
                    sdev.devInfoExt.mVolumeDelayedTimer.updateStartTime();
                    sdev.devInfoExt.setDlnaCurrentVolumeByLocal(volume);
                }
            }
        } else {
            DeviceItem activeDev = WAApplication.instance.activeDevice;
            if (activeDev == null) {
                return;
            }
            // Can be null; in that case only the cached volume values change.
            DlnaDeviceSession session = WAApplication.instance.getActiveSession();
            if (activeDev.pendSlave.equals("master")) {
                //同步到所有的slaves上
                List<DeviceItem> slaves = SlaveDeviceRegistry.getInstance()
                        .getDevicesByRouter(activeDev.uuid);
                for (int i = 0; i < slaves.size(); i++) {
                    DeviceItem dev = slaves.get(i);
                    // Every slave is set through the group action, whatever the network state, and
                    // its cached volume is set to the same absolute value.
                    DeviceGroupActions.setSlaveVolume(activeDev, dev, volume);
                    dev.devInfoExt.setDlnaCurrentVolume(volume);
                    dev.devInfoExt.mVolumeDelayedTimer.updateStartTime();
                }

                if (session != null) {
                    session.setVolume(volume);
                }
                activeDev.devInfoExt.mVolumeDelayedTimer.updateStartTime();
                activeDev.devInfoExt.setDlnaCurrentVolumeByLocal(volume);

            } else {
                // A device that is not a master changes volume only while the network is online;
                // offline the key press has no effect.
                if (WAApplication.instance.isNetworkOffline == false) {
                    if (session != null) {
                        session.setVolume(volume);
                    }
                    activeDev.devInfoExt.mVolumeDelayedTimer.updateStartTime();
                    activeDev.devInfoExt.setDlnaCurrentVolumeByLocal(volume);
                }
            }
        }
    }

    private void initVolumeBar() {
        // Both listener methods pass the VolumeBar's current value to changeVolume and return
        // true, so a key the bar handles is consumed.
        volumeBar = new VolumeBar(this);
        volumeBar.setListener(new VolumeBar.Listener() {

            @Override
            public boolean onDecrease(int currentVolume, int step) {
                changeVolume(currentVolume, true);
                return true;
            }

            @Override
            public boolean onIncrease(int currentVolume, int step) {
                changeVolume(currentVolume, false);
                return true;
            }

        });
    }

    private void performFirmwareReset(final DeviceItem device) {
        // The loading dialog stays up until the status request fails, or until 5 seconds after it
        // succeeds.
        WAApplication.instance.toggleLoadingDialog(this, true, StringDrawableResolver.resolveString("devicelist_Please_wait"));
        DeviceController.getNetworkStatus(device, new EmptyCallback() {

            @Override
            public void onFailure(Exception ex) {
                super.onFailure(ex);
                WAApplication.instance.toggleLoadingDialog(DeviceLoserFragmentActivity.this, false, null);
            }

            @Override
            public void onSuccess(Object response) {
                super.onSuccess(response);

                // The device is removed only after a 5000 ms delay that follows a successful
                // status reply.
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        WAApplication.serviceManager.removeDevice(device.uuid);
                        WAApplication.instance.toggleLoadingDialog(DeviceLoserFragmentActivity.this, false, null);
                    }

                }, 5000);
            }
        });
    }

    /**
     * Shows a dialog with a confirm button only and no text field; confirming dismisses it and
     * starts performFirmwareReset.
     */
    private void showFirmwareResetDialog(final DeviceItem device) {

        NameChangeDialog dialog = new NameChangeDialog(this);
        dialog.hideContent();
        dialog.setAliasText(StringDrawableResolver.resolveString("firmware_force_reset"));
        dialog.setBackgroundRes(R.drawable.shape_alexalanguage_dlg_frame);
        dialog.setConfirmVisible(true);
        dialog.setCancelVisible(false);
        dialog.setConfirmText(StringDrawableResolver.resolveString("reset_firmware"));
        dialog.setListener(new NameChangeDialog.NameChangeDialogListener() {

            @Override
            public void onConfirm(Dialog dlg) {
                dlg.dismiss();
                performFirmwareReset(device);
            }

            @Override
            public void onCancel(Dialog dlg) {
                // Cancelling only logs the device name.
                Log.i("MUZO-UI", device.Name);
            }
        });
        dialog.show();
    }

    protected boolean handleVolumeKey(int keyCode, int keyDelta, KeyEvent event) {
        DeviceItem dev = WAApplication.instance.activeDevice;
        if (dev != null) {
            // The bar starts from the active device's cached volume before it handles the key, so
            // each press steps from the device's current value.
            int currentVolume = dev.devInfoExt.getDlnaCurrentVolume();
            if (volumeBar != null) {
                volumeBar.setVolume(currentVolume);
                return volumeBar.handleKey(keyCode, keyDelta, event);
            }
        }

        // Returns false when there is no active device or no bar, so the caller can fall back to
        // the framework's key handling.
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initVolumeBar();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registration happens in onResume but removal in onStop, so the flag keeps a resume after
        // a pause without a stop from registering again.
        if (!receiverRegistered) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("device losed");
            filter.addAction("wifi disconnected");
            filter.addAction("wifi  connected");
            filter.addAction("firmware upgrade success");
            registerReceiver(deviceReceiver, filter);
            receiverRegistered = true;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (receiverRegistered) {
            unregisterReceiver(deviceReceiver);
            receiverRegistered = false;
        }
    }

    /**
     * Empty hooks called by the receiver; subclasses override the ones they need.
     */
    protected void onDeviceLost() {

    }

    protected void onWifiDisconnected() {

    }

    protected void onWifiConnected() {

    }

    @Override
    protected int supplyTabs(List<RUDY_IndicatorFragmentActivity.TabInfo> indicators) {
        // Adds no tabs in this base class.
        return 0;
    }
}
