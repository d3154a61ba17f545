/*
 * Base fragment that gives device screens shared helpers: reads of the application's active
 * device, checks on its play medium, track source and stream capability, and album-art state. The
 * current device UUID, the last created fragment's class name and the album bitmaps are static.
 * Every instance and subclass shares them, and the last writer wins. The album-art setters also
 * notify AlbumInfoNotifier so listeners can refresh covers.
 */
package com.telrorex;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceInfoExt;
import com.galsaza.model.DeviceItem;
import com.galsaza.model.albuminfo.AlbumInfoNotifier;
import com.galsaza.model.d.SourceUtils;
import com.galsaza.model.d.StreamFlags;

import java.util.Locale;

public class BaseDeviceFragment extends Fragment {
    //Current Device UUid
    protected static String deviceUUID = "";
    /**
     * Overwritten in each onCreate with the runtime class name of the fragment just created.
     */
    protected static String fragmentClassName = "";

    //Common ablum art
    public static Bitmap albumArt = null;
    public static Bitmap albumBitmap = null;
    public static BitmapDrawable albumDrawable;
    protected String defaultAlbumImage = "unkown_image";
    protected boolean hasAlbumArt = false;

    protected boolean isCurrentDevice(String uuid) {
        // Compares against the static UUID set by setDeviceUUID; a null uuid gives false.
        return deviceUUID.equals(uuid);
    }

    protected DeviceItem getCurrentDevice() {
        return WAApplication.instance.activeDevice;
    }

    protected DeviceInfoExt getDeviceInfoExt() {
        DeviceItem cDevice = WAApplication.instance.activeDevice;
        if (cDevice != null) {
            return cDevice.devInfoExt;
        }
        return null;
    }

    protected String getDeviceName() {
        DeviceItem device = getCurrentDevice();
        if(device == null) {
            return "";
        }
        String deviceName = device.Name;
        // Falls back from Name to ssidName when Name is blank, and to an empty string when both
        // are blank, so a whitespace-only name never reaches the caller.
        if (deviceName.trim().length() == 0) {
            deviceName = device.ssidName;
            if (deviceName.trim().length() == 0) {
                deviceName = "";
            }
        }

        return deviceName;
    }

    /**
     * True when no speaker name is there to show, so the title shows the app's icon instead.
     */
    protected boolean isAppKey() {
        return TextUtils.isEmpty(getDeviceName());
    }

    protected boolean isSpotifySource() {
        DeviceInfoExt infoex = getDeviceInfoExt();
        if (infoex != null) {
            String playMedium = infoex.getDlnaPlayMedium();
            if (TextUtils.isEmpty(playMedium)) return false;
            if (playMedium.trim().equalsIgnoreCase("SPOTIFY")) return true;
        }
        return false;
    }

    protected boolean isSpotifyPodcast() {
        DeviceInfoExt infoex = getDeviceInfoExt();
        if (infoex != null) {
            String playMedium = infoex.getDlnaPlayMedium();
            String playSource = infoex.getDlnaTrackSource();
            if (TextUtils.isEmpty(playMedium)) return false;
            if (!playMedium.trim().equalsIgnoreCase("SPOTIFY")) return false;
            // Upper-casing both sides with Locale.ROOT makes the prefix test case-insensitive, so
            // spotify:Episode:42 matches. Any other source under the same medium returns false.
            if (playSource.trim().toUpperCase(Locale.ROOT).startsWith("spotify:show".toUpperCase(Locale.ROOT)) || playSource.trim().toUpperCase(Locale.ROOT).startsWith("spotify:episode".toUpperCase(Locale.ROOT)))
                return true;
        }
        return false;
    }

    protected boolean hasStreamCapability() {
        DeviceItem currentDevice = getCurrentDevice();
        if (currentDevice != null && currentDevice.devStatus != null) {
            // The device counts as able to stream when PLM bit 1 or 2 is set in the flags built
            // from its status, or when its usb field is non-empty. A device with no status gives
            // false.
            StreamFlags flags = new StreamFlags(currentDevice.devStatus.capability, currentDevice.devStatus.plm_support, currentDevice.devStatus.streams);
            return SourceUtils.hasPlmBit(flags, 1)
                    || SourceUtils.hasPlmBit(flags, 2)
                    || (!TextUtils.isEmpty(currentDevice.devStatus.usb));
        }
        return false;
    }


    protected void setAlbumArt(Bitmap bitmap) {
        albumBitmap = bitmap;
        if (bitmap == null) {
            albumDrawable = null;
        } else {
            // A null bitmap clears the drawable. The blur-background notification is sent either
            // way, carrying the bitmap, possibly null, in a one-element array.
            albumDrawable = new BitmapDrawable(bitmap);
        }
        AlbumInfoNotifier.getInstance().notifyUpdateCoverBlurBg(new Object[]{bitmap});
    }
    protected void setCachedBitmap(Bitmap bmp) {
        albumArt = bmp;
        // The notification carries null, so the new bitmap is reachable only through the static
        // albumArt field.
        AlbumInfoNotifier.getInstance().notifyUpdateCover(null);
    }
    protected boolean isSameDevice(DeviceInfoExt device) {
        Boolean bflag = false;
        // device must be non-null, since its UUID is read unconditionally.
        if (isCurrentDevice(device.getDeviceUUID())) {
            bflag = true;
        }
        return bflag;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fragmentClassName = this.getClass().getName();
    }

    protected void setDeviceUUID(String uuid) {
        deviceUUID = uuid;
    }
}
