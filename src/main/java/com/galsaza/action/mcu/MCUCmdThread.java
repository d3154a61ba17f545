/*
 * Parses text messages from an MCU connection handled by MCUDispatchThread and turns "light" and
 * "EQU" payloads into McuCommand values published through McuEventHub. A message is expected as
 * MCU+PAS+<command>-<payload>. The prefix and any '&' are removed, the command picks a handler,
 * and the handler reads fixed two-digit fields from the payload.
 */
package com.galsaza.action.mcu;

import com.galsaza.utils.StringUtils;
import com.galsaza.utils.mcu.MCUDispatchThread;

public class MCUCmdThread extends MCUDispatchThread {
    /**
     * Holds the command of the last message that split into two parts; starts empty.
     */
    private String mode = "";

    public MCUCmdThread(String mcuId, String address, int port) {
        super(mcuId, address, port);
    }

    @Override
    public void onMessage(String message) {
        // The base class sees every message first, including empty ones that are then ignored
        // here.
        super.onMessage(message);
        if (StringUtils.isEmpty(message)) {
            return;
        }

        // replace removes every occurrence of the prefix, not only a leading one.
        message = message.replace("MCU+PAS+", "");
        String[] parts = message.split("-");
        // Exactly one '-' is required: "light-x05&" gives ["light", "x05&"]. Because split drops
        // trailing empty strings, "light-" yields one part and is ignored.
        if (parts.length != 2) {
            return;
        }

        String command = parts[0];
        mode = command;
        message = parts[1];
        message = message.replace("&", "");
        // Any other command updates mode but publishes nothing.
        if (mode.equals("light")) {
            this.handleLightCommand(command, message);
        } else if (mode.equals("EQU")) {
            this.handleEquCommand(command, message);
        }
    }

    private void handleLightCommand(String command, String payload) {
        if (command.equals("light")) {
            char[] chars = payload.toCharArray();
            // chars[0] is skipped. A payload "x07" gives the text "07" and a brightness of 7. A
            // non-digit in either position makes parseInt throw NumberFormatException, which is
            // not caught here.
            if (chars.length < 3) {
                return;
            }

            // Brightness is the two-digit value at offsets 1 and 2
            char[] digits = new char[]{chars[1], chars[2]};
            String text = new String(digits);
            int brightness = Integer.parseInt(text);
            McuCommand brightCommand = new McuCommand("Key_bright", brightness);
            McuEventHub.getInstance().notifyBrightKey(brightCommand);
        }
    }

    private void handleEquCommand(String command, String payload) {
        if (command.equals("EQU")) {
            char[] chars = payload.toCharArray();
            // The payload must be at least 15 chars. In ":10:05:00:12:08", the chars at 0, 3, 6, 9
            // and 12 are never read, giving bass 10, low 5, mid 0, upper 12 and high 8.
            if (chars.length < 15) {
                return;
            }

            // Five two-digit values starting at offsets 1, 4, 7, 10 and 13
            char[] bassDigits = new char[]{chars[1], chars[2]};
            char[] lowDigits = new char[]{chars[4], chars[5]};
            char[] midDigits = new char[]{chars[7], chars[8]};
            char[] upperDigits = new char[]{chars[10], chars[11]};
            char[] highDigits = new char[]{chars[13], chars[14]};
            // Values are parsed and published one at a time, so if a later field fails to parse,
            // the earlier notifications have already gone out.
            int bass = Integer.parseInt(new String(bassDigits));
            McuCommand bassCommand = new McuCommand("Key_Bass", bass);
            McuEventHub.getInstance().notifyBassKey(bassCommand);

            int low = Integer.parseInt(new String(lowDigits));
            McuCommand lowCommand = new McuCommand("Key_Low", low);
            McuEventHub.getInstance().notifyLowKey(lowCommand);

            int mid = Integer.parseInt(new String(midDigits));
            McuCommand midCommand = new McuCommand("Key_Mid", mid);
            McuEventHub.getInstance().notifyMidKey(midCommand);

            int upper = Integer.parseInt(new String(upperDigits));
            McuCommand upperCommand = new McuCommand("Key_Upper", upper);
            McuEventHub.getInstance().notifyUpperKey(upperCommand);

            int high = Integer.parseInt(new String(highDigits));
            McuCommand highCommand = new McuCommand("Key_High", high);
            McuEventHub.getInstance().notifyHighKey(highCommand);
        }
    }

    @Override
    public void finish() {
        super.finish();
    }
}
