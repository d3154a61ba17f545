/*
 * Shows and edits the speaker light brightness. A seek bar, and an image tinted by the chosen
 * level, stand for a device brightness value that is sent through an McuCommandSender and read
 * back through observer updates. When the view is created, a status query goes out under a timed
 * loading dialog. Replies arrive in update, are posted to a Handler and mapped onto seek bar
 * progress. While the user drags, updateEnabled stops replies from moving the bar; on release the
 * level is sent and a fresh query follows 300 ms later. The brightness and lastBrightness fields
 * are shared by the reply path and the drag path.
 */
package com.galsaza.view.pagesmsccontent.deviceinfo;

import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.k.e.mcu.McuCommandSender;
import com.galsaza.action.log.AppLogger;
import com.galsaza.action.mcu.MCUMsgObject;
import com.galsaza.action.mcu.McuCommand;
import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceItem;
import com.galsaza.view.custom_view.SeekBarRelativeLayout;
import com.zoundindustries.marshallvoice.R;

import java.util.Observable;

public class ProductLightFragment extends BaseDeviceInfoFragment {

    private String tag = "FragProductLight ";
    private SeekBarRelativeLayout seekBarLayout;
    private TextView testText1, testText2, testText3;
    private DeviceItem deviceItem;
    private McuCommandSender lightController;
    private View rootView = null;
    private ImageView lightImage;
    private Handler handler = new Handler();
    /**
     * brightness holds the device-side level, and only levels of 35 and up are drawn on the bar;
     * lastBrightness starts at -1 so the first reply always redraws.
     */
    private int brightness = 0, lastBrightness = -1;
    /**
     * False while a finger is on the seek bar, so device replies do not fight the drag.
     */
    private boolean updateEnabled = true;

    /**
     * Builds a 4x5 colour matrix that adds brightness to the red, green and blue channels and
     * leaves alpha unchanged; a negative value darkens the image and a positive one lightens it.
     */
    private void applyBrightnessFilter(ImageView targetImage, int brightness) {
        ColorMatrix matrix = new ColorMatrix();
        float[] matrixArray = {1, 0, 0, 0, brightness, 0, 1, 0, 0, brightness, 0, 0, 1, 0, brightness, 0, 0, 0, 1, 0};
        matrix.set(matrixArray);
        targetImage.setColorFilter(new ColorMatrixColorFilter(matrix));
    }

    private String getBrightnessCode() {
        // Prefixes a single zero, so brightness 50 gives "050" and 100 gives "0100".
        return "0" + brightness;
    }

    private void queryLightStatus() {
        lightController.queryLightStatus();
    }

    private void handleLightMessage(final McuCommand msg) {
        if (handler == null) return;
        // Runs 50 ms later on the handler's thread; each reply also dismisses the loading dialog
        // opened by requestLightStatus.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                String type = msg.getKey();
                int value = msg.getValue();
                if (type.equals("Key_bright")) {
                    // The level is stored even during a drag, but the bar only moves when
                    // updateEnabled is true.
                    brightness = value;
                    if (!updateEnabled) return;
                    // Levels below 35 leave the bar untouched. From 35 to 65 each step is 3
                    // progress units (50 gives 45); above 65 each step is 2 units past 90 (70
                    // gives 100).
                    if (brightness >= 35) {
                        int pro;
                        if (brightness <= 65) {
                            pro = (brightness - 35) * 3;
                        } else {
                            pro = (brightness - 35 - 30) * 2 + 90;
                        }
                        AppLogger.DebugLog.logTagged("MARSHALL-UI", tag + " refreshView:" + pro);
                        // Skips the redraw when the level equals the last one shown or sent, so
                        // repeated replies do not reset the bar.
                        if (brightness != lastBrightness) {
                            lastBrightness = brightness;
                            seekBarLayout.setTestWid(testText1.getWidth(), testText2.getWidth(), testText3.getWidth());
                            seekBarLayout.setProgress(pro);
                            updateLightImage(pro);
                        }
                    }
                }
            }
        }, 50);
    }

    private void updateLightImage(int progress) {
        // Shifts progress so that 55 is neutral: progress 0 darkens by 55, and progress 100
        // lightens by 45.
        applyBrightnessFilter(lightImage, progress - 55);
    }

    public void initSeekBarListener() {
        seekBarLayout.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Inverse of the mapping in handleLightMessage, rounding up. Progress 45 gives 50
                // and 46 gives 51; above 90, progress 100 gives 70 and 101 gives 71.
                if (progress <= 90) {
                    if (progress % 3 == 0) {
                        brightness = progress / 3 + 35;
                    } else {
                        brightness = progress / 3 + 1 + 35;
                    }
                } else {
                    if (progress % 2 == 0) {
                        brightness = (progress - 90) / 2 + 30 + 35;
                    } else {
                        brightness = (progress - 90) / 2 + 30 + 1 + 35;
                    }
                }
                // The preview image follows the finger at once; nothing is sent until the drag
                // ends.
                updateLightImage(progress);
                AppLogger.DebugLog.logTagged("MARSHALL-UI", tag + " curBright:" + brightness + ",pro:" + progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                updateEnabled = false;
                seekBarLayout.setTestWid(testText1.getWidth(), testText2.getWidth(), testText3.getWidth());
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Records the sent level as already shown, so a matching reply does not redraw the
                // bar.
                lastBrightness = brightness;
                lightController.sendLightLevel(getBrightnessCode());
                AppLogger.DebugLog.logTagged("MARSHALL-UI", tag + " sendCommandLightStatus:" + getBrightnessCode());
                updateEnabled = true;
                // Queries again so the bar settles on the level the device reports.
                handler.postDelayed(() -> queryLightStatus(), 300);
            }
        });
    }

    /**
     * 请求灯光状态
     */
    public void requestLightStatus() {
        // Shows a loading dialog with a 10000 ms limit; handleLightMessage dismisses it when a
        // reply arrives.
        WAApplication.instance.showTimedDialog(getActivity(), 10000L, null);
        queryLightStatus();
    }

    public void initViews() {
        testText1 = rootView.findViewById(R.id.test_text_1);
        testText2 = rootView.findViewById(R.id.test_text_2);
        testText3 = rootView.findViewById(R.id.test_text_3);
        lightImage = rootView.findViewById(R.id.img);
        seekBarLayout = rootView.findViewById(R.id.seekbarlayout);
        seekBarLayout.initSeekBar();
    }

    @Override
    public void onMore() {
        super.onMore();
    }

    @Override
    public void onBack() {
        super.onBack();
        if (getActivity() != null) {
            // Leaves this page by popping it off the activity's fragment back stack.
            getActivity().getSupportFragmentManager().popBackStack();
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept across calls, but the controller, views and listener are set
        // up again, and a new status query is sent, each time.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_product_light, null);
        }
        deviceItem = WAApplication.instance.activeDevice;
        lightController = new McuCommandSender(deviceItem);

        // initViews must run first, since initSeekBarListener attaches to the seek bar layout it
        // looks up.
        initViews();
        initSeekBarListener();
        requestLightStatus();

        setupCommonViews(rootView);
        setTitle(rootView, getString(R.string.marshall_setting_Light).toUpperCase());
        return rootView;
    }

    @Override
    public void update(Observable observable, Object data) {
        super.update(observable, data);
        // Only MCUMsgObject payloads of the brightness type are forwarded; the McuCommand inside
        // goes to handleLightMessage.
        if (data instanceof MCUMsgObject) {
            MCUMsgObject msgObj = (MCUMsgObject) data;
            String type = msgObj.getType();
            if (type == "Key_bright") {
                McuCommand light = (McuCommand) msgObj.getMessage();
                AppLogger.DebugLog.logTagged("MARSHALL-UI", tag + " getMessage:" + light);
                handleLightMessage(light);
            }
        }
    }
}
