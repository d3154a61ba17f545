/*
 * Builds text commands of the form MCU+PAS+key-value& and writes them to the UART socket
 * connection of one device. The constructor looks up the device's session in DeviceSessionPool by
 * its uuid and keeps that session's subscription controller as the connection. Each query or send
 * method does nothing when that connection is null.
 */
package com.k.e.mcu;

import com.app.socket.UartSocketThread;
import com.galsaza.action.log.AppLogger;
import com.galsaza.model.DeviceItem;
import com.galsaza.service.DeviceSessionPool;
import com.galsaza.service.DlnaDeviceSession;

public class McuCommandSender {
    private DeviceItem device;
    private DlnaDeviceSession service;
    private UartSocketThread connection;

    public McuCommandSender(DeviceItem device) {
        this.device = device;
        this.service = DeviceSessionPool.getInstance().getSession(device.uuid);
        this.connection = service.getSubscriptionController();
    }

    /**
     * Asks the device to report its current EQ setting; McuMessageHandler parses replies of this
     * same MCU+PAS+EQU- form.
     */
    public void queryEqStatus() {
        UartSocketThread conn = connection;
        if (conn !=  null) {
           connection.sendCommand("MCU+PAS+EQU-get&");
        }
    }

    public void queryLightStatus() {
        UartSocketThread conn = connection;
        if (conn != null) {
            connection.sendCommand("MCU+PAS+light-get&");
        }
    }

    public void sendEqStatus(String seekBarEQStatus) {
        // The argument is inserted unchanged, with no check of its length or format. For example,
        // "05" gives MCU+PAS+EQU-05&.
        String sendCommandEQStatus = "MCU+PAS+EQU-" + seekBarEQStatus + "&";
        AppLogger.logTagged("SPEAKER-UI","seekBar sendCommandEQStatus:" + sendCommandEQStatus);
        UartSocketThread conn = connection;
        if (conn != null) {
            connection.sendCommand(sendCommandEQStatus);
        }
    }

    public void sendLightLevel(String str) {
        // For example, "042" gives MCU+PAS+light-042&, the same form that the light parser in
        // McuMessageHandler reads back.
        String sendCommand = "MCU+PAS+light-" + str + "&";
        UartSocketThread conn = connection;
        if (conn != null) {
            connection.sendCommand(sendCommand);
        }
    }
}
