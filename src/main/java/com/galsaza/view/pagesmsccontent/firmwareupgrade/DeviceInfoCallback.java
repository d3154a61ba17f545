package com.galsaza.view.pagesmsccontent.firmwareupgrade;

import com.galsaza.action.log.debug.DebugLog;
import com.galsaza.model.DeviceItem;
import com.galsaza.model.DeviceProperty;
import com.galsaza.service.callback.DeviceStatusCallback;
import com.galsaza.view.pagesmsccontent.firmwareupgrade.UpdateStartFragment.SearchThread;

import java.util.Map;

/**
 * Result of the device info query made by SearchThread for a device that was found. Success ends
 * the search and hands over to UpdateSuccessTask.
 */
class DeviceInfoCallback implements DeviceStatusCallback {

    final SearchThread searchThread;
    final DeviceItem item;
    DeviceInfoCallback(SearchThread thread, DeviceItem deviceItem){
        this.searchThread = thread;
        this.item = deviceItem;
    }

    @Override
    public void onFailure(Throwable arg0) {
        DebugLog.logTagged("UPGRADE","isSearching  makeDlnaGetControlDeviceInfo  onSuccess");
    }

    @Override
    public void onSuccess(Map map) {
        DebugLog.logTagged("UPGRADE","isSearching  makeDlnaGetControlDeviceInfo  onSuccess");

        // Without a Status entry, the item keeps its existing devStatus, which the log below
        // reads.
        if(map.containsKey("Status")) {
            DeviceProperty status = DeviceProperty.withJsonConvert(map.get("Status").toString());
            item.devStatus = status;
        }

        DebugLog.logTagged("UPGRADE","TimerThread    "+searchThread.fragment.updateMode+"     "+item.ssidName+"     "
                +item.devStatus.VersionUpdate+"     "+item.devStatus.build);

        // Stops polling and the not-found countdown before posting, so the upgrade cannot also be
        // reported as failed by the timer.
        this.searchThread.running = false;
        if(searchThread.fragment.notFoundTimer != null) searchThread.fragment.notFoundTimer.cancel();
        if(searchThread.fragment.handler!= null)
            searchThread.fragment.handler.post(new UpdateSuccessTask(this));
    }
}
