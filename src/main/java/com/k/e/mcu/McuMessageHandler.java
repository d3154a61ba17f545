/*
 * Receives raw frames from one device's UART socket, pulls a UTF-8 text payload out of each, and
 * acts on its content. USB and MMC status messages update the flags on the registered device and,
 * when it is the active one, on the active device too. EQ and light replies are parsed into
 * McuCommand values and published through McuEventHub. A reset message schedules removal of the
 * device 15 seconds later. On connect the handler sends status queries, and their replies come
 * back through onDataReceived.
 */
package com.k.e.mcu;

import com.app.socket.SocketListener;
import com.app.socket.UartSocketThread;
import com.app.util.ByteUtils;
import com.galsaza.action.log.AppLogger;
import com.galsaza.action.mcu.McuCommand;
import com.galsaza.action.mcu.McuEventHub;
import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceItem;
import com.galsaza.model.menuslide.MenuSlideManager;
import com.galsaza.model.rightfrag_obervable.RightFragObservable;
import com.galsaza.service.MasterDeviceRegistry;

import java.io.UnsupportedEncodingException;
import java.util.Timer;
import java.util.TimerTask;

public class McuMessageHandler implements SocketListener {
    /**
     * Uuid of the device this handler serves; it is used for registry lookups and for removal.
     */
    private String deviceId = "";

    public McuMessageHandler(String deviceId) {
        this.deviceId = deviceId;
    }

    @Override
    public void onConnected(UartSocketThread conn) {
        if (conn == null) return;

        // Two GET requests go out in one write, followed by the PAS query.
        conn.sendCommand("MCU+USB+GET&MCU+MMC+GET&");
        conn.sendCommand("MCU+PAS+GET&");
    }

    @Override
    public void onError(Exception e, int deviceId) {

    }

    @Override
    public void onDataReceived(byte[] data) {
        // The payload length is a little-endian int at byte offset 4, and the text itself starts
        // at byte offset 20.
        int dataLength = ByteUtils.readIntLE(data, 4);
        byte[] des = null;
        int i;
        // Frames whose length is outside 0 to 256 are dropped.
        if (dataLength > 256 || dataLength < 0) {
            return;
        }
        des = new byte[dataLength];
        for (i = 0; i < dataLength; i++) {
            // Copying stops at frame byte 255, so at most 236 payload bytes are copied. For
            // example, a length of 240 fills des[0..235] from bytes 20 to 255 and leaves
            // des[236..239] as zero bytes in the string.
            if((i + 20) >= 256) {
                break;
            }
            des[i] = data[i + 20];
        }
        String result = null;
        try {
            result = new String(des, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        handleMcuMessage(result);
    }

    // 处理 Eq
    private void handleEqMessage(String strKey, String strValue) {
        if (strKey.equals("EQU")) {
            char[] value = strValue.toCharArray();
            // At least 15 characters are needed, because the fields are read by position up to
            // index 14. The characters at indices 0, 3, 6, 9 and 12 are skipped.
            if(value.length < 15) {
                return;
            }
            char[] bassChar = {value[1], value[2]};
            char[] LowChar = {value[4], value[5]};
            char[] MidChar = {value[7], value[8]};
            char[] UpperChar = {value[10], value[11]};
            char[] HighChar = {value[13], value[14]};
            // Each two-character pair is parsed as a decimal number. For example, if characters 1
            // and 2 are "05", bass becomes 5. A pair that is not digits makes parseInt throw. The
            // bands are notified in order (bass, low, mid, upper, high), so any earlier bands have
            // already been published when that happens.
            int bassValue = Integer.parseInt(new String(bassChar));
            McuCommand mcuCmd = new McuCommand("Key_Bass", bassValue);
            McuEventHub.getInstance().notifyBassKey(mcuCmd);

            int lowValue = Integer.parseInt(new String(LowChar));
            McuCommand mcuCmd_low = new McuCommand("Key_Low", lowValue);
            McuEventHub.getInstance().notifyLowKey(mcuCmd_low);

            int midValue = Integer.parseInt(new String(MidChar));
            McuCommand mcuCmd_mid = new McuCommand("Key_Mid", midValue);
            McuEventHub.getInstance().notifyMidKey(mcuCmd_mid);

            int upperValue = Integer.parseInt(new String(UpperChar));
            McuCommand mcuCmd_upper = new McuCommand("Key_Upper", upperValue);
            McuEventHub.getInstance().notifyUpperKey(mcuCmd_upper);

            int HighValue = Integer.parseInt(new String(HighChar));
            McuCommand mcuCmd_high = new McuCommand("Key_High", HighValue);
            McuEventHub.getInstance().notifyHighKey(mcuCmd_high);
        }
    }

    private void handleLightMessage(String strKey, String strValue) {
        if (strKey.equals("light")) {
            char[] value = strValue.toCharArray();
            // Brightness is the two digits at indices 1 and 2. For example, "042" gives 42, and
            // values shorter than 3 characters are ignored.
            if(value.length < 3) {
                return;
            }
            char[] brightChar = {value[1], value[2]};
            int brightValue = Integer.parseInt(new String(brightChar));
            McuCommand mcuCmd = new McuCommand("Key_bright", brightValue);
            McuEventHub.getInstance().notifyBrightKey(mcuCmd);
        }
    }

    /**
     * Timer of the pending removal, or null if none is pending. It is replaced on each reset
     * message.
     */
    Timer refreshTimer = null;
    /**
     * Removes the device from the service manager and from the registry, then notifies
     * RightFragObservable. If the device has already left the registry, it does nothing. It runs
     * only inside the one-shot task scheduled by scheduleRefresh.
     */
    TimerTask refreshTask = new TimerTask() {
        @Override
        public void run() {
            AppLogger.logTagged("SPEAKER-UI", "refactory device...");
            DeviceItem device = MasterDeviceRegistry.getInstance().findDevice(deviceId);
            if(device == null) {
                return;
            }
            WAApplication.instance.serviceManager.removeDevice(deviceId);
            MasterDeviceRegistry.getInstance().removeDeviceByUuid(deviceId);
            RightFragObservable.getInstance().notifyDeviceRemoved();
        }
    };

    /**
     * A new Timer is created for each reset message, and any pending one is cancelled first.
     * Each Timer ends itself after its task has run.
     */
    private void scheduleRefresh() {
        if(refreshTimer != null) {
            refreshTimer.cancel();
        }
        final Timer timer = new Timer();
        refreshTimer = timer;
        // The delay is 15000 ms. A second reset within that window cancels the first timer, so
        // removal happens 15 s after the last reset.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    refreshTask.run();
                } finally {
                    // Cancelling in finally ends this timer's thread even if the removal throws.
                    timer.cancel();
                }
            }
        }, 15000);
    }

    // 处理 mcu 放回的消息
    private void handleMcuMessage(String result) {
        DeviceItem device = MasterDeviceRegistry.getInstance().findDevice(deviceId);
        // Messages are dropped when no device is active or when this handler's device is no longer
        // registered.
        if (WAApplication.instance.activeDevice == null || device == null) {
            return;
        }
        AppLogger.logTagged("SPEAKER-UI", "receive mcu message:" + result);
        String[] strResultArray = null;

        // Only the first matching check handles a message, so a frame containing both a USB and an
        // MMC status updates only USB. The codes 001 and FFF both set the mode true, and 000 sets
        // it false.
        if (result.contains("AXX+USB+001") || result.contains("AXX+USB+FFF")) {
            device.usbResult = result;
            updateUsbMode(true);
        } else if (result.contains("AXX+MMC+001") || result.contains("AXX+MMC+FFF")) {
            device.tfResult = result;
            updateTfMode(true);
        } else if (result.contains("AXX+USB+000")) {
            device.usbResult = result;
            updateUsbMode(false);
        } else if (result.contains("AXX+MMC+000")) {
            device.tfResult = result;
            updateTfMode(false);
        } else if (result.contains("AXX+DEV+RST")) {
            // device reset: remove it from the list after a delay
            scheduleRefresh();
        } else if (result.contains("light") || result.contains("EQU")) {

            // For example, "MCU+PAS+light-042&" becomes "light-042&", splits into "light" and
            // "042&", and then loses the & to give "042".
            result = result.replace("MCU+PAS+", "");
            strResultArray = result.split("-");
            // A value containing another '-' splits into more than two parts and is dropped.
            if (strResultArray.length != 2) {
                return;
            }
            String strKey = strResultArray[0];
            result = strResultArray[1];
            result = result.replace("&", "");
            if (strKey.equals("light")) {
                this.handleLightMessage(strKey, result);
            } else if (strKey.equals("EQU")) {
                this.handleEqMessage(strKey, result);
            }
        }
    }

    private void updateTfMode(boolean bState) {
        DeviceItem devbyipConatain = MasterDeviceRegistry.getInstance().findDevice(deviceId);
        DeviceItem activeDevice = WAApplication.instance.activeDevice;
        // MenuSlideManager is notified only when this device is the active one and its flag
        // actually changes.
        if (devbyipConatain.uuid.equals(activeDevice.uuid)) {
            if (activeDevice.tfMode != bState) {
                activeDevice.tfMode = bState;
                MenuSlideManager.getInstance().notifySupportPlmChanged();
                MenuSlideManager.getInstance().notifyLocalMusicBars();
            }
        }
        // 同步到列表 保存状态
        devbyipConatain.tfMode = bState;
    }

    private void updateUsbMode(boolean bState) {
        DeviceItem devbyipConatain = MasterDeviceRegistry.getInstance().findDevice(deviceId);
        DeviceItem activeDevice = WAApplication.instance.activeDevice;
        // Same rule as updateTfMode, applied to the usbMode flag.
        if (devbyipConatain.uuid.equals(activeDevice.uuid)) {
            if (activeDevice.usbMode != bState) {
                activeDevice.usbMode = bState;
                MenuSlideManager.getInstance().notifySupportPlmChanged();
                MenuSlideManager.getInstance().notifyLocalMusicBars();
            }
        }
        // 同步到列表 保存状态
        devbyipConatain.usbMode = bState;
    }
}
