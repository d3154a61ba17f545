/*
 * Drives a speaker's now-playing page. It shows the track text, cover, seek bar, volume and
 * transport buttons, and sends the user's taps to the app's active DLNA session. Refreshes arrive
 * three ways: the broadcasts registered in onResume, AlbumInfoNotifier callbacks through update,
 * and visibility changes. Most of them end in updateUIAll, which rebuilds every part from the
 * current DeviceInfoExt in a fixed order. sourceMode says which input the page stands for, and
 * sourceType says what the speaker plays now; the track content shows only when the two agree.
 * Fields such as coverState, hintShow, btMac, pre_curMedium and isDefaultCover carry results from
 * one refresh into the next, and user actions write their expected result into DeviceInfoExt
 * before the device confirms it.
 */
package com.telrorex;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zentalia.network.HttpClient2;
import com.zentalia.network.OkHttpResponseItem;
import com.app.api.ConnectionInfo;
import com.draverio.resources.StringDrawableResolver;
import com.utils.glide.BitmapLoadingListener;
import com.utils.glide.GlideMgtUtil;
import com.utils.glide.ImageLoadConfig;
import com.views.view.CircleImageView;
import com.galsaza.action.AlbumItemIdLoader;
import com.galsaza.action.DeviceController;
import com.galsaza.action.DeviceGroupActions;
import com.galsaza.action.log.AppLogger;
import com.galsaza.app.WAApplication;
import com.galsaza.model.AlbumInfo;
import com.galsaza.model.DeviceInfoExt;
import com.galsaza.model.DeviceItem;
import com.galsaza.model.DeviceProperty;
import com.galsaza.model.DlnaPlayerStatus;
import com.galsaza.model.albuminfo.AlbumInfoMessage;
import com.galsaza.model.albuminfo.AlbumInfoNotifier;
import com.galsaza.model.albuminfo.MessageAlbumType;
import com.galsaza.model.alexa.AlexaAlbumInfo;
import com.galsaza.model.d.StreamFlags;
import com.galsaza.model.menuslide.MenuSlideManager;
import com.galsaza.model.spotify.SpotifyAlbumInfo;
import com.galsaza.service.DlnaDeviceSession;
import com.galsaza.service.SlaveDeviceRegistry;
import com.galsaza.service.delayvolume.DelayVolumeController;
import com.galsaza.service.delayvolume.DelayVolumeListener;
import com.galsaza.utils.ImageUtil;
import com.galsaza.utils.SpotifyInfoUtil;
import com.galsaza.utils.StringUtils;
import com.galsaza.utils.http.EmptyCallback;
import com.galsaza.view.pagesmsccenter.marshallplaycotrol.model.PlayControlSourceMode;
import com.galsaza.view.pagesmsccontent.ContainerActivity;
import com.galsaza.view.pagesmsccontent.ContentPageState;
import com.galsaza.view.pagesmsccontent.MusicContentPagersActivity;
import com.zoundindustries.marshallvoice.R;
import config.AppConfig;

import java.lang.reflect.Method;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayControlFragment extends BaseDeviceFragment implements Observer {
    final private String tag = "NewPlayControlFragment";
    private View rootView;
    /**
     * Device captured in onCreateView. changeSource and updateSourceIconByMode use it, while most
     * update paths ask getCurrentDevice each time, so the two can differ once the current device
     * changes.
     */
    private DeviceItem deviceItem;
    private boolean firstLoad = true;
    /** Set while the default cover shows; loadSongCover clears it. */
    private boolean isDefaultCover = false;
    /**
     * Play type copied from MenuSlideManager on each refreshSourceViews. The values 5, 1, 2 and -1
     * each pick a layout there, and btnActive ignores taps when the type is 2 while the page is in
     * Bluetooth mode.
     */
    private int sourceType;
    /**
     * Input this page stands for, set from outside through setSourceMode before the view is built.
     * bindViews, changeSource and most update methods branch on it, and changeSource switches on
     * it directly, so it must be non-null before a source change.
     */
    private PlayControlSourceMode sourceMode;
    private AlbumItemIdLoader playAction;
    private Button vcollapse;
    private TextView vtitle;
    private RelativeLayout rlImages;

    private RelativeLayout rlSource;
    private CircleImageView vcircleImg;

    private CircleImageView vrotateCover;

    private ImageView vsource;
    private ImageView vsubSource;
    private TextView vquality = null;
    private ImageView vshadow;
    private ImageView vshadowPercent;
    private RelativeLayout vsongTimeBox;
    private TextView vSongTimetick;
    private TextView vSongTimetotal;
    private SeekBar vSeekTime;
    private ImageView vSongMode;
    private ImageView vSongMore;
    private ImageView vSongPrev;
    private ImageView vSongPlay;
    private ImageView vSongNext;
    private LinearLayout vcontent;
    private RelativeLayout activeSourceLayout;
    private TextView vsingerName;
    private TextView vsongName;
    private TextView vsingerAlbum;
    private ImageView vvolumeBar;
    private SeekBar volumeSeekBar;
    private RelativeLayout volumeLayout;
    private ImageView imgSource;
    private ImageView imgSource2;
    private RelativeLayout btnActive;
    private TextView txtBtnActive;
    private Button btnShowBluetooth;
    private TextView txtConnect;
    private LinearLayout llWifiMode;
    private ImageButton btnAlexa;
    private ImageButton btnSpotify;
    private LinearLayout llSource;
    private ImageView vihrImage;
    private final int STATE_IDLE = 0;
    private final int STATE_PLAY = 1;
    private final int STATE_PAUSE = 2;
    /**
     * Play medium seen by the last getSourceIconRes call. refreshSourceViews compares the current
     * medium with it to tell whether the source changed since the previous refresh, and that
     * decides whether the cover falls back to the placeholder.
     */
    private String pre_curMedium = "";
    private TextView txtHintCurPlay;
    /**
     * One-shot flag for the not-playing hint. updateHintText shows the hint only while this is
     * true and then clears it, and the fallback branch of updateControlEnabled sets it again for
     * an unrecognised medium.
     */
    private boolean hintShow = true;
    /**
     * Address of the phone's connected Bluetooth device. updateBluetoothName sets it, and it is
     * cleared when no named device is connected or a source change starts. refreshSourceViews
     * compares it with the speaker's MAC for play type 2.
     */
    private String btMac = "";

    /**
     * Application resources taken in onCreate. The icon setters and updateTitle read drawables and
     * dimensions from it, so they need onCreate to have run first.
     */
    Resources plyctrl_res = null;

    /**
     * Which cover view is live: 0 means the rotating circle images, 1 or 2 mean vihrImage, and -1
     * (before any showIhrCover) means none, in which case cover loads find no target view.
     */
    private int coverState = -1;

    /**
     * 圆圈图片
     *
     * @param method 1=start 2=pause 3=cancel 4=reset
     */
    private void controlRotation(final int method) {
        // Rotation applies only while the circle covers are in use (coverState 0); in any other
        // state the request is dropped before anything is posted.
        if (coverState != 0) {
            return;
        }
        if (handler != null) {
            // Posted so that the rotation calls run on handler's thread whichever path reached
            // updatePlayStatus. Each cover is null-checked on its own, so a missing one does not
            // stop the other.
            handler.post(new Runnable() {

                @Override
                public void run() {
                    switch (method) {
                        case 1:
                            if (vcircleImg != null)
                                vcircleImg.roatateStart();
                            if (vrotateCover != null)
                                vrotateCover.roatateStart();
                            break;
                        case 2:
                            if (vcircleImg != null)
                                vcircleImg.roatatePause();
                            if (vrotateCover != null)
                                vrotateCover.roatatePause();
                            break;
                        case 3:
                            if (vcircleImg != null)
                                vcircleImg.roatateCancel();
                            if (vrotateCover != null)
                                vrotateCover.roatateCancel();
                            break;
                        case 4:
                            if (vcircleImg != null)
                                vcircleImg.resetRoatate();
                            if (vrotateCover != null)
                                vrotateCover.resetRoatate();
                            break;
                        default:
                            break;
                    }
                }
            });
        }
    }

    /**
     * The track content and the activate-source panel are exclusive: true shows vcontent and hides
     * activeSourceLayout, false does the reverse. refreshSourceViews passes false whenever the
     * play type does not match sourceMode, which brings up the activate panel.
     */
    private void setContentVisible(boolean visible) {
        vcontent.setVisibility(visible ? View.VISIBLE : View.GONE);
        activeSourceLayout.setVisibility(visible ? View.GONE : View.VISIBLE);
    }

    /**
     * Switches to the flat vihrImage cover. It hides both shadows and both circle views and
     * records coverState 2, so later cover loads and showDefaultCover target vihrImage, and
     * controlRotation stops acting.
     */
    private void showIhrCover() {
        coverState = 2;
        vshadow.setVisibility(View.GONE);
        vshadowPercent.setVisibility(View.GONE);
        vrotateCover.setVisibility(View.GONE);
        vcircleImg.setVisibility(View.GONE);
        vihrImage.setVisibility(View.VISIBLE);
    }


    /**
     * Puts the placeholder on whichever view coverState selects and clears the album art. The
     * isDefaultCover guard makes repeated calls return at once, and loadSongCover resets that
     * guard when it requests a real cover.
     */
    private void showDefaultCover() {
        if (isDefaultCover) {
            return;
        }
        isDefaultCover = true;
        // Clearing the remembered cover URI means that when the same URI comes back, loadSongCover
        // no longer treats it as already loaded and fetches it again.
        defaultAlbumImage = "";
        Log.i("BasePlayView", "showDefCover");
        ImageView target = null;

        // For state -1 target stays null, so no placeholder is set on any view, though the album
        // art is still cleared below.
        switch (coverState) {
            case 0:
                target = vcircleImg;
                break;
            case 1:
            case 2:
                target = vihrImage;
                break;
        }

        final ImageView finalTarget = target;
        // The resource is read when the post runs, so if sourceMode changes in between, the newer
        // placeholder is used.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (finalTarget != null)
                    finalTarget.setImageResource(getDefaultCoverRes());
            }
        });

        // Passes null to the base fragment's setAlbumArt, the same hook that setShadowBitmap feeds
        // with a real bitmap.
        setAlbumArt(null);
    }

    /**
     * Enables or disables the transport buttons and the seek bar from the play medium and, for
     * some media, the track source or album info. The medium checks run in the order written, so
     * Spotify album info is looked at only after the line-in, optical, Bluetooth and THIRD-DLNA
     * cases are ruled out. A null deviceExt leaves every control as it was.
     */
    private void updateControlEnabled(DeviceInfoExt deviceExt) {
        if (deviceExt == null) {
            return;
        }

        String medium = deviceExt.getDlnaPlayMedium();
        // The seek bar and its normal thumb are restored first on every call. A medium whose
        // branch does not touch them, such as THIRD-DLNA or AIRPLAY, therefore always ends with
        // seeking enabled, even if the previous medium had turned it off.
        vSeekTime.setEnabled(true);
        vSeekTime.setThumb(WAApplication.appResources.getDrawable(R.drawable.selector_plyctrl_seektime_seekbar_thum));
        AppLogger.DebugLog.logTagged("PLAY_CONTROL_PAGE", "toggleEnableViews:" + medium + ",ext:" + deviceExt);


        if (medium.equals("THIRD-DLNA")) {
            vSongMode.setEnabled(false);
            vSongPrev.setEnabled(false);
            vSongNext.setEnabled(false);
            vSongPlay.setEnabled(true);
        } else if (medium.equals("LINE-IN") || medium.equals("OPTICAL")) {
            // For line-in and optical, mode, previous and next are off. Play stays usable unless
            // the device reports NO_MEDIA_PRESENT, and the seek bar is disabled and reset to 0.
            vSongMode.setEnabled(false);

            vSongPrev.setEnabled(false);
            vSongNext.setEnabled(false);
            String play_status = deviceExt.getDlnaPlayStatus();
            if (play_status.equals("NO_MEDIA_PRESENT"))
                vSongPlay.setEnabled(false);
            else
                vSongPlay.setEnabled(true);
            vSeekTime.setEnabled(false);
            vSeekTime.setProgress(0);
        } else if (medium.equals("BLUETOOTH")) {
            // Bluetooth keeps previous, next and play, but seeking is disabled and the bar is
            // reset to 0.
            vSongMode.setEnabled(false);

            vSongPrev.setEnabled(true);
            vSongNext.setEnabled(true);
            vSongPlay.setEnabled(true);

            vSeekTime.setEnabled(false);
            vSeekTime.setProgress(0);
        } else if (deviceExt.albumInfo instanceof SpotifyAlbumInfo &&
                medium.trim().equalsIgnoreCase("SPOTIFY")) {

            // Spotify is matched only when albumInfo is a SpotifyAlbumInfo and the medium, trimmed
            // and ignoring case, is SPOTIFY. Any non-zero skiplimit hides mode, more, previous and
            // next and puts a transparent thumb on a disabled bar; 0 shows those buttons again.
            // All five buttons are enabled either way, so only their visibility differs.
            int skiplimit = ((SpotifyAlbumInfo) deviceExt.albumInfo).skiplimit;
            AppLogger.DebugLog.logTagged("PLAY_CONTROL_PAGE", "spotify skiplimit: " + skiplimit);
            if (skiplimit != 0) {
                vSeekTime.setEnabled(false);
                vSeekTime.setThumb(WAApplication.appResources.getDrawable(R.drawable.transparent));
                vSongMode.setVisibility(View.INVISIBLE);
                vSongMore.setVisibility(View.INVISIBLE);
                vSongPrev.setVisibility(View.INVISIBLE);
                vSongNext.setVisibility(View.INVISIBLE);
            } else {
                vSongMode.setVisibility(View.VISIBLE);
                vSongMore.setVisibility(View.VISIBLE);
                vSongPrev.setVisibility(View.VISIBLE);
                vSongNext.setVisibility(View.VISIBLE);
            }

            vSongMode.setEnabled(true);
            vSongMore.setEnabled(true);
            vSongPrev.setEnabled(true);
            vSongNext.setEnabled(true);
            vSongPlay.setEnabled(true);
        } else if (medium.equals("ALEXA") || medium.equals("ALEXA_AUDIBLE")) {
            AlbumInfo albumInfo = deviceExt.albumInfo;
            if (albumInfo instanceof AlexaAlbumInfo) {
                // controls is a bit set read through hasControlBit: bit 0 enables play, bit 2
                // previous and bit 4 next. For example controls 5 (binary 101) turns on play and
                // previous and leaves next off, while any negative value turns all three off.
                int controls = ((AlexaAlbumInfo) albumInfo).controls;
                AppLogger.DebugLog.logTagged("BasePlayView", "controls: " + controls);
                if (controls >= 0) {
                    vSongPlay.setEnabled(hasControlBit(controls, 0));
                    vSongPrev.setEnabled(hasControlBit(controls, 2));
                    vSongNext.setEnabled(hasControlBit(controls, 4));
                } else {
                    vSongPlay.setEnabled(false);
                    vSongPrev.setEnabled(false);
                    vSongNext.setEnabled(false);
                }
                // Within this branch medium is always ALEXA or ALEXA_AUDIBLE, so play ends up
                // enabled whenever albumInfo is an AlexaAlbumInfo, whatever bit 0 said. When
                // albumInfo is some other type, the buttons keep their previous state.
                if (medium.equals("ALEXA_AUDIBLE")
                        || deviceExt.getDlnaTrackSource().toUpperCase().contains("Kindle Books".toUpperCase())
                        || medium.equals("ALEXA")) {
                    vSongPlay.setEnabled(true);
                }
            }
        } else if (medium.equals("ALEXA_PANDORA")) {
            // Pandora through Alexa enables next and play only. Mode is left as the previous call
            // set it, and seeking is turned off.
            vSongNext.setEnabled(true);
            vSongPrev.setEnabled(false);
            vSongPlay.setEnabled(true);
            vSeekTime.setEnabled(false);

        } else if (medium.equals("SONGLIST-NETWORK")) {
            // The three network media hand the choice to a per-service helper keyed on the track
            // source. A null source returns early and leaves the buttons as the previous call set
            // them, apart from the seek-bar reset at the top.
            String src = deviceExt.getDlnaTrackSource();
            if (src == null)
                return;
            updateNetworkEnabled(src);
        } else if (medium.equals("RADIO-NETWORK")) {
            String src = deviceExt.getDlnaTrackSource();
            if (src == null)
                return;
            updateRadioEnabled(src);
        } else if (medium.equals("STATION-NETWORK")) {
            String src = deviceExt.getDlnaTrackSource();
            if (src == null)
                return;
            updateStationEnabled(src);
        } else if (medium.equals("AIRPLAY") ||
                org.teleal.cling.support.playqueue.callback.model.SourceTypeChecks.isLocalSource(medium)) {
            // isLocalSource is applied here to the medium string, while getSourceLogoRes applies
            // the same check to the track source. Either way mode is off and the other three
            // buttons are on.
            vSongMode.setEnabled(false);

            vSongPrev.setEnabled(true);
            vSongNext.setEnabled(true);
            vSongPlay.setEnabled(true);
        } else {
            // Any other medium disables all four buttons and re-arms hintShow. In updateUIAll,
            // updateHintText runs later in the same pass and may then show the not-playing
            // message.
            vSongMode.setEnabled(false);
            vSongPrev.setEnabled(false);
            vSongNext.setEnabled(false);
            vSongPlay.setEnabled(false);
            hintShow = true;
        }
    }

    /**
     * Fills the title, artist and album lines and sets the source badge visibility. Outside
     * Bluetooth mode, deviceExt and its albumInfo must both be non-null, because they are read
     * without checks.
     */
    private void updateSongInfo(DeviceInfoExt deviceExt, String from) {

        // The badges hide when there is neither a track source nor a meaningful medium (empty,
        // UNKNOWN or NONE). Otherwise they show only in Wi-Fi mode.
        if (StringUtils.isEmpty(deviceExt.getDlnaTrackSource()) &&
                (StringUtils.isEmpty(deviceExt.getDlnaPlayMedium()) || deviceExt.getDlnaPlayMedium().equals("UNKNOWN") || deviceExt.getDlnaPlayMedium().equals("NONE"))) {
            vsource.setVisibility(View.INVISIBLE);
            vsubSource.setVisibility(View.INVISIBLE);
        } else if (getSourceMode() == PlayControlSourceMode.PLAY_CONTROL_SOURCE_WIFI) {
            vsource.setVisibility(View.VISIBLE);
            vsubSource.setVisibility(View.VISIBLE);
        } else {
            vsource.setVisibility(View.INVISIBLE);
            vsubSource.setVisibility(View.INVISIBLE);
        }

        // In Bluetooth mode a missing or untitled album leaves the text lines unchanged instead of
        // blanking them.
        if (sourceMode == PlayControlSourceMode.PLAY_CONTROL_SOURCE_BLUETOOTH) {
            if (deviceExt.albumInfo == null || StringUtils.isEmpty(deviceExt.albumInfo.title))
                return;
        }
        // In Wi-Fi mode an empty title from the same device also keeps the old text. ALEXA_AUDIBLE
        // is the exception and goes on to write possibly empty lines.
        if (sourceMode == PlayControlSourceMode.PLAY_CONTROL_SOURCE_WIFI) {
            if (deviceExt.albumInfo.title.isEmpty() && isSameDevice(deviceExt)) {
                if (!deviceExt.getDlnaPlayMedium().trim().toUpperCase().equals("ALEXA_AUDIBLE")) {
                    return;
                }
            }
        }

        if (vsongName != null) {
            String title = deviceExt.albumInfo.title;
            title = TextUtils.isEmpty(title) ? "" : title;
            vsongName.setText(title);
        }

        if (vsingerName != null) {
            String src = deviceExt.getDlnaTrackSource();
            String artist = deviceExt.albumInfo.artist;

            // SiriusXM tracks show an empty artist line. The test upper-cases the track source, so
            // any spelling case matches.
            if (src.toUpperCase().contains("SIRIUSXM")) {
                artist = "";
            }

            vsingerName.setText(artist);
        }

        // The third line carries album text only for Alexa and Spotify album info, and every other
        // type hides it. Both paths pass the text through Html.fromHtml, so markup and entities in
        // names are rendered rather than shown raw.
        if (
                vsingerAlbum != null
                        && deviceExt.albumInfo instanceof AlexaAlbumInfo) {
            if (deviceExt.isAlexaOrPandoraOrAudible()) {
                String radio_name = ((AlexaAlbumInfo) deviceExt.albumInfo).radioname;
                // The literal strings unknown and un_known (any case) count as empty. The radio
                // name wins when present, then the album, then an empty line. For example
                // radioname UN_KNOWN with album Hits shows Hits.
                if (radio_name.equalsIgnoreCase("unknown") || radio_name.equalsIgnoreCase("un_known")) {
                    radio_name = "";
                }
                String inamme = "";
                if (StringUtils.isEmpty(radio_name)) {
                    inamme = deviceExt.albumInfo.album;
                    if (inamme.equalsIgnoreCase("unknown") || inamme.equalsIgnoreCase("un_known")) {
                        inamme = "";
                    }
                } else {
                    inamme = radio_name;
                }
                vsingerAlbum.setVisibility(View.VISIBLE);
                vsingerAlbum.setText((Html.fromHtml(inamme)));
            } else {
                vsingerAlbum.setVisibility(View.GONE);
            }

        } else if (
                vsingerAlbum != null
                        && deviceExt.albumInfo instanceof SpotifyAlbumInfo) {
            String inamme = SpotifyInfoUtil.getAlbumText(deviceExt);
            vsingerAlbum.setVisibility(View.VISIBLE);
            vsingerAlbum.setText((Html.fromHtml(inamme)));
        } else {
            vsingerAlbum.setVisibility(View.GONE);
        }
    }

    /**
     * Sets the header in one of two ways. When AppConfig.showTitleIcon and isAppKey both hold, it
     * shows a named drawable with wrap-content sizes; otherwise it shows the device name in a
     * fixed-width title inside a fixed-height header. The layout params are cast to RelativeLayout
     * and LinearLayout types, so the parents in the layout must be of those types.
     */
    private void updateTitle() {
        if (vtitle == null)
            return;

        View headerLayout = rootView.findViewById(R.id.play_view_header);

        if (AppConfig.showTitleIcon && isAppKey()) {
            vtitle.setText("");
            // The drawable is looked up by name. When it cannot be found, the title keeps whatever
            // background it had.
            Drawable bg_open = StringDrawableResolver.getDrawable(WAApplication.instance, 0, "select_audioplay_playhome_005");
            if (bg_open != null)
                vtitle.setBackground(bg_open);

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) vtitle.getLayoutParams();
            params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            vtitle.setLayoutParams(params);

            LinearLayout.LayoutParams paramsLayout = (LinearLayout.LayoutParams) headerLayout.getLayoutParams();
            paramsLayout.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            headerLayout.setLayoutParams(paramsLayout);
        } else {
            vtitle.setBackground(null);

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) vtitle.getLayoutParams();
            params.width = plyctrl_res.getDimensionPixelSize(R.dimen.width_150);
            vtitle.setLayoutParams(params);

            LinearLayout.LayoutParams paramsLayout = (LinearLayout.LayoutParams) headerLayout.getLayoutParams();
            paramsLayout.height = plyctrl_res.getDimensionPixelSize(R.dimen.width_40);
            headerLayout.setLayoutParams(paramsLayout);
            // With no current device, the title is blanked only after the fixed sizes are applied,
            // so the header keeps its height even when it is empty.
            if (getCurrentDevice() == null) {
                vtitle.setText("");
                return;
            }
            String title = getDeviceName();
            vtitle.setText(title);
        }
    }

    private void refreshBluetooth() {
        // Outside Bluetooth mode the phone's connection is not read, so btMac and the connect text
        // keep their last values.
        if (sourceMode == PlayControlSourceMode.PLAY_CONTROL_SOURCE_BLUETOOTH) {
            updateBluetoothName();
        }
    }

    private void updateSourceVisibility() {
        // Runs last in updateUIAll. After refreshSourceViews may have shown imgSource2 or
        // vihrImage, it hides imgSource2 in Bluetooth and Wi-Fi modes and vihrImage in RCA and
        // line-in modes.
        if (sourceMode == PlayControlSourceMode.PLAY_CONTROL_SOURCE_BLUETOOTH) {
            imgSource2.setVisibility(View.GONE);
        } else if (sourceMode == PlayControlSourceMode.PLAY_CONTROL_SOURCE_WIFI) {
            imgSource2.setVisibility(View.GONE);
        } else if (sourceMode == PlayControlSourceMode.PLAY_CONTROL_SOURCE_RCA) {
            vihrImage.setVisibility(View.GONE);
        } else if (sourceMode == PlayControlSourceMode.PLAY_CONTROL_SOURCE_LINEIN) {
            vihrImage.setVisibility(View.GONE);
        }
    }

    private void updateVolume(DeviceInfoExt deviceExt) {
        // Skipped before bindViews. deviceExt must be non-null here, because its volume is read
        // without a check.
        if (volumeSeekBar != null) {
            volumeSeekBar.setProgress(deviceExt.getDlnaCurrentVolume());
        }
    }

    /**
     * The sub-source badge is hidden for Bluetooth, line-in and RCA. Otherwise it shows the icon
     * from getSourceIconRes, which also records pre_curMedium as a side effect.
     */
    private void updateSubSource(DeviceInfoExt deviceExt) {
        if (vsubSource == null)
            return;
        if (deviceExt == null)
            return;

        if (getSourceMode() == PlayControlSourceMode.PLAY_CONTROL_SOURCE_BLUETOOTH
                || getSourceMode() == PlayControlSourceMode.PLAY_CONTROL_SOURCE_LINEIN
                || getSourceMode() == PlayControlSourceMode.PLAY_CONTROL_SOURCE_RCA) {
            vsubSource.setVisibility(View.INVISIBLE);
        } else {
            vsubSource.setVisibility(View.VISIBLE);

            setSubSourceBackground(getSourceIconRes(deviceExt));
        }
    }

    /**
     * Guard pattern shared by the icon setters. A resource id of 0 or below means no icon
     * (getSourceLogoRes returns 0 for a missing source), and a null view or drawable also ends the
     * call with no change. The view gets the copy returned by mutateCopy, not the drawable that
     * was looked up.
     */
    private void setSubSourceBackground(int resid) {
        if (0 >= resid)
            return;
        if (vsubSource == null)
            return;

        Drawable localDrawable = plyctrl_res.getDrawable(resid);
        if (localDrawable == null)
            return;

        Drawable Drawableclone = StringDrawableResolver.mutateCopy(localDrawable);
        if (Drawableclone == null)
            return;
        vsubSource.setBackground(Drawableclone);
    }

    /**
     * Same guards as setSubSourceBackground, but it sets the image instead of the background.
     * setModeIcon and setModeIcons both go through it.
     */
    private void setImageFromRes(int resid, ImageView vImageView) {
        if (0 >= resid)
            return;
        if (vImageView == null)
            return;

        Drawable localDrawable = plyctrl_res.getDrawable(resid);
        if (localDrawable == null)
            return;

        Drawable Drawableclone = StringDrawableResolver.mutateCopy(localDrawable);
        if (Drawableclone == null)
            return;
        vImageView.setImageDrawable(Drawableclone);
    }

    /**
     * The next, play and previous setters apply the resource directly, without the mutateCopy step
     * that setImageFromRes uses.
     */
    private void setNextIcon(int iconId) {
        if (0 >= iconId)
            return;
        if (vSongNext == null)
            return;

        vSongNext.setImageResource(iconId);
    }

    private void setPlayIcon(int iconId) {
        if (0 >= iconId)
            return;
        if (vSongPlay == null)
            return;

        vSongPlay.setImageResource(iconId);
    }

    private void setModeIcon(int iconId) {
        setImageFromRes(iconId, vSongMode);
    }

    /**
     * Maps the device play mode to the single mode icon used outside Spotify, following the case
     * notes. Mode 3 is shown and stored locally as 2, and any value outside 0 to 3 is stored as 0,
     * so the device info always holds one of the three modes this icon set can show.
     */
    private void updateModeIcon(DeviceInfoExt deviceExt) {
        if (vSongMode == null)
            return;

        int mode = deviceExt.getDlnaPlayMode();

        switch (mode) {
            case 0:// normal list mode
                setModeIcon(R.drawable.select_icon_playtrl_cvtlooplist);
                break;

            case 1:// single mode
                setModeIcon(R.drawable.select_icon_playtrl_cvtloopsingle);
                break;

            case 2:// normal list random
                setModeIcon(R.drawable.select_icon_playtrl_cvtshuffle);
                break;
            case 3:
                deviceExt.setDlnaPlayModeByLocal(2);
                setModeIcon(R.drawable.select_icon_playtrl_cvtshuffle);
                break;
            default:
                deviceExt.setDlnaPlayModeByLocal(0);
                setModeIcon(R.drawable.select_icon_playtrl_cvtlooplist);
                break;
        }
    }


    private void setModeIcons(int mode, int prev) {
        setImageFromRes(mode, vSongMode);
        setImageFromRes(prev, vSongMore);
    }

    /**
     * Spotify uses two buttons: vSongMode shows the shuffle icon and vSongMore the loop icon, so
     * each of the modes 0 to 5 picks a pair. Any other value is stored locally as 0 and drawn as
     * mode 0. switchShuffleMode and switchRepeatMode call this right after changing the mode.
     */
    private void updateSpotifyModeIcons(DeviceInfoExt deviceExt) {
        if (vSongMode == null)
            return;

        int mode = deviceExt.getDlnaPlayMode();

        switch (mode) {
            case 0:
                setModeIcons(R.drawable.icon_playtrl_cvtshuffle, R.drawable.icon_playtrl_cvtlooplist_spotify);
                break;

            case 1:
                setModeIcons(R.drawable.icon_playtrl_cvtshuffle, R.drawable.icon_playtrl_cvtloopsingle_spotify);
                break;

            case 2:
                setModeIcons(R.drawable.icon_playtrl_cvtshuffle_spotify, R.drawable.icon_playtrl_cvtlooplist_spotify);
                break;
            case 3:
                setModeIcons(R.drawable.icon_playtrl_cvtshuffle_spotify, R.drawable.icon_playtrl_cvtlooplist);
                break;
            case 4:
                setModeIcons(R.drawable.icon_playtrl_cvtshuffle, R.drawable.icon_playtrl_cvtlooplist);
                break;
            case 5:
                setModeIcons(R.drawable.icon_playtrl_cvtshuffle_spotify, R.drawable.icon_playtrl_cvtloopsingle_spotify);
                break;
            default:
                deviceExt.setDlnaPlayModeByLocal(0);
                setModeIcons(R.drawable.icon_playtrl_cvtshuffle, R.drawable.icon_playtrl_cvtlooplist_spotify);
                break;
        }
    }


    private void setPrevIcon(int iconId) {
        if (0 >= iconId)
            return;
        if (vSongPrev == null)
            return;

        vSongPrev.setImageResource(iconId);
    }

    /**
     * Asks the speaker to switch to the page's input by sending a raw command named after the
     * mode, and reports the result through c. Every branch first shows the activate button as not
     * active. For Wi-Fi, RCA and line-in, the expected medium is then written locally in upper
     * case, so "line-in" becomes LINE-IN, which updateControlEnabled recognises before the device
     * confirms. Bluetooth writes no medium, and its active state comes from the next
     * updateBluetoothName.
     */
    private void changeSource(final EmptyCallback c) {
        String type = null;

        DeviceProperty prop = deviceItem.devStatus;
        new StreamFlags(prop.capability, prop.plm_support, prop.streams);

        AppLogger.DebugLog.logTagged("PLAY_CONTROL_PAGE",
                "NewPlayControlFragmentchangeTypeForPlayFromSource, current PlayType is:"
                        + sourceMode);
        switch (sourceMode) {
            case PLAY_CONTROL_SOURCE_WIFI:
                setBluetoothActive(false);
                DeviceController.sendRawCommand(deviceItem, "wifi", c);
                type = "wifi";
                break;

            case PLAY_CONTROL_SOURCE_RCA:
                setBluetoothActive(false);
                DeviceController.sendRawCommand(deviceItem, "RCA", c);
                type = "RCA";
                break;

            case PLAY_CONTROL_SOURCE_LINEIN:
                setBluetoothActive(false);
                DeviceController.sendRawCommand(deviceItem, "line-in", c);
                type = "line-in";
                break;

            case PLAY_CONTROL_SOURCE_BLUETOOTH:
                setBluetoothActive(false);
                DeviceController.sendRawCommand(deviceItem, "bluetooth", c);
                type = null;
                break;
        }
        if (type != null && deviceItem != null && deviceItem.devInfoExt != null) {
            deviceItem.devInfoExt.setDlnaPlayMediumByLocal(type.toUpperCase());
        }
    }

    /**
     * Updates the seek bar and the tick and total labels, in Wi-Fi mode only; other modes hide all
     * three. A null deviceExt or a missing view returns at once, so it can be called before
     * bindViews.
     */
    private void updateSeekBar(DeviceInfoExt deviceExt) {
        if (deviceExt == null || vSongTimetotal == null ||
                vSongTimetick == null || vSeekTime == null) {
            return;
        }

        if (sourceMode == PlayControlSourceMode.PLAY_CONTROL_SOURCE_WIFI) {
            // Kindle Books tracks and ALEXA_AUDIBLE hide the time row. The Kindle test compares
            // upper-cased strings, so the source's spelling case does not matter.
            boolean boo = deviceExt.getDlnaTrackSource().toUpperCase().contains("Kindle Books".toUpperCase()) || deviceExt.getDlnaPlayMedium().equals("ALEXA_AUDIBLE");
            if (boo) {
                vSeekTime.setVisibility(View.INVISIBLE);
                vSongTimetick.setVisibility(View.INVISIBLE);
                vSongTimetotal.setVisibility(View.INVISIBLE);
            } else {
                vSeekTime.setVisibility(View.VISIBLE);
                vSongTimetick.setVisibility(View.VISIBLE);
                vSongTimetotal.setVisibility(View.VISIBLE);
            }
            long tick = deviceExt.getDlnaTickTime();
            long total = deviceExt.getDlnaTotalTime();

            String tickText = vSongTimetick.getText().toString();
            String totalText = vSongTimetotal.getText().toString();

            // Tick equal to total is treated as a stale report. If the tick label differs from the
            // total label, the label is parsed back and kept when it is at least 2 below total,
            // and it is stored in deviceExt; otherwise both drop to 0. For example, tick = total =
            // 200 with a label that parses to 90 passes 90 + 1 < 200, so tick becomes 90, while a
            // label parsing to 199 fails and both become 0.
            if (tick == total) {
                if (!tickText.trim().equals(totalText.trim())) {
                    long temp = DlnaPlayerStatus.fromTimeString(tickText);

                    if (temp + 1 < total) {
                        tick = temp;
                        deviceExt.setDlnaTickTime(tick);                    // 更新tickTime
                    } else {
                        total = tick = 0;
                    }
                } else {
                    total = tick = 0;
                }
            }
            // A tick past the total resets both to 0, for example tick 250 with total 200.
            if (tick > total) {
                tick = 0;
                total = 0;
            }

            // When seeking is off or the bar is hidden, both labels are cleared, unless
            // isAlexaOrPandoraOrAudible or isSpotifySource holds. In updateUIAll,
            // updateControlEnabled runs after this method, so isEnabled here reflects the previous
            // pass.
            if ((!vSeekTime.isEnabled() || vSeekTime.getVisibility() != View.VISIBLE) && !deviceExt.isAlexaOrPandoraOrAudible() && !isSpotifySource()) {
                vSongTimetotal.setText("");
                vSongTimetick.setText("");
                return;
            }

            vSongTimetotal.setText(DlnaPlayerStatus.getTimeTotal(total));
            vSeekTime.setMax((int) total);

            vSongTimetick.setText(DlnaPlayerStatus.getTimeTick(tick));

            // While the user drags the thumb, seekListener turns updateProgress off. Incoming
            // ticks then still rewrite the labels but do not move the thumb under the finger.
            if (updateProgress) {
                int progress = vSeekTime.getProgress();
                vSeekTime.setProgress((int) tick);
            }
        } else {
            vSeekTime.setVisibility(View.INVISIBLE);
            vSongTimetick.setVisibility(View.INVISIBLE);
            vSongTimetotal.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * updateUIAll calls this before updateSongCover, so every refresh starts from the flat
     * vihrImage cover (coverState 2), where the next cover load lands.
     */
    private void resetCover() {
        showIhrCover();
        vshadow.setVisibility(View.GONE);
        vshadowPercent.setVisibility(View.GONE);
    }

    /**
     * Opens the instructions page inside ContainerActivity, chosen by the FRAGMENT_TAG extra, with
     * a slide-in from the right. A detached fragment does nothing.
     */
    private void openSpotifyInstructions() {
        if(getActivity() == null) {
            return;
        }
        getActivity().startActivity(
                new Intent(getActivity(), ContainerActivity.class)
                        .putExtra(
                                "FRAGMENT_TAG",
                                "spotify_instructions"));
        getActivity().overridePendingTransition(R.anim.fragment_slide_right_enter, R.anim.fragment_slide_stay);
    }

    /**
     * When isAlexaOrPandoraOrAudible holds, the cover URI is always tried. Other media show the
     * placeholder when title, artist and album are all empty, and otherwise load the URI.
     */
    private void updateSongCover(DeviceInfoExt deviceExt) {
        Log.i("BasePlayView", "updateSongCover");
        if (deviceExt.isAlexaOrPandoraOrAudible()) {
            Log.i("BasePlayView", "updateSongCover --- isAlexaOrPandora");

            loadSongCover(deviceExt);
            return;
        }
        if (
                TextUtils.isEmpty(deviceExt.albumInfo.title) &&
                        TextUtils.isEmpty(deviceExt.albumInfo.artist) &&
                        TextUtils.isEmpty(deviceExt.albumInfo.album)) {
            showDefaultCover();
            return;
        }

        loadSongCover(deviceExt);
    }

    private void setProgressUpdate(boolean enable) {
        updateProgress = enable;
    }

    private void setSourceBackground(int resid) {
        if (0 >= resid)
            return;
        if (vsource == null)
            return;

        Drawable localDrawable = plyctrl_res.getDrawable(resid);
        if (localDrawable == null)
            return;

        Drawable Drawableclone = StringDrawableResolver.mutateCopy(localDrawable);
        if (Drawableclone == null) {
            return;
        }
        if (Drawableclone != null)
            vsource.setBackground(Drawableclone);
    }

    /**
     * Shows the not-playing hint only in Wi-Fi mode, once per arming of hintShow, when the current
     * device has neither a title nor a track URI; Bluetooth, RCA and line-in always hide it. The
     * message names the app's active device, or is empty when there is none. A null sourceMode or
     * device leaves the hint as it was.
     */
    private void updateHintText() {
        if (sourceMode == null) {
            return;
        }

        if (sourceMode == PlayControlSourceMode.PLAY_CONTROL_SOURCE_BLUETOOTH
                || sourceMode == PlayControlSourceMode.PLAY_CONTROL_SOURCE_RCA
                || sourceMode == PlayControlSourceMode.PLAY_CONTROL_SOURCE_LINEIN) {
            txtHintCurPlay.setVisibility(View.GONE);
        } else if (sourceMode == PlayControlSourceMode.PLAY_CONTROL_SOURCE_WIFI) {
            DeviceItem curDev = getCurrentDevice();
            if (curDev == null) {
                return;
            }
            DeviceInfoExt ext = curDev.devInfoExt;

            if (hintShow && (TextUtils.isEmpty(ext.albumInfo.title) && TextUtils.isEmpty(ext.getDlnaTrackURI())))
            {

                if (WAApplication.instance.activeDevice == null) {
                    txtHintCurPlay.setText("");
                } else {
                    txtHintCurPlay.setText(String.format(getActivity().getString(R.string.marshall_playview____is_currently_not_playing_anything_), WAApplication.instance.activeDevice.Name));
                }
                txtHintCurPlay.setVisibility(View.VISIBLE);
                hintShow = false;

            } else {
                txtHintCurPlay.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Reads whether the phone has a Bluetooth connection and, if so, which bonded device is
     * connected, then sets the connect text, btMac and the activate label. getConnectionState on
     * the adapter and isConnected on each device are reached through reflection. Any exception,
     * including one from a missing adapter, is printed and leaves the previous text and btMac in
     * place.
     */
    private void updateBluetoothName() {
        AppLogger.DebugLog.logTagged("PLAY_CONTROL_PAGE", "getCurPairBluetoothDeviceName start");
        BluetoothAdapter mc = BluetoothAdapter.getDefaultAdapter();
        try {

            Method methodGetConnectionState = BluetoothAdapter.class.getDeclaredMethod("getConnectionState", null);
            methodGetConnectionState.setAccessible(true);

            int state = (Integer) methodGetConnectionState.invoke(mc, null);
            if (state == BluetoothAdapter.STATE_CONNECTED) {
                AppLogger.DebugLog.logTagged("PLAY_CONTROL_PAGE", "getCurPairBluetoothDeviceName STATE_CONNECTED");
                Set<BluetoothDevice> devices = mc.getBondedDevices();
                // Each connected device with a non-empty name overwrites the text and btMac, so
                // with several connections the last one iterated wins. A connected device with an
                // empty name shows the reminder, clears btMac and marks the button inactive.
                for (BluetoothDevice device : devices) {

                    Method methodIsConnected = BluetoothDevice.class.getDeclaredMethod("isConnected", null);
                    methodGetConnectionState.setAccessible(true);
                    if ((Boolean) (methodIsConnected.invoke(device, null))) {
                        AppLogger.DebugLog.logTagged("PLAY_CONTROL_PAGE", "getCurPairBluetoothDeviceName connected:" + device.getName() + ", MAC:" + device.getAddress());
                        AppLogger.DebugLog.logTagged("PLAY_CONTROL_PAGE", "getCurPairBluetoothDeviceName current selected device:" + this.getCurrentDevice().ssidName + ", MAC:" + this.getCurrentDevice().devStatus.mac);
                        if (!StringUtils.isEmpty(device.getName())) {
                            txtConnect.setText(String.format(getString(R.string.marshall_playview_Connected_to___), device.getName()));
                            btMac = device.getAddress();
                            if (getSourceMode() == PlayControlSourceMode.PLAY_CONTROL_SOURCE_BLUETOOTH)
                                setBluetoothActive(true);
                        } else {
                            String txt = String.format(getString(R.string.marshall_playview_Do_not_forget_to_make_sure_the_Bluetooth_on_your____is_activated_), this.getCurrentDevice().Name);
                            txtConnect.setText(txt);
                            btMac = "";
                            setBluetoothActive(false);
                        }
                    }

                }
            } else {

                // When the adapter reports no connection, the reminder naming the speaker is shown
                // and btMac is cleared. In play type 2 this makes refreshSourceViews hide the
                // content.
                String txt = String.format(getString(R.string.marshall_playview_Do_not_forget_to_make_sure_the_Bluetooth_on_your____is_activated_), this.getCurrentDevice().Name);
                txtConnect.setText(txt);
                btMac = "";
                setBluetoothActive(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the main source logo in Wi-Fi mode and hides it for the physical inputs. The Spotify
     * logo, the Alexa-with-Deezer logo and the fallback logo from getSourceLogoRes center
     * llSource, and every other logo aligns it left. Each branch removes the opposite rule first,
     * so the two rules never apply together.
     */
    private void updateSourceIcon(DeviceInfoExt deviceExt) {
        if (vsource == null)
            return;
        if (deviceExt == null)
            return;

        if (getSourceMode() == PlayControlSourceMode.PLAY_CONTROL_SOURCE_BLUETOOTH
                || getSourceMode() == PlayControlSourceMode.PLAY_CONTROL_SOURCE_LINEIN
                || getSourceMode() == PlayControlSourceMode.PLAY_CONTROL_SOURCE_RCA) {
            vsource.setVisibility(View.INVISIBLE);
        } else {
            int selectedId = getSourceLogoRes(deviceExt);
            if (selectedId == R.drawable.sourcemanage_sourcehome_023_selected_blue ||
                    selectedId == R.drawable.sourcemanage_sourcehome_023_selected ||
                    selectedId == R.drawable.spotify_logo) {
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) llSource.getLayoutParams();
                lp.removeRule(RelativeLayout.ALIGN_PARENT_LEFT);
                lp.addRule(RelativeLayout.CENTER_IN_PARENT);
            } else {
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) llSource.getLayoutParams();
                lp.removeRule(RelativeLayout.CENTER_IN_PARENT);
                lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            }
            setSourceBackground(selectedId);
        }
    }

    private void updateExtra(DeviceInfoExt deviceExt) {
        if (deviceExt == null)
            return;

        onExtraUpdate(deviceExt);
    }


    private void onExtraUpdate(DeviceInfoExt deviceExt) {

    }

    private void initAdditional() {

    }

    private void initPlaceholder() {

    }

    public void releaseViews() {

    }


    /**
     * Picks the input picture for imgSource from sourceMode; bindViews calls it once. In Bluetooth
     * mode the device's ModuleColor (0, 1 or any other value) chooses one of three named
     * drawables, and Wi-Fi gets a transparent image.
     */
    private void updateSourceIconByMode() {

        switch (sourceMode) {
            case PLAY_CONTROL_SOURCE_BLUETOOTH:
                int color = deviceItem.devStatus.ModuleColor;
                switch (color) {
                    case 0:
                        imgSource.setImageDrawable(StringDrawableResolver.getDrawable(WAApplication.instance, 0, "player_005"));
                        break;
                    case 1:
                        imgSource.setImageDrawable(StringDrawableResolver.getDrawable(WAApplication.instance, 0, "player_006"));
                        break;
                    default:
                        imgSource.setImageDrawable(StringDrawableResolver.getDrawable(WAApplication.instance, 0, "player_001"));
                        break;
                }
                break;
            case PLAY_CONTROL_SOURCE_LINEIN:
                imgSource.setImageDrawable(StringDrawableResolver.getDrawable(WAApplication.instance, 0, "player_002"));
                break;
            case PLAY_CONTROL_SOURCE_RCA:
                imgSource.setImageDrawable(StringDrawableResolver.getDrawable(WAApplication.instance, 0, "player_003"));
                break;
            case PLAY_CONTROL_SOURCE_WIFI:
                imgSource.setImageResource(R.drawable.transparent);
                break;
        }

    }

    /**
     * For Spotify podcasts the two side buttons get fast-back and fast-forward icons, matching
     * seekBackward and seekForward in clickListener. Other Spotify content shows shuffle and
     * repeat. Non-Spotify sources hide both buttons but still normalise the stored mode through
     * updateModeIcon.
     */
    private void updateControlIcons(DeviceInfoExt deviceExt) {
        if (deviceExt == null)
            return;

        if (isSpotifyPodcast()) {
            setImageFromRes(R.drawable.select_icon_playtrl_fastback, vSongMode);
            setImageFromRes(R.drawable.select_icon_playtrl_fastforward, vSongMore);
        } else if (isSpotifySource()) {
            updateSpotifyModeIcons(deviceExt);
        } else {
            vSongMode.setVisibility(View.GONE);
            vSongMore.setVisibility(View.GONE);
            updateModeIcon(deviceExt);
        }
    }

    /**
     * Chooses the small badge from the medium and, for ALEXA, from the track source. The first
     * match wins in the order written, and anything else returns the transparent drawable.
     * ALEXA_PANDORA and ALEXA_AUDIBLE are compared ignoring case, ALEXA exactly. A source
     * containing two listed names gets the badge of whichever is tested first.
     */
    private int getSourceIconRes(DeviceInfoExt deviceExt) {
        int resid = R.drawable.transparent;

        String curMedium = deviceExt.getDlnaPlayMedium();
        // Side effect read by refreshSourceViews: this call's medium becomes the previous medium
        // for the next refresh.
        pre_curMedium = curMedium;
        if (curMedium.toUpperCase().equals("ALEXA_PANDORA")) {
            resid = R.drawable.sourcemanage_sourcehome_pandora_026;
        } else if (curMedium.toUpperCase().equals("ALEXA_AUDIBLE")) {
            resid = R.drawable.sourcemanage_sourcehome_audible;
        } else if (curMedium.equals("ALEXA")) {
            String src = deviceExt.getDlnaTrackSource();
            if (src.contains("iHeartRadio")) {
                resid = R.drawable.sourcemanage_sourcehome_iheartradio;
            } else if (src.toUpperCase().contains("SIRIUSXM")) {
                resid = R.drawable.sourcemanage_sourcehome_038_selected;
            } else if (src.toUpperCase().contains("TuneIn".toUpperCase())) {
                resid = R.drawable.sourcemanage_sourcehome_006_selected;
            } else if (src.toUpperCase().contains("Amazon Music".toUpperCase())) {
                resid = R.drawable.sourcemanage_sourcehome_031_selected;
            } else if (src.toUpperCase().contains("Kindle Books".toUpperCase())) {
                resid = R.drawable.sourcemanage_sourcehome_032;
            } else if (src.toUpperCase().contains("SAAVN".toUpperCase())) {
                resid = R.drawable.sourcemanage_sourcehome_033;
            } else if (src.toUpperCase().contains("Deezer".toUpperCase())) {
                resid = R.drawable.deezer_logo;
            }
        }
        return resid;
    }

    /**
     * Sets the play icon from the play status and, when AppConfig.rotateCover is on, drives the
     * rotation with the codes documented on controlRotation. STOPPED cancels, PLAYING starts,
     * PAUSED_PLAYBACK pauses and any other non-empty status resets. A null or empty status shows
     * the paused icon and leaves the previous and next icons untouched.
     */
    private void updatePlayStatus(DeviceInfoExt deviceExt) {
        if (deviceExt == null || vSongPlay == null) {
            setPlayIcon(R.drawable.select_icon_playtrl_cvtpaused);
            return;
        }

        String temp = deviceExt.getDlnaPlayStatus();
        if (temp != null && temp.length() > 0) {
            if (temp.equals("STOPPED")) {
                setPlayIcon(R.drawable.select_icon_playtrl_cvtpaused);
                if (AppConfig.rotateCover)
                    controlRotation(3);
            } else if (temp.equals("PLAYING")) {
                setPlayIcon(R.drawable.select_icon_playtrl_cvtplay);
                if (AppConfig.rotateCover)
                    controlRotation(1);
            } else if (temp.equals("PAUSED_PLAYBACK")) {
                setPlayIcon(R.drawable.select_icon_playtrl_cvtpaused);
                if (AppConfig.rotateCover)
                    controlRotation(2);
            } else {
                setPlayIcon(R.drawable.select_icon_playtrl_cvtpaused);
                if (AppConfig.rotateCover)
                    controlRotation(4);
            }

            setPrevIcon(R.drawable.select_icon_playtrl_cvtprev);
            setNextIcon(R.drawable.select_icon_playtrl_cvtnext);
        } else {
            setPlayIcon(R.drawable.select_icon_playtrl_cvtpaused);
        }
    }

    /**
     * Returns the main source logo, or 0 for a null track source, which the logo setters treat as
     * no change. Otherwise it returns the first match among Spotify play, Alexa with a Deezer
     * source, THIRD-DLNA, a local track source, AIRPLAY and a default logo. srcAlexa holds the
     * same value as src.
     */
    private int getSourceLogoRes(DeviceInfoExt deviceExt) {
        String src = deviceExt.getDlnaTrackSource();
        String srcAlexa = deviceExt.getDlnaTrackSource();
        String medium = deviceExt.getDlnaPlayMedium();
        if (src == null) {
            return 0;
        }

        if (deviceExt.isSpotifyPlay()) {
            return R.drawable.spotify_logo;
        } else if (deviceExt.isAlexa() &&
                srcAlexa != null &&
                srcAlexa.toUpperCase().contains("Deezer".toUpperCase())) {
            return R.drawable.sourcemanage_sourcehome_023_selected_blue;
        } else if (medium.equals("THIRD-DLNA")) {
            return R.drawable.icon_source_type_dlna;
        } else if (org.teleal.cling.support.playqueue.callback.model.SourceTypeChecks.isLocalSource(src)) {
            return R.drawable.sourcemanage_sourcehome_012_selected;
        } else if (medium.equals("AIRPLAY")) {
            return R.drawable.ic_source_airplay;
        } else {
            return R.drawable.sourcemanage_sourcehome_023_selected;
        }
    }

    /**
     * Tests one bit of a Spotify skiplimit. Only bits 0 to 2 can be true, and higher bits always
     * return false. For example skiplimit 4 (binary 100) has bit 2 set, which clickListener treats
     * as a blocked next.
     */
    private boolean hasSpotifyBit(int controls, int bit) {
        if (bit >= 3)
            return false;
        int bit_mask = 1 << bit;
        return (controls & bit_mask) == bit_mask;
    }

    /**
     * Same test for the Alexa controls value, allowing bits 0 to 5: the mask is 1 << bit, and the
     * bit counts as set only when the mask survives the AND. For example controls 20 (binary
     * 10100) gives true for bits 2 and 4 and false for bit 0.
     */
    private boolean hasControlBit(int controls, int bit) {
        if (bit >= 6)
            return false;
        int bit_mask = 1 << bit;
        return (controls & bit_mask) == bit_mask;
    }

    /**
     * Launches an installed app by package: 1 selects the Spotify package and 0 the other listed
     * one. When the system returns no launch intent, it opens the store page for that package
     * instead. btnAlexa is the only caller here, and it passes 0.
     */
    private void openMusicApp(int app) {
        final String appPackageName;

        switch (app) {
            case 1:
                appPackageName = "com.spotify.music";
                break;
            case 0:
                appPackageName = "com.amazon.dee.app";
                break;
            default:
                appPackageName = "";
                break;
        }

        PackageManager manager = WAApplication.instance.getApplicationContext().getPackageManager();
        Intent i = manager.getLaunchIntentForPackage(appPackageName);
        if (i == null) {
            i = new Intent();
            i.setAction(Intent.ACTION_VIEW);
            i.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName));
            startActivity(i);
        } else {
            startActivity(i);
        }
    }

    private void updateRadioEnabled(String src) {
        // RADIO-NETWORK button states are chosen by substring of the track source, and the first
        // match wins. isRadioSource enables all four buttons. A source matching none of the tests
        // leaves the buttons as they were. RadioNet is the one value compared as a whole string,
        // ignoring case.
        if (src.contains("Douban")) {
            vSongPrev.setEnabled(false);
            vSongMode.setEnabled(false);

            vSongNext.setEnabled(true);
            vSongPlay.setEnabled(true);
        } else if (src.contains("Pandora")) {
            vSongPrev.setEnabled(false);
            vSongNext.setEnabled(true);
            vSongMode.setEnabled(false);
            vSongPlay.setEnabled(true);
        } else if (src.contains("TuneIn")) {
            vSongMode.setEnabled(false);
            vSongPrev.setEnabled(false);
            vSongNext.setEnabled(false);
            vSongPlay.setEnabled(true);
        } else if (src.contains("vTuner")) {
            vSongMode.setEnabled(false);
            vSongPrev.setEnabled(false);
            vSongNext.setEnabled(false);
            vSongPlay.setEnabled(true);
        } else if (src.contains("iHeartRadio")) {
            vSongMode.setEnabled(false);
            vSongPrev.setEnabled(false);
            vSongPlay.setEnabled(true);
            vSongNext.setEnabled(true);
        } else if (src.equalsIgnoreCase("RadioNet")) {
            vSongMode.setEnabled(false);
            vSongPrev.setEnabled(false);
            vSongPlay.setEnabled(true);
            vSongNext.setEnabled(false);
        } else if (src.contains("Qingtingfm")) {
            vSongMode.setEnabled(false);
            vSongPlay.setEnabled(true);
            vSongPrev.setEnabled(false);
            vSongNext.setEnabled(false);
        } else if (org.teleal.cling.support.playqueue.callback.model.SourceTypeChecks.isRadioSource(src)) {
            vSongMode.setEnabled(true);
            vSongPrev.setEnabled(true);
            vSongNext.setEnabled(true);
            vSongPlay.setEnabled(true);

        }
    }

    private void updateNetworkEnabled(String src) {
        // For SONGLIST-NETWORK every listed source enables all four buttons except TuneIn,
        // detected by isTuneInSource, which keeps only play. The final else also enables all four,
        // so an unlisted source behaves like the listed ones.
        if (org.teleal.cling.support.playqueue.callback.model.SourceTypeChecks.isTuneInSource(src)) {
            vSongMode.setEnabled(false);
            vSongPrev.setEnabled(false);
            vSongNext.setEnabled(false);
            vSongPlay.setEnabled(true);
        } else if (org.teleal.cling.support.playqueue.callback.model.SourceTypeChecks.isTidalSource(src)) {
            vSongMode.setEnabled(true);
            vSongPrev.setEnabled(true);
            vSongNext.setEnabled(true);
            vSongPlay.setEnabled(true);
        } else if (org.teleal.cling.support.playqueue.callback.model.SourceTypeChecks.isDeezerSource(src)) {
            vSongMode.setEnabled(true);
            vSongPrev.setEnabled(true);
            vSongNext.setEnabled(true);
            vSongPlay.setEnabled(true);
        } else if (src.contains("Ximalaya")) {
            vSongMode.setEnabled(true);
            vSongPrev.setEnabled(true);
            vSongNext.setEnabled(true);
            vSongPlay.setEnabled(true);
        } else if (src.contains("Qingtingfm")) {
            vSongPrev.setEnabled(true);
            vSongNext.setEnabled(true);
            vSongPlay.setEnabled(true);
            vSongMode.setEnabled(true);

        } else if (src.contains("Tidal")) {
            vSongMode.setEnabled(true);
            vSongPrev.setEnabled(true);
            vSongNext.setEnabled(true);
            vSongPlay.setEnabled(true);
        } else if (src.contains("_RemoteLocal")) {
            vSongMode.setEnabled(true);
            vSongPrev.setEnabled(true);
            vSongNext.setEnabled(true);
            vSongPlay.setEnabled(true);
        } else if (src.contains("Rhapsody") || src.contains("AldiLife")) {
            vSongMode.setEnabled(true);
            vSongPrev.setEnabled(true);
            vSongPlay.setEnabled(true);
            vSongNext.setEnabled(true);

        } else if (src.contains("Qobuz")) {
            vSongMode.setEnabled(true);
            vSongPrev.setEnabled(true);
            vSongPlay.setEnabled(true);
            vSongNext.setEnabled(true);
        } else if (src.contains("Deezer")) {
            vSongMode.setEnabled(true);
            vSongPrev.setEnabled(true);
            vSongPlay.setEnabled(true);
            vSongNext.setEnabled(true);
        } else {
            vSongMode.setEnabled(true);
            vSongPrev.setEnabled(true);
            vSongNext.setEnabled(true);
            vSongPlay.setEnabled(true);

        }
    }

    private void updateStationEnabled(String src) {
        // For STATION-NETWORK most named services disable previous and mode, while Qobuz enables
        // all four. As in updateRadioEnabled, a source matching none of the tests leaves the
        // buttons unchanged.
        if (src.contains("Douban")) {
            vSongPrev.setEnabled(false);
            vSongPlay.setEnabled(true);
            vSongMode.setEnabled(false);
            vSongNext.setEnabled(true);
        } else if (src.contains("Pandora")) {
            vSongPrev.setEnabled(false);
            vSongPlay.setEnabled(true);
            vSongNext.setEnabled(true);
            vSongMode.setEnabled(false);
        } else if (src.contains("iHeartRadio")) {
            vSongMode.setEnabled(false);
            vSongPrev.setEnabled(false);
            vSongNext.setEnabled(true);
            vSongPlay.setEnabled(true);
        } else if (src.contains("TuneIn")) {
            vSongMode.setEnabled(false);
            vSongPrev.setEnabled(false);
            vSongNext.setEnabled(false);
            vSongPlay.setEnabled(true);
        } else if (src.contains("Qingtingfm")) {
            vSongMode.setEnabled(false);
            vSongPlay.setEnabled(true);
            vSongPrev.setEnabled(false);
            vSongNext.setEnabled(false);
        } else if (src.contains("Rhapsody") || src.contains("AldiLife")) {
            vSongMode.setEnabled(false);
            vSongPrev.setEnabled(false);
            vSongPlay.setEnabled(true);
            vSongNext.setEnabled(true);
        } else if (src.contains("Qobuz")) {
            vSongMode.setEnabled(true);
            vSongPrev.setEnabled(true);
            vSongPlay.setEnabled(true);
            vSongNext.setEnabled(true);
        } else if (src.contains("Deezer")) {
            vSongMode.setEnabled(false);
            vSongPrev.setEnabled(false);
            vSongPlay.setEnabled(true);
            vSongNext.setEnabled(true);
            vSongMode.setEnabled(false);
        }
    }

    /**
     * Stores the bitmap in the base fragment's cache at once, then posts the view change. A null
     * bitmap, from a failed decode or an error path, shows the placeholder for the current source;
     * otherwise the bitmap is shown. A null target or a detached fragment stops the call before
     * the cache is touched.
     */
    private void setCoverBitmap(final Bitmap bmp, final ImageView target) {
        if (target == null) {
            return;
        }
        if (getActivity() == null) {
            return;
        }
        setCachedBitmap(bmp);

        handler.post(new Runnable() {
            @Override
            public void run() {
                int resId = getDefaultCoverRes();
                if (bmp == null) {
                    ImageUtil.showDefaultImage(target, getActivity(), resId);
                } else {
                    target.setImageBitmap(bmp);
                }
            }
        });
    }

    /**
     * Sets vshadow to the bitmap, or to the background drawable when it is null, and passes the
     * same bitmap to setAlbumArt. Here it is called only from the Glide error path below, with
     * null.
     */
    private void setShadowBitmap(final Bitmap bmp) {
        if (getActivity() == null) {
            return;
        }
        if (handler == null || vshadow == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                int resId = getBackgroundRes();
                if (bmp == null) {
                    ImageUtil.showDefaultImage(vshadow, getActivity(), resId);
                } else {
                    vshadow.setImageBitmap(bmp);
                }
            }
        });

        setAlbumArt(bmp);
    }

    /**
     * Fetches the cover for AIRPLAY media through HttpClient2, built with the app's active device
     * IP and security settings, and hands the decoded bitmap to setCoverBitmap. An empty URL or a
     * failed request shows the placeholder on the target. It reads
     * WAApplication.instance.activeDevice, not deviceItem.
     */
    private void loadCoverFromUrl(final String url, final ImageView target) {
        if (TextUtils.isEmpty(url)) {
            ImageUtil.showDefaultImage(target, getActivity(), getDefaultCoverRes());
            return;
        }

        DeviceItem device = WAApplication.instance.activeDevice;
        HttpClient2 client = HttpClient2.getClient(
                new ConnectionInfo.HttpRequestBuilder()
                        .setIp(device.IP)
                        .setSecurity(device.devStatus.security)
                        .build()
        );

        client.sendRequest(url, new HttpClient2.ResponseCallback() {
            @Override
            public void onSuccess(OkHttpResponseItem item) {
                byte[] bytes = item.bytes;
                // decodeByteArray returns null for bytes it cannot decode, and setCoverBitmap
                // turns that null into the placeholder.
                Bitmap bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);

                setCoverBitmap(bmp, target);
            }

            @Override
            public void onFailure(Exception e) {
                ImageUtil.showDefaultImage(target, getActivity(), getDefaultCoverRes());
            }
        });
    }


    /**
     * Loads the track cover onto the view chosen by coverState and skips work that would only
     * repeat the current picture. defaultAlbumImage, from the base fragment, holds the last URI
     * that loaded, so a refresh with the same URI returns at once; showDefaultCover clears it to
     * force a reload.
     */
    private void loadSongCover(DeviceInfoExt deviceExt) {
        final String imgSrc = deviceExt.albumInfo.albumArtURI;
        if (!StringUtils.isEmpty(imgSrc) && imgSrc.equals(defaultAlbumImage))
            return;

        // The literal un_known and unkown_image URIs from the same device are ignored, so the
        // current cover stays, except on ALEXA_AUDIBLE, which goes on to load them.
        if ((imgSrc.equals("un_known") || imgSrc.equals("unkown_image")) && isSameDevice(deviceExt) && !deviceExt.getDlnaPlayMedium().trim().toUpperCase().equals("ALEXA_AUDIBLE"))
            return;

        // A real load is starting, so the next showDefaultCover must act again.
        isDefaultCover = false;
        ImageView target = null;
        switch (coverState) {
            case 0:
                target = vcircleImg;
                break;
            case 1:
            case 2:
                target = vihrImage;
                break;
        }

        final ImageView finalTarget = target;
        // Glide options: the memory cache is used, the image is decoded as a bitmap with a source
        // disk cache, the current placeholder is set for both loading and error, and crop type 1
        // is as GlideMgtUtil defines it.
        ImageLoadConfig config = ImageLoadConfig.parseBuilder(GlideMgtUtil.defConfig)
                .setSkipMemoryCache(false)
                .setAsBitmap(true)
                .setDiskCacheStrategy(ImageLoadConfig.DiskCache.SOURCE)
                .setPlaceHolderResId(getDefaultCoverRes())
                .setErrorResId(getDefaultCoverRes())
                .setCropType(1)
                .build();
        if (deviceExt.getDlnaPlayMedium().equals("AIRPLAY")) {
            loadCoverFromUrl(imgSrc, target);
        } else {
            GlideMgtUtil.loadBitmap(getActivity().getApplicationContext(), imgSrc, config, new BitmapLoadingListener() {
                @Override
                public void onError() {
                    // The cover is reset only when the failing URI is the one that last loaded;
                    // for any other URI nothing more is done here.
                    if (imgSrc.equals(defaultAlbumImage)) {
                        setCoverBitmap(null, finalTarget);
                        setShadowBitmap(null);
                    }
                }

                @Override
                public void onSuccess(Bitmap resource) {

                    final Bitmap bmp = resource;
                    // The URI is recorded before the view update, so the next refresh with the
                    // same URI returns early in loadSongCover.
                    defaultAlbumImage = imgSrc;

                    setCoverBitmap(bmp, finalTarget);
                }
            });
        }
    }

    /**
     * Sends a rewind to the active session and at once moves the shown time back 15 of the bar's
     * units, storing it locally. If the result would go below 0, for example progress 10 giving
     * -5, the label and the stored tick stay unchanged.
     */
    private void seekBackward() {
        WAApplication.instance.getActiveSession().rewind();
        long tick = vSeekTime.getProgress();
        tick -= 15;
        if (tick >= 0) {
            vSongTimetick.setText(DlnaPlayerStatus.getTimeTick(tick));
            DeviceInfoExt deviceExt = getDeviceInfoExt();
            if (deviceExt != null) {
                deviceExt.setDlnaTickTimeByLocal(tick);
            }
        }
    }

    /**
     * Sends fast forward and moves the shown time ahead by 15 when the result stays below the
     * bar's max. Progress 100 with max 300 shows 115, while progress 290 gives 305 and changes
     * nothing.
     */
    private void seekForward() {
        WAApplication.instance.getActiveSession().fastForward();
        long tick = vSeekTime.getProgress();
        long total = vSeekTime.getMax();
        tick += 15;
        if ((tick < total) || tick == 0) {
            vSongTimetick.setText(DlnaPlayerStatus.getTimeTick(tick));

            DeviceInfoExt deviceExt = getDeviceInfoExt();
            if (deviceExt != null) {
                deviceExt.setDlnaTickTimeByLocal(tick);
            }
        }
    }

    /**
     * Applies a volume chosen on the bar. For a group master (pendSlave "master"), each speaker
     * that getDevicesByRouter returns for the master's uuid gets the value written locally at once
     * and sent through DeviceGroupActions in a posted task; then the master's own value is written
     * and sent through the session. A standalone speaker is updated only while the app is not
     * offline. A missing session still leaves the local value written.
     */
    private void applyVolume(int volume) {
        final DeviceItem curDev = getCurrentDevice();
        if (curDev == null) {
            return;
        }

        DeviceInfoExt ext = curDev.devInfoExt;
        int vol = ext.getDlnaCurrentVolume();
        DlnaDeviceSession session = WAApplication.instance.getActiveSession();
        if (curDev.pendSlave.equals("master")) {
            SlaveDeviceRegistry registry = SlaveDeviceRegistry.getInstance();
            for (final DeviceItem sub : registry.getDevicesByRouter(curDev.uuid)) {
                DeviceInfoExt subExt = sub.devInfoExt;
                vol = subExt.getDlnaCurrentVolume();
                subExt.setDlnaCurrentVolumeByLocal(volume);
                final int vVolume = volume;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        DeviceGroupActions.setSlaveVolume(curDev, sub, vVolume);
                    }
                });
            }
            ext.setDlnaCurrentVolumeByLocal(volume);
            if (session != null) {
                session.setVolume(volume);
            }
        } else {
            if (!WAApplication.instance.isNetworkOffline) {
                ext.setDlnaCurrentVolumeByLocal(volume);
                if (session != null) {
                    session.setVolume(volume);
                }
            }
        }
    }

    /**
     * Posted to handler so the label change runs on handler's thread. Active shows ACTIVATED with
     * a leading icon; inactive shows ACTIVATE with no icon.
     */
    private void setBluetoothActive(final boolean activate) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                AppLogger.DebugLog.logTagged("PLAY_CONTROL_PAGE", "speaker is" + (activate ? "" : " not") + " active BT");
                if (activate) {
                    txtBtnActive.setText(getString(R.string.marshall_playview_ACTIVATED));
                    txtBtnActive.setCompoundDrawablesWithIntrinsicBounds(StringDrawableResolver.getDrawable(WAApplication.instance, 0, "deviceaddflow_alexa_012"), null, null, null);
                } else {
                    txtBtnActive.setText(getString(R.string.marshall_playview_ACTIVATE));
                    txtBtnActive.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                }
            }
        });
    }


    // public method

    public void setSourceType(int sourceType) {
        this.sourceType = sourceType;
    }

    public void setSourceMode(PlayControlSourceMode sourceMode) {
        this.sourceMode = sourceMode;
    }

    /**
     * Wires every control of the inflated view. onCreateView calls it after bindViews, so every
     * field it touches must already be found. One clickListener serves the transport buttons, the
     * content area, the title and the cover, and it tells them apart by view identity.
     */
    public void bindListeners() {
        vSongMore.setOnClickListener(clickListener);
        vSongMode.setOnClickListener(clickListener);
        vSongNext.setOnClickListener(clickListener);
        vSongPlay.setOnClickListener(clickListener);
        vSongPrev.setOnClickListener(clickListener);
        vcontent.setOnClickListener(clickListener);
        vtitle.setOnClickListener(clickListener);
        vihrImage.setOnClickListener(clickListener);

        vSeekTime.setOnSeekBarChangeListener(seekListener);

        // DelayVolumeController sits between the volume bar and volumeDelayCallback, which ends in
        // applyVolume.
        volumeSeekBar.setOnSeekBarChangeListener(new DelayVolumeController(volumeDelayCallback));

        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // 禁止点击控制页后穿透，禁止点击控制页左右刷新
                return true;
            }
        });

        // The volume box asks its parent not to intercept touches, yet returns false, so the seek
        // bar inside still receives them.
        volumeLayout.setOnTouchListener(parentTouchListener);
        // 禁止点击控制页后穿透，禁止点击控制页左右刷新
        vsongTimeBox.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.getParent().requestDisallowInterceptTouchEvent(true);
                return true;

            }
        });
        final View view = rootView;
        // Records the time box height on the first layout, then removes itself.
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            int v_vsongTimeBox = -1;

            @Override
            public void onGlobalLayout() {
                if (v_vsongTimeBox == -1) {
                    v_vsongTimeBox = vsongTimeBox.getHeight();
                }
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);

            }
        });

        btnActive.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // In play type 2 on a Bluetooth page the tap is ignored. Otherwise the loading
                // dialog shows, btMac is cleared so that play type 2 keeps the content hidden
                // until updateBluetoothName sets it again, and changeSource runs. Both callbacks
                // close the dialog, and only a Bluetooth failure shows a toast.
                if (getSourceType() == 2 && getSourceMode() == PlayControlSourceMode.PLAY_CONTROL_SOURCE_BLUETOOTH) {
                    return;
                } else {
                    WAApplication.instance.toggleLoadingDialog(getActivity(), true, null);

                    btMac = "";
                    changeSource(new EmptyCallback() {
                        @Override
                        public void onSuccess(Object object) {
                            WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                        }

                        @Override
                        public void onFailure(Exception exception) {
                            WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);

                            if (sourceMode == PlayControlSourceMode.PLAY_CONTROL_SOURCE_BLUETOOTH) {
                                WAApplication.instance.showToast(getActivity(), true, "Failed");
                            }

                            AppLogger.DebugLog.logWarning("PLAY_CONTROL_PAGE", "NewPlayControlFragmentChanging the source of music is failed in PlayControl");
                        }
                    });
                }
            }
        });

        btnShowBluetooth.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Opens the system Bluetooth settings screen. bindViews ends by hiding this button
                // in every mode.
                Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
                startActivity(intent);
            }
        });
        btnAlexa.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                openMusicApp(0);
            }
        });
        btnSpotify.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                openSpotifyInstructions();
            }
        });
    }

    // Cycles the shuffle state while keeping the repeat state.
    synchronized void switchShuffleMode() {
        DeviceInfoExt deviceExt = getDeviceInfoExt();
        if (deviceExt == null) {
            return;
        }
        // mLoopModeDelayedTimer is restarted before and after the mode change, as it is in
        // switchRepeatMode.
        deviceExt.mLoopModeDelayedTimer.updateStartTime();
        int mode = deviceExt.getDlnaPlayMode();
        // Shuffle swaps the pairs 0 and 2, 1 and 5, and 3 and 4; for example mode 1 becomes 5 and
        // a second tap returns it to 1. A mode outside 0 to 5 is sent unchanged.
        switch (mode) {
            case 0:
                mode = 2;
                break;
            case 1:
                mode = 5;
                break;
            case 2:
                mode = 0;
                break;
            case 3:
                mode = 4;
                break;
            case 4:
                mode = 3;
                break;
            case 5:
                mode = 1;
                break;
        }
        AppLogger.DebugLog.logTagged("PLAY_CONTROL_PAGE", "playMode: " + mode);
        deviceExt.mLoopModeDelayedTimer.updateStartTime();
        // The new mode goes to the device and into local state before the icons are redrawn, so
        // the buttons change without waiting for the device's reply.
        WAApplication.instance.getActiveSession().setPlayMode(mode);
        deviceExt.setDlnaPlayModeByLocal(mode);
        updateSpotifyModeIcons(deviceExt);
    }

    // Cycles the repeat state while keeping the shuffle state.
    synchronized void switchRepeatMode() {
        DeviceInfoExt deviceExt = getDeviceInfoExt();
        if (deviceExt == null) {
            return;
        }
        deviceExt.mLoopModeDelayedTimer.updateStartTime();
        int mode = deviceExt.getDlnaPlayMode();
        // Repeat cycles 0 → 1 → 4 → 0 and 2 → 5 → 3 → 2. Shuffle maps 0, 1, 4 to 2, 5, 3 in the
        // same order, so each cycle is one shuffle state and the position in a cycle is the repeat
        // state. For example, from 2 three taps pass through 5 and 3 and return to 2.
        switch (mode) {
            case 0:
                mode = 1;
                break;
            case 1:
                mode = 4;
                break;
            case 2:
                mode = 5;
                break;
            case 3:
                mode = 2;
                break;
            case 4:
                mode = 0;
                break;
            case 5:
                mode = 3;
                break;
        }
        AppLogger.DebugLog.logTagged("PLAY_CONTROL_PAGE", "spotify playMode: " + mode);
        deviceExt.mLoopModeDelayedTimer.updateStartTime();
        WAApplication.instance.getActiveSession().setPlayMode(mode);
        deviceExt.setDlnaPlayModeByLocal(mode);
        updateSpotifyModeIcons(deviceExt);
    }

    /**
     * True except while the user drags the seek thumb; updateSeekBar moves the thumb only while it
     * is set.
     */
    private boolean updateProgress = true;

    /**
     * Drives seeking from the time bar. Touching it pauses thumb updates and marks the session
     * pending; releasing sends the seek and writes the new tick locally before the device reports
     * it.
     */
    SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStopTrackingTouch(SeekBar arg0) {
            long tick = vSeekTime.getProgress();
            try {
                DlnaDeviceSession session = WAApplication.instance.findActiveSession();

                if (session != null) {
                    // Releasing at the very end, for example progress 300 of max 300, calls
                    // resetTickTime instead of seeking, the same call the next button uses.
                    // Progress 0 of max 0 seeks to 0.
                    if (tick == vSeekTime.getMax() && tick != 0) {
                        session.resetTickTime();
                    } else {
                        session.seekTo((int) tick);
                    }
                    session.incrementPending();
                    session.markPending();
                }
            } catch (Exception e) {

            } finally {
                // Runs even when finding the session or seeking throws, because the catch is
                // empty. The label, the local tick and updateProgress are always restored, and the
                // progress timers are restarted with refresh off.
                vSongTimetick.setText(DlnaPlayerStatus.getTimeTick(tick));
                DeviceInfoExt deviceExt = getDeviceInfoExt();
                setProgressUpdate(true);
                if (deviceExt != null) {
                    deviceExt.setDlnaTickTimeByLocal(tick);
                    deviceExt.mProgressAutoDelayedTimer.updateStartTime();
                    deviceExt.mProgressAutoDelayedTimer.setRefreshTime(false);
                    deviceExt.mProgressDelayedTimer.setRefreshTime(false);
                }
            }
        }

        // Thumb updates stop before anything else, so a tick arriving mid-drag cannot move the
        // thumb. The timers are set to refresh only when a session exists.
        @Override
        public void onStartTrackingTouch(SeekBar arg0) {
            setProgressUpdate(false);
            DlnaDeviceSession session = WAApplication.instance.findActiveSession();
            if (session != null) {
                session.incrementPending();
                session.markPending();

                DeviceInfoExt deviceExt = getDeviceInfoExt();
                if (deviceExt != null) {
                    deviceExt.mProgressDelayedTimer.setRefreshTime(true);
                    deviceExt.mProgressAutoDelayedTimer.setRefreshTime(true);
                }
            }
        }

        @Override
        public void onProgressChanged(SeekBar arg0, int arg1, boolean arg2) {

        }
    };

    /**
     * Callbacks from DelayVolumeController. While the user drags, the device's volume timer is
     * marked as refreshing and restarted. On release that mark is turned off and
     * Action_Update_DragUI_All is broadcast. The applied value goes to applyVolume.
     */
    DelayVolumeListener volumeDelayCallback = new DelayVolumeListener() {
        @Override
        public void onTrackingStarted() {

        }

        @Override
        public void onTrackingStopped() {
            DeviceItem item = getCurrentDevice();
            if (item != null) {
                item.devInfoExt.mVolumeDelayedTimer.setRefreshTime(false);
                item.devInfoExt.mVolumeDelayedTimer.updateStartTime();
            }

            WAApplication.instance.sendBroadcast(new Intent("Action_Update_DragUI_All"));
        }

        @Override
        public void onValueChanged() {
            DeviceItem item = getCurrentDevice();
            if (item != null) {
                item.devInfoExt.mVolumeDelayedTimer.setRefreshTime(true);
                item.devInfoExt.mVolumeDelayedTimer.updateStartTime();
            }
        }

        @Override
        public void onVolumeApplied(int volume) {
            applyVolume(volume);
        }
    };


    View.OnTouchListener parentTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            v.getParent().requestDisallowInterceptTouchEvent(true);
            return false;
        }
    };

    long clickTimestamp = 0L;

    /**
     * Handles taps on the buttons, title and cover for the current device, and ignores them when
     * there is no current device. A view that matches no branch does nothing.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            DeviceItem item = getCurrentDevice();
            if (item == null || v == null) {
                return;
            }
            DeviceInfoExt deviceExt = item.devInfoExt;
            // Mode and more act as seek-back and seek-forward for Spotify podcasts and as shuffle
            // and repeat for other Spotify content. For anything else they do nothing, which
            // matches the icons set by updateControlIcons.
            if (v == vSongMode) {
                if (isSpotifyPodcast()) {
                    seekBackward();
                } else if (isSpotifySource()) {
                    switchShuffleMode();
                }
            } else if (v == vSongMore) {
                if (isSpotifyPodcast()) {
                    seekForward();
                } else if (isSpotifySource()) {
                    switchRepeatMode();
                }
            } else if (v == vSongPrev) {
                // While mPreviousDelayedTimer.isValidate() is false the tap is dropped, and each
                // accepted tap restarts the timer.
                if (!item.devInfoExt.mPreviousDelayedTimer.isValidate()) {
                    return;
                }
                item.devInfoExt.mPreviousDelayedTimer.updateStartTime();
                WAApplication.instance.getActiveSession().previous();
            } else if (v == vSongNext) {
                AlbumInfo albumInfo = deviceExt.albumInfo;
                if (albumInfo instanceof SpotifyAlbumInfo) {
                    SpotifyAlbumInfo spotifyInfo = (SpotifyAlbumInfo) albumInfo;
                    // A Spotify skiplimit with bit 2 set blocks the skip entirely.
                    if (hasSpotifyBit(spotifyInfo.skiplimit, 2)) {
                        return;
                    }
                }
                // The time shows 0 at once, as for a seek: updateSeekBar keeps the shown time when
                // the new track's event comes, which may be before the next local tick.
                if (!deviceExt.isAlexaOrPandora()) {
                    deviceExt.setDlnaTickTimeByLocal(0);
                    updateSeekBar(deviceExt);
                }
                // Next is sent as resetTickTime on the active session, the same call the seek bar
                // makes when released at the end.
                WAApplication.instance.getActiveSession().resetTickTime();
            } else if (v == vSongPlay) {
                // The play timer restarts, then the status is flipped locally and the icon redrawn
                // before the device replies. STOPPED and PAUSED_PLAYBACK send play and become
                // PLAYING, and PLAYING sends pause. Any other status, such as NO_MEDIA_PRESENT,
                // sends nothing and is written back unchanged.
                item.devInfoExt.mPausePlayDelayedTimer.updateStartTime();
                String status = deviceExt.getDlnaPlayStatus();
                if (status.equals("STOPPED")) {
                    WAApplication.instance.getActiveSession().play();
                    status = "PLAYING";
                } else if (status.equals("PLAYING")) {
                    WAApplication.instance.getActiveSession().pause();
                    status = "PAUSED_PLAYBACK";
                } else if (status.equals("PAUSED_PLAYBACK")) {
                    WAApplication.instance.getActiveSession().play();
                    status = "PLAYING";
                }
                deviceExt.setDlnaPlayStatusByLocal(status);
                updatePlayStatus(deviceExt);
            } else if (v == vcollapse) {
                ContentPageState.setPlayViewVisible(getActivity(), false);
            } else if (v == vtitle) {
                ((MusicContentPagersActivity) getActivity()).openDeviceMenu(true);
            } else if (v == vihrImage && isSpotifySource()) {
                // For Spotify the cover opens the Spotify app, or its store page when the system
                // has no launch intent for the package.
                Intent launchIntent = WAApplication.instance.getApplicationContext()
                        .getPackageManager().getLaunchIntentForPackage("com.spotify.music");
                if (launchIntent != null) {
                    startActivity(launchIntent);
                } else {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.spotify.music"));
                    startActivity(intent);
                }
            }
        }
    };

    public int getSourceType() {
        return sourceType;
    }

    public PlayControlSourceMode getSourceMode() {
        return sourceMode;
    }

    /**
     * Placeholder cover: one drawable by default and another for line-in and RCA. Whenever device
     * info exists and the source is Spotify, a Spotify drawable replaces the mode-based choice.
     */
    public int getDefaultCoverRes() {
        int resid = R.drawable.player_017;
        if (sourceMode == PlayControlSourceMode.PLAY_CONTROL_SOURCE_LINEIN || sourceMode == PlayControlSourceMode.PLAY_CONTROL_SOURCE_RCA)
            resid = R.drawable.player_019;
        if (getDeviceInfoExt() == null)
            return resid;
        return isSpotifySource() ? R.drawable.audioplay_playhome_001_spotify : resid;
    }

    /**
     * Rebuilds the whole page from the current device info; a detached fragment or missing info
     * does nothing. The order matters. refreshBluetooth sets btMac before refreshSourceViews
     * compares it. refreshSourceViews blanks the text lines before updateSongInfo refills them,
     * and reads pre_curMedium before updateSubSource overwrites it. resetCover sets coverState 2
     * before updateSongCover picks a target. updateHintText follows updateControlEnabled, which
     * can re-arm hintShow.
     */
    public void updateUIAll() {
        if (getActivity() == null) {
            return;
        }

        DeviceInfoExt deviceExt = getDeviceInfoExt();

        if (deviceExt == null) {
            AppLogger.DebugLog.logTagged("PLAY_CONTROL_PAGE", "NewPlayControlFragment updateUIAll --- deviceInfoExt == null");
            return;
        }
        AppLogger.DebugLog.logTagged("PLAY_CONTROL_PAGE", "NewPlayControlFragmentupdateUIAll()");

        refreshBluetooth();
        refreshSourceViews();
        updateTitle();
        updateSongInfo(deviceExt, "onResume");
        // updateSeekBar runs before updateControlEnabled, so its enabled check sees the state left
        // by the previous pass.
        updateSeekBar(deviceExt);
        updateVolume(deviceExt);
        updateControlEnabled(deviceExt);
        updateSourceIcon(deviceExt);
        updateSubSource(deviceExt);
        updatePlayStatus(deviceExt);
        resetCover();
        updateSongCover(deviceExt);
        updateControlIcons(deviceExt);
        updateExtra(deviceExt);
        updateHintText();
        updateSourceVisibility();
        setDeviceUUID(deviceExt.getDeviceUUID());
    }

    public int getBackgroundRes() {
        DeviceInfoExt deviceExt = getDeviceInfoExt();
        if (deviceExt == null)
            return R.drawable.launchflow_background;
        return R.drawable.launchflow_background;
    }

    public void initRotateCovers() {
        // Both rotating covers get smoothness 20 before any rotation is requested.
        vrotateCover.setSmoothness(20);
        vcircleImg.setSmoothness(20);
        initPlaceholder();
    }

    /**
     * Finds every view in rootView, then sets the mode-specific parts: the input picture, the
     * hidden content area with the activate panel shown, and which of the connect text and the
     * Wi-Fi button group appear. It needs sourceMode set and, in Bluetooth mode, a current device
     * whose name fills the reminder text.
     */
    public void bindViews() {
        rlSource = rootView.findViewById(R.id.rl_source);
        vcollapse = rootView.findViewById(R.id.vcollapse);
        vcircleImg = rootView.findViewById(R.id.vcircle_img);
        vrotateCover = rootView.findViewById(R.id.vrotate_cover);
        vihrImage = rootView.findViewById(R.id.vihr_img);
        vsource = rootView.findViewById(R.id.vsource);
        vsubSource = rootView.findViewById(R.id.vsubsource);
        vquality = rootView.findViewById(R.id.vquality);
        vsongTimeBox = rootView.findViewById(R.id.vsong_timebox);
        vshadow = rootView.findViewById(R.id.vshadow);
        vshadowPercent = rootView.findViewById(R.id.vshadow_percent);
        vtitle = rootView.findViewById(R.id.vtitle);
        rlImages = rootView.findViewById(R.id.rl_images);
        txtHintCurPlay = rootView.findViewById(R.id.txt_hint_cur_play);
        vSongTimetick = rootView.findViewById(R.id.vsong_timetick);
        vSongTimetotal = rootView.findViewById(R.id.vsong_timetotal);
        vSeekTime = rootView.findViewById(R.id.vseek_time);
        vSongMode = rootView.findViewById(R.id.vsong_mode);
        vSongPrev = rootView.findViewById(R.id.vsong_prev);
        vSongPlay = rootView.findViewById(R.id.vsong_play);
        vSongNext = rootView.findViewById(R.id.vsong_next);
        vSongMore = rootView.findViewById(R.id.vsong_more);
        vcontent = rootView.findViewById(R.id.vcontent);
        activeSourceLayout = rootView.findViewById(R.id.layout_active_source);
        vsingerName = rootView.findViewById(R.id.vsinger_name);
        vsongName = rootView.findViewById(R.id.vsong_name);
        vsingerAlbum = rootView.findViewById(R.id.vsinger_album);
        volumeLayout = rootView.findViewById(R.id.vvolbox);
        vvolumeBar = rootView.findViewById(R.id.vvolume_bar);
        volumeSeekBar = rootView.findViewById(R.id.vseek_vol);
        imgSource = rootView.findViewById(R.id.img_source);
        imgSource2 = rootView.findViewById(R.id.img_source_2);
        btnActive = rootView.findViewById(R.id.btn_active);
        txtBtnActive = rootView.findViewById(R.id.txt_btn_active);
        btnShowBluetooth = rootView.findViewById(R.id.btn_show_bluetooth);
        txtConnect = rootView.findViewById(R.id.txt_connect);
        llWifiMode = rootView.findViewById(R.id.layout_wifimode_btngroup);
        btnAlexa = rootView.findViewById(R.id.btn_alexa);
        btnSpotify = rootView.findViewById(R.id.btn_spotify);
        llSource = rootView.findViewById(R.id.ll_source);

        initAdditional();

        updateSourceIconByMode();

        setContentVisible(false);
        if (sourceMode == PlayControlSourceMode.PLAY_CONTROL_SOURCE_RCA || sourceMode == PlayControlSourceMode.PLAY_CONTROL_SOURCE_LINEIN) {
            txtConnect.setVisibility(View.GONE);
            btnShowBluetooth.setVisibility(View.GONE);
            llWifiMode.setVisibility(View.GONE);
        } else if (sourceMode == PlayControlSourceMode.PLAY_CONTROL_SOURCE_BLUETOOTH) {
            String txt = String.format(this.getActivity().getString(R.string.marshall_playview_Do_not_forget_to_make_sure_the_Bluetooth_on_your____is_activated_), this.getCurrentDevice().Name);
            txtConnect.setText(txt);
            txtConnect.setVisibility(View.VISIBLE);
            btnShowBluetooth.setVisibility(View.VISIBLE);
            btnShowBluetooth.setVisibility(View.VISIBLE);
            llWifiMode.setVisibility(View.GONE);
        } else if (sourceMode == PlayControlSourceMode.PLAY_CONTROL_SOURCE_WIFI) {
            txtConnect.setVisibility(View.GONE);
            btnShowBluetooth.setVisibility(View.GONE);
            llWifiMode.setVisibility(View.VISIBLE);
        }

        // This final call hides the settings button in every mode, including Bluetooth, after the
        // branch above made it visible.
        btnShowBluetooth.setVisibility(View.GONE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Subscribes to AlbumInfoNotifier for the fragment's whole life, paired with
        // deleteObserver in onDestroy, and takes the application resources the icon setters read.
        super.onCreate(savedInstanceState);
        AlbumInfoNotifier.getInstance().addObserver(this);

        playAction = new AlbumItemIdLoader();
        plyctrl_res = WAApplication.instance.getResources();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        // The inflated view is kept across onCreateView calls. On reuse it is first removed from
        // its old parent, because Android refuses to add a view that still has a parent. Views and
        // listeners are then bound again against the same tree.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_play_control_new, null);
        } else {
            if (rootView.getParent() != null) {
                ViewGroup group = (ViewGroup) rootView.getParent();
                group.removeView(rootView);
            }
        }
        deviceItem = getCurrentDevice();
        bindViews();
        bindListeners();
        initRotateCovers();

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AlbumInfoNotifier.getInstance().deleteObserver(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The receiver is registered only between onResume and onPause. receiverRegistered keeps
        // registration and unregistration paired, since unregistering a receiver that is not
        // registered throws.
        if (receiverRegistered) {
            getActivity().unregisterReceiver(receiver);
            receiverRegistered = false;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (!receiverRegistered) {
            IntentFilter filter = new IntentFilter();
            // Actions are matched as whole strings, so the trailing and doubled spaces must equal
            // what the senders use. The Bluetooth connection action is the only system broadcast
            // in the list.
            filter.addAction("play medium update ");
            filter.addAction("volume update ");
            filter.addAction("album info update ");
            filter.addAction("album cover update ");
            filter.addAction("tracksource update ");
            filter.addAction("total time update ");
            filter.addAction("tick time update ");
            filter.addAction("play status update");
            filter.addAction("play mode update ");
            filter.addAction("alias   update");
            filter.addAction("all status   update");
            filter.addAction("mute update ");

            filter.addAction("play controller volume bar hide");
            filter.addAction("volume button open and update infos");
            filter.addAction("alexa pandora skip limit");
            filter.addAction("android.bluetooth.adapter.action.CONNECTION_STATE_CHANGED");

            getActivity().registerReceiver(receiver, filter);
            receiverRegistered = true;
        }

        // A full refresh on each resume covers any updates missed while the receiver was off.
        updateUIAll();
    }

    /**
     * Lays out the page for the play type that MenuSlideManager reports and stores it in
     * sourceType. Types 5 and 1 show an input picture with hidden track views, and show the
     * content only in RCA or line-in mode respectively. Type 2 shows track controls without a time
     * row, and -1 shows everything for Wi-Fi. Types 2 and -1 clear the three text lines, which
     * updateSongInfo refills later in updateUIAll. Any other value changes nothing.
     */
    public void refreshSourceViews() {
        DeviceItem curDev = getCurrentDevice();
        setSourceType(MenuSlideManager.getInstance().getSlideModel().getPlayType());
        switch (getSourceType()) {
            case 5:
                vsubSource.setVisibility(View.INVISIBLE);
                vsource.setVisibility(View.INVISIBLE);
                setContentVisible(getSourceMode() == PlayControlSourceMode.PLAY_CONTROL_SOURCE_RCA);
                vihrImage.setVisibility(View.GONE);
                imgSource2.setImageResource(R.drawable.deviceaddflow_alexa_011);
                imgSource2.setVisibility(View.VISIBLE);
                vsongName.setVisibility(View.INVISIBLE);
                vsingerAlbum.setVisibility(View.GONE);
                vsingerName.setVisibility(View.INVISIBLE);
                vSongPlay.setVisibility(View.INVISIBLE);
                vSongPrev.setVisibility(View.INVISIBLE);
                vSongNext.setVisibility(View.INVISIBLE);
                vSeekTime.setVisibility(View.INVISIBLE);
                vSongTimetick.setVisibility(View.INVISIBLE);
                vSongTimetotal.setVisibility(View.INVISIBLE);
                break;
            case 1:
                vsubSource.setVisibility(View.INVISIBLE);
                vsource.setVisibility(View.INVISIBLE);
                setContentVisible(getSourceMode() == PlayControlSourceMode.PLAY_CONTROL_SOURCE_LINEIN);
                vihrImage.setVisibility(View.GONE);
                imgSource2.setImageResource(R.drawable.deviceaddflow_alexa_011);
                imgSource2.setVisibility(View.VISIBLE);
                vsongName.setVisibility(View.INVISIBLE);
                vsingerAlbum.setVisibility(View.GONE);
                vsingerName.setVisibility(View.INVISIBLE);
                vSongPlay.setVisibility(View.INVISIBLE);
                vSongPrev.setVisibility(View.INVISIBLE);
                vSongNext.setVisibility(View.INVISIBLE);
                vSeekTime.setVisibility(View.INVISIBLE);
                vSongTimetick.setVisibility(View.INVISIBLE);
                vSongTimetotal.setVisibility(View.INVISIBLE);
                break;
            case 2:
                vsubSource.setVisibility(View.INVISIBLE);
                vsource.setVisibility(View.INVISIBLE);
                AppLogger.DebugLog.logWarning("PLAY_CONTROL_PAGE", "refreshCurDevPlayType: mac:" + curDev.devStatus.mac + "bt mac:" + btMac);
                // Content shows only when the phone's Bluetooth device is this speaker, as the
                // comment below explains. For example a MAC ending in 0F matches a btMac ending in
                // 10; parsing both as hex numbers handles the carry. The isEmpty test comes first,
                // so parseLong never sees an empty btMac, which would throw NumberFormatException.
                String macHex = curDev.devStatus.mac.replaceAll(":", "");
                String btMacHex = btMac.replaceAll(":", "");

                // the speaker's Bluetooth address is its MAC plus one
                setContentVisible((!StringUtils.isEmpty(btMac) && Long.parseLong(macHex, 16) + 1 == Long.parseLong(btMacHex, 16)) && getSourceMode() == PlayControlSourceMode.PLAY_CONTROL_SOURCE_BLUETOOTH);
                DeviceInfoExt devExt = curDev.devInfoExt;
                String trackURI = devExt.getDlnaTrackURI();
                // The flat cover falls back to the placeholder when nothing is playing or the
                // track has no cover URI. Otherwise it is left for the cover load.
                if (TextUtils.isEmpty(devExt.albumInfo.title) && TextUtils.isEmpty(trackURI))
                    vihrImage.setImageResource(R.drawable.player_017);
                else if (TextUtils.isEmpty(devExt.albumInfo.albumArtURI))
                    vihrImage.setImageResource(R.drawable.player_017);
                imgSource2.setVisibility(View.GONE);
                vsongName.setVisibility(View.VISIBLE);
                vsingerAlbum.setVisibility(View.GONE);
                vsingerName.setVisibility(View.VISIBLE);
                vSongPlay.setVisibility(View.VISIBLE);
                vSongPrev.setVisibility(View.VISIBLE);
                vSongNext.setVisibility(View.VISIBLE);
                vSeekTime.setVisibility(View.INVISIBLE);
                vSongTimetick.setVisibility(View.INVISIBLE);
                vSongTimetotal.setVisibility(View.INVISIBLE);
                vsongName.setText("");
                vsingerName.setText("");
                vsingerAlbum.setText("");
                break;
            case -1:
                vsubSource.setVisibility(View.VISIBLE);
                vsource.setVisibility(View.VISIBLE);
                setContentVisible(getSourceMode() == PlayControlSourceMode.PLAY_CONTROL_SOURCE_WIFI);
                if (curDev != null) {
                    DeviceInfoExt deviceExt = curDev.devInfoExt;
                    trackURI = deviceExt.getDlnaTrackURI();
                    String curMedium = deviceExt.getDlnaPlayMedium();
                    // isSimilerSource ends true only for a non-empty medium equal to
                    // pre_curMedium, the medium seen by the previous getSourceIconRes. A changed
                    // medium with no title and no track URI gets the placeholder. So does any
                    // medium without a cover URI while no cover has loaded (defaultAlbumImage
                    // empty).
                    boolean isSimilerSource = StringUtils.isEmpty(curMedium);
                    if (!isSimilerSource && (curMedium.equals(pre_curMedium))) {
                        isSimilerSource = true;
                    } else {
                        isSimilerSource = false;
                    }
                    AppLogger.DebugLog.logTagged("PLAY_CONTROL_PAGE", "curPlayMedium:" + curMedium + ",prevPlayMedium:" + pre_curMedium + ",isSimilerSource:" + isSimilerSource);
                    if (!isSimilerSource && StringUtils.isEmpty(deviceExt.albumInfo.title) && StringUtils.isEmpty(trackURI)) {
                        vihrImage.setImageResource(R.drawable.player_017);
                    } else if (StringUtils.isEmpty(deviceExt.albumInfo.albumArtURI) && StringUtils.isEmpty(defaultAlbumImage)) {
                        vihrImage.setImageResource(R.drawable.player_017);
                    }

                } else {
                    vihrImage.setImageResource(R.drawable.player_017);
                }
                imgSource2.setVisibility(View.GONE);
                vsongName.setVisibility(View.VISIBLE);
                vsingerAlbum.setVisibility(View.GONE);
                vsingerName.setVisibility(View.VISIBLE);
                vSongPlay.setVisibility(View.VISIBLE);
                vSongPrev.setVisibility(View.VISIBLE);
                vSongNext.setVisibility(View.VISIBLE);
                vSeekTime.setVisibility(View.VISIBLE);
                vSongTimetick.setVisibility(View.VISIBLE);
                vSongTimetotal.setVisibility(View.VISIBLE);
                vsongName.setText("");
                vsingerName.setText("");
                vsingerAlbum.setText("");
                break;
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Becoming visible schedules a full refresh on handler 200 ms later instead of running it
        // at once.
        if (isVisibleToUser) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateUIAll();
                }
            }, 200);
        }
    }

    /**
     * Created when the fragment object is built, so it uses that thread's looper, and every post
     * in this class runs there. It handles no messages of its own.
     */
    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };


    boolean receiverRegistered = false;
    /**
     * Handles the registered broadcasts unless ContentPageState.blockUpdates is set. Skip-limit
     * hints and Bluetooth connection changes are handled first, since they need no device info.
     * The two volume-bar actions are ignored, tick and volume updates refresh only their part, and
     * every other action runs updateUIAll.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ContentPageState.blockUpdates) {
                return;
            }
            if (action.equals("alexa pandora skip limit")) {
                DeviceItem item = WAApplication.instance.activeDevice;
                String hint = intent.getStringExtra("skip_limit_hint");
                String uuid = intent.getStringExtra("uuid");

                // The hint is shown only for the app's active device. It may be JSON with a type
                // field: a WEBVTT type, in any case, suppresses the toast. Text that is not JSON
                // leaves type empty, so a plain sentence is shown as the toast.
                if (uuid != null && item != null && uuid.equals(item.uuid) && !TextUtils.isEmpty(hint)) {
                    String type = "";
                    try {
                        JSONObject obj = new JSONObject(hint);
                        if (obj.has("type"))
                            type = obj.getString("type");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (!TextUtils.equals("WEBVTT", type.toUpperCase())) {
                        WAApplication.instance.showToast(getActivity(), true, hint);
                    }
                }
            } else if (action.equals("play controller volume bar hide")) {
                return;
            } else if (action.equals("volume button open and update infos")) {
                return;
            } else if (action.equals("android.bluetooth.adapter.action.CONNECTION_STATE_CHANGED")) {
                // Only a change to connected refreshes the page; a disconnect is left for the next
                // refresh.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, BluetoothAdapter.STATE_DISCONNECTED);
                if (state == BluetoothAdapter.STATE_CONNECTED) {
                    AppLogger.DebugLog.logWarning("PLAY_CONTROL_PAGE", "ACTION_CONNECTION_STATE_CHANGED");
                    updateUIAll();
                }
                return;
            }

            DeviceInfoExt deviceExt = getDeviceInfoExt();


            if (deviceExt == null) {
                AppLogger.DebugLog.logWarning("PLAY_CONTROL_PAGE", "deviceInfoExt==>null ");
                return;
            }

            if (action.equals("tick time update ")) {

                // 更新播放时间
                AppLogger.DebugLog.logTagged("PLAY_CONTROL_PAGE", "NewPlayControlFragmentBroadcastReceiver seeker");
                updateSeekBar(deviceExt);
            } else if (action.equals("volume update ")) {
                updateVolume(deviceExt);
            } else {
                AppLogger.DebugLog.logTagged("PLAY_CONTROL_PAGE", "BroadcastReceiver updateUIAll");
                updateUIAll();

            }
        }

    };


    @Override
    public void update(Observable observable, Object data) {
        // Observer callback from AlbumInfoNotifier. Observable delivers on the thread that
        // notifies, so each branch posts its work to handler. Album, seek, play-status, volume and
        // alias messages refresh only their part, the two cover types are ignored, and every other
        // type redraws everything. Data that is not an AlbumInfoMessage is ignored.
        if (getActivity() == null) {
            return;
        }
        if (handler == null) {
            return;
        }
        final DeviceInfoExt deviceExt = getDeviceInfoExt();

        if (deviceExt == null) {
            Log.e("vfrag", "deviceInfoExt==>null ");
            return;
        }
        if (data instanceof AlbumInfoMessage) {
            AlbumInfoMessage msg = (AlbumInfoMessage) data;
            MessageAlbumType type = msg.getType();
            if (type.equals(MessageAlbumType.TYPE_UPDATE_ALBUMINFO)) {
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        updateSongInfo(deviceExt, "from onUpdate");

                    }
                });

            } else if (type.equals(MessageAlbumType.TYPE_UPDATE_SEEKTIME)) {
                AppLogger.DebugLog.logTagged("PLAY_CONTROL_PAGE", "NewPlayControlFragmentupdate() seeker");
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        updateSeekBar(deviceExt);

                    }
                });
            } else if (type.equals(MessageAlbumType.TYPE_UPDATE_PLAYSTATUS)) {

                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        updatePlayStatus(deviceExt);

                    }
                });
            } else if (type.equals(MessageAlbumType.TYPE_UPDATE_VOLUME)) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        updateVolume(deviceExt);
                    }
                });
            } else if (type.equals(MessageAlbumType.TYPE_UPDATE_ALIAS)) {
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        updateTitle();

                        // After the title is redrawn, the two alias broadcasts go out so that
                        // receivers of those actions can show the new name; a detached fragment
                        // skips them.
                        if (getActivity() != null) {
                            getActivity().sendBroadcast(new Intent("ct header alias"));
                            getActivity().sendBroadcast(new Intent("bottom alias"));
                        }
                    }
                });

            } else if (type.equals(MessageAlbumType.TYPE_UPDATE_COVER_COMMON_BLURBG)) {
                // do nothing
            } else if (type.equals(MessageAlbumType.TYPE_UPDATE_COVER)) {
                // do nothing
            } else {
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        AppLogger.DebugLog.logTagged("PLAY_CONTROL_PAGE", "update updateUIAll");
                        updateUIAll();
                    }
                });
            }
        }
    }

}
