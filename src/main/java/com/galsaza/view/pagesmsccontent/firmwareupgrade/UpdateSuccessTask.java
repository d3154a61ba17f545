package com.galsaza.view.pagesmsccontent.firmwareupgrade;

import com.galsaza.action.log.debug.DebugLog;
import com.galsaza.app.WAApplication;
import com.galsaza.view.pagesmsccontent.easylink.LinkDeviceAddActivity;

/**
 * Runs on the fragment's main-looper handler. The found item becomes the selected, last and active
 * device before gotoComplete replaces the page.
 */
class UpdateSuccessTask implements Runnable {

    final DeviceInfoCallback callback;

    UpdateSuccessTask(DeviceInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        DebugLog.logTagged("UPGRADE", "found device, update success!");
        ((LinkDeviceAddActivity) callback.searchThread.fragment.getActivity()).setSelectedDevice(callback.item);
        callback.searchThread.fragment.setSilentUpgrade(callback.item);
        WAApplication.instance.lastDevice = WAApplication.instance.activeDevice = callback.item;
        callback.searchThread.fragment.gotoComplete(true);
    }
}
