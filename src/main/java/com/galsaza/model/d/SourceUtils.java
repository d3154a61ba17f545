/*
 * Converts device-reported source names and hex mask strings into numbers, and tests single bits
 * of the three masks a StreamFlags holds. Every bit test answers false for a flag index of 32 or
 * more before shifting.
 */
package com.galsaza.model.d;

public class SourceUtils {

    /**
     * A null or unknown name (the Wi-Fi play media among them) yields the slide model's Wi-Fi id.
     */
    public static int sourceNameToId(String value) {
        int retId;

        // The fallback id is read from the slide model before the name is checked, so a null name
        // or any name not matched below returns it unchanged.
        retId = com.galsaza.model.menuslide.MenuSlideManager.getInstance().getSlideModel().getCurrentSourceId();
        if(value == null) {
            return retId;
        }

        // Lowercasing first makes every comparison case-insensitive, e.g. "Bluetooth" and
        // "BLUETOOTH" both yield 2.
        String source = value.toLowerCase();
        if (source.equals("line-in")) {            //Line in
            retId = 1;
        } else if (source.equals("bluetooth")) {    //Bluetooth
            retId = 2;
        } else if (source.equals("secord_linein")) {//Rear line in
            retId = 8;
        }
        else if (source.equals("fm")) {
            retId = 7;
        } else if (source.equals("songlist-local")) {
            retId = 9999;
        } else if (source.equals("songlist-local_tf")) {
            retId = 9998;
        } else if (source.equals("optical")) {    //Digital input
            retId = 4;
        }
        else if (source.equalsIgnoreCase("external_usb")) {
            retId = 3;
        } else if (source.equalsIgnoreCase("RCA")) {
            retId = 5;
        }
        return retId;
    }

    public static long parseHexMask(String hexString) {
        // Any parse failure falls back to this value, null input included, since the
        // NullPointerException is caught too.
        long defaultResult = Long.parseLong("7ffffffe", 16);
        long result = 0;
        try {
            String s = hexString.replaceAll("^0[x|X]", "");
            s = s.replaceAll("\"", "");
            result = Long.parseLong(s, 16);
        } catch (Exception e) {
            result = defaultResult;
        }

        long max = Long.parseLong("7FFFFFFF", 16);
        // Keeps only the low 31 bits, so the result is never negative: "-1" parses to -1 and
        // becomes 0x7FFFFFFF.
        result = result & max;

        return result;
    }

    static boolean hasCapabilityBit(StreamFlags streams, int flag) {
        if (flag >= 32) {
            return false;
        }
        final int bit = (1 << flag);
        return (streams.capability & bit) == bit;
    }

    public static boolean hasPlmBit(StreamFlags streams, int flag) {
        if (streams.plmSupport < 0) {
            return false;
        }
        if (flag >= 32) {
            return false;
        }

        // The plm mask counts only when capability bit 19 is set; a negative plmSupport is
        // rejected earlier, so its bit 31 never reports true.
        if (!hasCapabilityBit(streams, 19)) {
            return false;
        }

        final int bit = (1 << flag);
        return (streams.plmSupport & bit) == bit;
    }

    public static boolean hasStreamBit(StreamFlags streams, int flag) {
        if (flag >= 32) {
            return false;
        }
        final int bit = (1 << flag);
        return (streams.streams & bit) == bit;
    }
}
