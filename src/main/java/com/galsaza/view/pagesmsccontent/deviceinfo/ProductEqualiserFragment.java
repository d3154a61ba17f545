/*
 * Shows and edits a five-band equaliser for the active device, using five seek bars with range
 * 0..10 and a preset spinner. onCreateView picks one of two transports by whether the device's
 * project contains "Uxbridge". On that path, text commands go through DeviceController.requestPath
 * and JSON EqValue replies come back, with band values 5 below the seek positions. On the other
 * path, McuCommandSender sends a digit string and per-band replies arrive through update(), where
 * judgeFinalPreset matches the five values to a preset. Shared flags stop programmatic spinner
 * selections and device updates from echoing back or moving a bar being dragged.
 */
package com.galsaza.view.pagesmsccontent.deviceinfo;

import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.k.e.mcu.McuCommandSender;
import com.draverio.resources.StringDrawableResolver;
import com.galsaza.action.DeviceController;
import com.galsaza.action.log.debug.DebugLog;
import com.galsaza.action.mcu.McuCommand;
import com.galsaza.action.mcu.MCUMsgObject;
import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceItem;
import com.galsaza.model.equaliser.EqualiserManager;
import com.galsaza.utils.GsonUtils;
import com.galsaza.utils.StringUtils;
import com.galsaza.utils.http.EmptyCallback;
import com.galsaza.utils.http.HttpResult;
import com.galsaza.view.pagesmsccontent.deviceinfo.model.EqValue;
import com.zoundindustries.marshallvoice.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Observable;

/**
 * A fragment that also acts as an Observable observer through update(); the view setup in
 * onCreateView must run before any listener or device reply can touch the views.
 */
public class ProductEqualiserFragment extends BaseDeviceInfoFragment {
    /**
     * Tag passed to DebugLog; logTag is prepended to every message.
     */
    private static final String LOG_TAG = "ACME-UI";
    private String logTag = "FragProductEqualiser ";

    /**
     * Inflated once and kept, so a recreated view hierarchy reuses the same views.
     */
    private View rootView = null;
    /**
     * Taken from WAApplication.activeDevice in onCreateView; onDeviceEqChanged compares its uuid
     * to filter events.
     */
    private DeviceItem device;
    /**
     * Built per onCreateView for the device; used only on the non-Uxbridge path.
     */
    private McuCommandSender eqCommandSender;
    /**
     * Preset selector whose positions follow basePresetNames, with CUSTOM at position 0.
     */
    private Spinner spinnerType;
    //bass、low、mid、upper、high
    private SeekBar seekBass, seekLow, seekMid, seekUpper,seekHigh;
    /**
     * Holds the presetNames list object itself, so mutating presetNames changes what the dropdown
     * shows.
     */
    private EqPresetAdapter presetAdapter;
    /**
     * Dropdown contents: a copy of basePresetNames with the selected position blanked, so that
     * preset is hidden from the popup.
     */
    private List<String> presetNames;
    /**
     * Full ordered list of preset labels; every position lookup and the closed spinner text come
     * from here.
     */
    private List<String> basePresetNames;
    /**
     * On the Uxbridge path, sendEqStatus drops the first call while this is true and then clears
     * it. requestEqValues and judgeFinalPreset clear it early.
     */
    private boolean ignoreSelectionEvent = true;
    private boolean pendingSync = false;

    /**
     * Delays the MCU refresh and the follow-up status query by 100 ms.
     */
    private Handler handler = new Handler();

    //eq类型
    private String presetCustom, presetFlat, presetRock, presetMetal, presetPop,
            presetHipHop, presetElectronic, presetJazz,presetSpoken;
    //same as Uxbridge name
    private final static String PRESET_NAME_CUSTOM = "CUSTOM";
    /**
     * Mode names exchanged with the device in EQMode and EqValue.getMode(); presetLabels maps each
     * to its on-screen label.
     */
    private final static String PRESET_NAME_FLAT = "FLAT";
    private final static String PRESET_NAME_ROCK = "ROCK";
    private final static String PRESET_NAME_METAL = "METAL";
    private final static String PRESET_NAME_POP = "POP";
    private final static String PRESET_NAME_HIPHOP = "HIP-HOP";
    private final static String PRESET_NAME_ELECTRONIC = "ELECTRONIC";
    private final static String PRESET_NAME_JAZZ = "JAZZ";
    private final static String PRESET_NAME_SPOKEN = "SPOKEN";
    //自定义模式下各通道的值
    private int customBass = 0, customLow = 0, customMid = 0, customUpper = 0,customHigh = 0;
    //底部点击的preset
    private String currentPreset = "";
    //五个通道button touch状态
    private boolean bassTouched = true, lowTouched = true, midTouched = true, upperTouched = true,highTouched = true;
    //五个通道的当前值
    private int curBass = -1, curLow = -1, curMid = -1, curUpper = -1, curHigh = -1;
    /**
     * Picks the transport: requestPath with JSON when true, McuCommandSender and update() when
     * false.
     */
    private boolean isUxbridge = false;
    /**
     * The first onItemSelected call only blanks that position in presetNames and sends nothing.
     */
    private boolean skipFirstSelection = true;
    /**
     * Maps device mode names such as "ROCK" to localized labels, so a reported mode can be turned
     * into a spinner position.
     */
    private HashMap<String, String> presetLabels = new HashMap<>();


    //spinnerType的监听事件
    private AdapterView.OnItemSelectedListener presetSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // Read before the list is rebuilt; the chosen entry is never blank here, because the
            // previously blanked position is a different one.
            String currentName = (String) presetAdapter.getItem(position);
            if (skipFirstSelection) {
                // presetNames is the adapter's own list, so this blanks the dropdown entry without
                // calling updateItems.
                presetNames.set(position, "");
                skipFirstSelection = false;
                return;
            }
            // Restores every label, then blanks only the new selection; getDropDownView hides
            // blank rows.
            presetNames.clear();
            presetNames.addAll(basePresetNames);
            presetNames.set(position, "");
            presetAdapter.updateItems(presetNames);
            // Each branch loads that preset's fixed band table into cur*, such as Rock =
            // 8,6,3,5,7, and sends the device mode name. A branch returns early if currentPreset
            // already holds that label, so a selection caused by a device report is not sent back
            // again.
            if (presetCustom.equals(currentName)) {
                //底部状态请求时，不重复触发
                if (currentPreset.equals(presetCustom)) {
                    return;
                }
                currentPreset = presetCustom;
                // CUSTOM restores the values judgeFinalPreset last saved, which are 0 before any
                // save.
                curBass = customBass;
                curLow = customLow;
                curMid = customMid;
                curUpper = customUpper;
                curHigh = customHigh;
                sendEqStatus(PRESET_NAME_CUSTOM);
            } else if (presetFlat.equals(currentName)) {
                //底部状态请求时，不重复触发
                if (currentPreset.equals(presetFlat)) {
                    return;
                }
                currentPreset = presetFlat;
                curBass = 5;
                curLow =  5;
                curMid =  5;
                curUpper = 5;
                curHigh = 5;
                sendEqStatus(PRESET_NAME_FLAT);
            } else if (presetRock.equals(currentName)) {
                //底部状态请求时，不重复触发
                if (currentPreset.equals(presetRock)) {
                    return;
                }
                currentPreset = presetRock;
                curBass = 8;
                curLow = 6;
                curMid = 3;
                curUpper = 5;
                curHigh = 7;
                sendEqStatus(PRESET_NAME_ROCK);
            } else if (presetMetal.equals(currentName)) {
                //底部状态请求时，不重复触发
                if (currentPreset.equals(presetMetal)) {
                    return;
                }
                currentPreset = presetMetal;
                curBass = 8;
                curLow = 3;
                curMid = 5;
                curUpper = 7;
                curHigh = 8;
                sendEqStatus(PRESET_NAME_METAL);
            } else if (presetPop.equals(currentName)) {
                //底部状态请求时，不重复触发
                if (currentPreset.equals(presetPop)) {
                    return;
                }
                currentPreset = presetPop;
                curBass = 6;
                curLow = 7;
                curMid = 8;
                curUpper = 4;
                curHigh = 5;
                sendEqStatus(PRESET_NAME_POP);
            } else if (presetHipHop.equals(currentName)) {
                //底部状态请求时，不重复触发
                if (currentPreset.equals(presetHipHop)) {
                    return;
                }
                currentPreset = presetHipHop;
                curBass = 8;
                curLow = 7;
                curMid = 6;
                curUpper = 5;
                curHigh = 5;
                sendEqStatus(PRESET_NAME_HIPHOP);
            } else if (presetElectronic.equals(currentName)) {
                //底部状态请求时，不重复触发
                if (currentPreset.equals(presetElectronic)) {
                    return;
                }
                currentPreset = presetElectronic;
                curBass = 7;
                curLow = 4;
                curMid = 4;
                curUpper = 7;
                curHigh = 6;
                sendEqStatus(PRESET_NAME_ELECTRONIC);
            } else if (presetJazz.equals(currentName)) {
                //底部状态请求时，不重复触发
                if (currentPreset.equals(presetJazz)) {
                    return;
                }
                currentPreset = presetJazz;
                curBass = 4;
                curLow = 7;
                curMid = 5;
                curUpper = 4;
                curHigh = 5;
                sendEqStatus(PRESET_NAME_JAZZ);
            } else if (presetSpoken.equals(currentName)) {
                //底部状态请求时，不重复触发
                if (currentPreset.equals(presetSpoken)) {
                    return;
                }
                currentPreset = presetSpoken;

                curBass = 6;
                curLow = 8;
                curMid = 7;
                curUpper = 5;
                curHigh = 7;
                sendEqStatus(PRESET_NAME_SPOKEN);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };


    /**
     * One listener serves all five bars and tells them apart by reference.
     */
    private SeekBar.OnSeekBarChangeListener seekChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // setProgress calls from device updates report fromUser false, so only drags change
            // cur*.
            if (!fromUser) return;
            if (seekBar == seekBass) {
                curBass = progress;
            } else if (seekBar == seekLow) {
                curLow = progress;
            } else if (seekBar == seekMid) {
                curMid = progress;
            } else if (seekBar == seekUpper) {
                curUpper = progress;
            } else if (seekBar == seekHigh) {
                curHigh = progress;
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            if (seekBar == seekBass) {
                bassTouched = false;
            } else if (seekBar == seekLow) {
                lowTouched = false;
            } else if (seekBar == seekMid) {
                midTouched = false;
            } else if (seekBar == seekUpper) {
                upperTouched = false;
            } else if (seekBar == seekHigh) {
                highTouched = false;
            }
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            if (seekBar == seekBass) {
                bassTouched = true;
            } else if (seekBar == seekLow) {
                lowTouched = true;
            } else if (seekBar == seekMid) {
                midTouched = true;
            } else if (seekBar == seekUpper) {
                upperTouched = true;
            } else if (seekBar == seekHigh) {
                highTouched = true;
            }
            sendEqStatus("");
        }
    };

    /**
     * Called by EqualiserManager, possibly off the UI thread, so the view update is posted with
     * runOnUiThread; events for other devices are ignored.
     */
    private void onDeviceEqChanged(DeviceItem device, EqValue eqValue) {
        if (TextUtils.equals(device.uuid, this.device.uuid)) {
            getActivity().runOnUiThread(() -> applyEqValueOnUi(eqValue));
        }
    }

    /**
     * EQValue entries 0..4 are taken in bass, low, mid, upper, high order. Device values from -5
     * to 5 map to progress 0..10; for example -2 becomes 3. Bars currently being dragged are
     * skipped.
     */
    private void applyEqValue(EqValue eqValue) {
        if (bassTouched) {
            seekBass.setProgress(eqValue.getEQValue().get(0).getValue() + 5);
        }

        if (lowTouched) {
            seekLow.setProgress(eqValue.getEQValue().get(1).getValue() + 5);
        }

        if (midTouched) {
            seekMid.setProgress(eqValue.getEQValue().get(2).getValue() + 5);
        }

        if (upperTouched) {
            seekUpper.setProgress(eqValue.getEQValue().get(3).getValue() + 5);
        }

        if (highTouched) {
            seekHigh.setProgress(eqValue.getEQValue().get(4).getValue() + 5);
        }

        // The device mode is turned into a label via presetLabels and then into a position. If
        // that position changes, presetSelectedListener runs and may send the mode back unless its
        // early returns or ignoreSelectionEvent stop it.
        spinnerType.setSelection(basePresetNames.indexOf(presetLabels.get(eqValue.getMode())));
    }

    //更新view数值
    private void onMcuValueRefresh(final McuCommand command) {
        // Delays each MCU reply by 100 ms on the handler, which also hides the loading dialog.
        if (handler == null) {
            return;
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                String type = command.getKey();
                int value = command.getValue();
                // After a complete set of five was judged, the next reply clears all bands to -1,
                // so a fresh full set must arrive before judging again.
                if (customApplied) {
                    curBass = -1;
                    curLow = -1;
                    curMid = -1;
                    curUpper = -1;
                    curHigh = -1;
                    customApplied = false;
                }
                DebugLog.logTagged(LOG_TAG, logTag + "seekBar refreshView:" + type + " " + value);
                // MCU values are used as progress directly, with no offset of 5, unlike the
                // Uxbridge path.
                switch (type) {
                    case "Key_Bass":
                        curBass = value;
                        if (bassTouched) {
                            seekBass.setProgress(curBass);
                        }
                        break;

                    case "Key_Low":
                        curLow = value;
                        if (lowTouched) {
                            seekLow.setProgress(curLow);
                        }
                        break;

                    case "Key_Mid":
                        curMid = value;
                        if (midTouched) {
                            seekMid.setProgress(curMid);
                        }
                        break;
                    case "Key_Upper":
                        curUpper = value;
                        if (upperTouched) {
                            seekUpper.setProgress(curUpper);
                        }
                        break;
                    case "Key_High":
                        curHigh = value;
                        if (highTouched) {
                            seekHigh.setProgress(curHigh);
                        }
                        break;
                }

                // Matching runs only once all five bands hold a value, since -1 means not yet
                // received.
                if (curBass != -1 && curLow != -1 && curMid != -1 && curUpper != -1&&curHigh!=-1) {
                    customApplied = true;
                    judgeFinalPreset();
                }
            }
        }, 100);
    }

    /**
     * Set when a full five-band set has been judged; onMcuValueRefresh uses it to start collecting
     * the next set.
     */
    boolean customApplied = false;

    /**
     * On the non-Uxbridge path the name is not used. The cur* values are sent as a digit string,
     * and 100 ms later the status is queried, with replies arriving through update(). On the
     * Uxbridge path, a name sends a mode and an empty name sends the seek positions; the reply
     * body is parsed as EqValue and applied.
     */
    private void sendEqStatus(String name) {
        if (!isUxbridge) {
            eqCommandSender.sendEqStatus(buildEqStatusCommand());
            DebugLog.logTagged(LOG_TAG, logTag + "seekBar sendCommandEQStatus:" + buildEqStatusCommand());
            handler.postDelayed(() -> requestEqValues(), 100);
        } else {
            // Swallows the first send after the flag is set, which here is the selection event
            // caused by the initial device state.
            if (ignoreSelectionEvent) {
                ignoreSelectionEvent = false;
                return;
            }

            WAApplication.instance.toggleLoadingDialog(getActivity(), true, null);
            String command = buildEqSetCommand(name);
            DebugLog.logTagged(LOG_TAG, logTag + "seekBar sendCommandEQStatus:" + command);
            DeviceController.requestPath(device, command, new EmptyCallback() {
                @Override
                public void onFailure(Exception e) {
                    WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                }

                @Override
                public void onSuccess(Object o) {
                    // A cast or JSON parse failure is routed to onFailure, which only hides the
                    // loading dialog.
                    try {
                        HttpResult result = (HttpResult) o;
                        EqValue eq = GsonUtils.fromJson(new String(result.body), EqValue.class);
                        applyEqValue(eq);
                        WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                    } catch (Exception e) {
                        onFailure(e);
                    }
                }
            });
        }
    }


    /**
     * Each band becomes three digits: "0" plus a two-digit value. Rock (8,6,3,5,7) gives
     * "008006003005007", and a value of 10 gives "010".
     */
    private String buildEqStatusCommand() {
        return "0" + (curBass >= 10 ? curBass : "0" + curBass) + "0" + (curLow >= 10 ? curLow : "0" + curLow) +
                "0" + (curMid >= 10 ? curMid : "0" + curMid) +
                "0" + (curUpper >= 10 ? curUpper : "0" + curUpper) +
                "0" + (curHigh >= 10 ? curHigh : "0" + curHigh);
    }

    /**
     * With an empty mode, each band is sent as seek progress minus 5, so progress 8 is sent as 3.
     * Bars bass, low, mid, upper and high map to BandBASS, BandLOW, BandMID, BandHIGH and
     * BandTREBLE. Otherwise only the EQMode name is sent.
     */
    private String buildEqSetCommand(String eqMode) {
        if (TextUtils.isEmpty(eqMode)) {
            return String.format("EQValueSet:app: {\n" +
                            " \"EQValue\": [\n" +
                            "  {\"Name\":\"BandBASS\", \"Value\":%s},\n" +
                            "  {\"Name\":\"BandLOW\", \"Value\":%s},\n" +
                            "  {\"Name\":\"BandMID\", \"Value\":%s},\n" +
                            "  {\"Name\":\"BandHIGH\", \"Value\":%s},\n" +
                            "  {\"Name\":\"BandTREBLE\", \"Value\":%s}\n" +
                            " ]\n" +
                            "}",
                    seekBass.getProgress() - 5, seekLow.getProgress() - 5, seekMid.getProgress() - 5,
                    seekUpper.getProgress() - 5, seekHigh.getProgress() - 5);
        } else {
            return String.format("EQValueSet:app:{\n" +
                    " \"EQMode\":{\n" +
                    "  \"Name\":\"%s\"\n" +
                    " }\n" +
                    "}", eqMode);
        }
    }

    /**
     * Reads the current EQ. The Uxbridge path applies the JSON reply directly; the other path only
     * queries, and the answers come through update().
     */
    private void requestEqValues() {
        if (isUxbridge) {
            DeviceController.requestPath(device, "EQValueGet:app", new EmptyCallback() {
                @Override
                public void onFailure(Exception e) {
                    WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                }

                @Override
                public void onSuccess(Object o) {
                    try {
                        WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                        HttpResult result = (HttpResult) o;
                        DebugLog.logTagged(LOG_TAG, logTag + "getEQvalue:" + result.body);
                        EqValue eq = GsonUtils.fromJson(new String(result.body), EqValue.class);
                        //设备为CUSTOM模式时，不再忽略下一次发送
                        if (ignoreSelectionEvent && TextUtils.equals(eq.getMode(), PRESET_NAME_CUSTOM)) {
                            ignoreSelectionEvent = false;
                        }
                        applyEqValue(eq);
                    } catch (Exception e) {
                        e.printStackTrace();
                        onFailure(e);
                    }
                }
            });
        } else {
            eqCommandSender.queryEqStatus();
        }
    }

    //初始化底部的下拉框
    private void initPresetSpinner() {
        // Insertion order fixes the spinner positions, and SPOKEN is added only for projects
        // containing "Uxbridge". This check reads device.project, while onCreateView reads
        // device.devStatus.project.
        basePresetNames = new ArrayList<>();
        presetNames = new ArrayList<>();
        basePresetNames.add(presetCustom);
        basePresetNames.add(presetFlat);
        basePresetNames.add(presetRock);
        basePresetNames.add(presetMetal);
        basePresetNames.add(presetPop);
        basePresetNames.add(presetHipHop);
        basePresetNames.add(presetElectronic);
        basePresetNames.add(presetJazz);
        if (device.project.contains("Uxbridge")) {
            basePresetNames.add(presetSpoken);
        }
        presetNames.addAll(basePresetNames);
        spinnerType.setPopupBackgroundResource(R.color.color_marshall_background);
        // The dropdown is offset by the "width_5" dimension.
        spinnerType.setDropDownVerticalOffset((int) StringDrawableResolver.getDimension2(WAApplication.instance, 0, "width_5"));
        presetAdapter = new EqPresetAdapter(presetNames);
        spinnerType.setAdapter(presetAdapter);
    }

    //根据当前各通道的值判断对应的预设
    private void judgeFinalPreset() {
        DebugLog.logTagged(LOG_TAG, logTag + "seekBar judgementIfFinalType, curBass:" + curBass + ", curLow:" + curLow +
                ", curMid:" + curMid + ", curUpper:" + curUpper + ", curHigh:" + curHigh);
        if (curBass == 5 && curLow == 5 && curMid == 5 && curUpper == 5 && curHigh == 5) {
            spinnerType.setSelection(basePresetNames.indexOf(presetFlat));
        } else if (curBass == 8 && curLow == 6 && curMid == 3 && curUpper == 5 && curHigh == 7) {
            spinnerType.setSelection(basePresetNames.indexOf(presetRock));
        } else if (curBass == 8 && curLow == 3 && curMid == 5 && curUpper == 7 && curHigh == 8) {
            spinnerType.setSelection(basePresetNames.indexOf(presetMetal));
        } else if (curBass == 6 && curLow == 7 && curMid == 8 && curUpper == 4 && curHigh == 5) {
            spinnerType.setSelection(basePresetNames.indexOf(presetPop));
        } else if (curBass == 8 && curLow == 7 && curMid == 6 && curUpper == 5 && curHigh == 5) {
            spinnerType.setSelection(basePresetNames.indexOf(presetHipHop));
        } else if (curBass == 7 && curLow == 4 && curMid == 4 && curUpper == 7 && curHigh == 6) {
            spinnerType.setSelection(basePresetNames.indexOf(presetElectronic));
        } else if (curBass == 4 && curLow == 7 && curMid == 5 && curUpper == 4 && curHigh == 5) {
            spinnerType.setSelection(basePresetNames.indexOf(presetJazz));
        } else if (curBass == 6 && curLow == 8 && curMid == 7 && curUpper == 5 && curHigh == 7
                && basePresetNames.contains(presetSpoken)) {
            spinnerType.setSelection(basePresetNames.indexOf(presetSpoken));
        } else {
            customBass = curBass;
            customLow = curLow;
            customMid = curMid;
            customUpper = curUpper;
            customHigh = curHigh;
            DebugLog.logTagged(LOG_TAG, logTag + "seekBar judgementIfFinalType, customBass:" + customBass + ", customLow:" + customLow +
                    ", customMid:" + customMid + ", customUpper:" + customUpper + ", customHigh:" + customHigh);
            // Cleared before selecting CUSTOM so that a following Uxbridge send is not swallowed.
            ignoreSelectionEvent = false;
            spinnerType.setSelection(basePresetNames.indexOf(presetCustom));
        }
    }

    /**
     * Entry point used from runOnUiThread in onDeviceEqChanged.
     */
    private void applyEqValueOnUi(EqValue value) {
        applyEqValue(value);
    }

    @Override
    public void onMore() {
        super.onMore();
    }

    @Override
    public void onBack() {
        super.onBack();
        // Pops the fragment only while it is still attached to an activity.
        if (getActivity() != null)
            getActivity().getSupportFragmentManager().popBackStack();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_product_eq, null);
        }

        // The device is fixed when the view is created; later changes to activeDevice are not
        // picked up by this view.
        device = WAApplication.instance.activeDevice;
        if (device.devStatus.project.contains("Uxbridge")) {
            isUxbridge = true;
        }
        eqCommandSender = new McuCommandSender(device);
        // initViews must come first, because setListeners and loadEqState use the views and labels
        // it creates. Listeners are attached before the load, so device replies can drive the
        // spinner listener.
        initViews();
        setListeners();
        loadEqState();

        setupCommonViews(rootView);
        setTitle(rootView, getString(R.string.marshall_setting_Equaliser).toUpperCase());

        // Registered on each view creation and cleared in onDestroyView, so no callbacks reach a
        // destroyed view.
        EqualiserManager.getInstance().setListener(this::onDeviceEqChanged);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EqualiserManager.getInstance().setListener(null);
    }

    /**
     * Attaches the spinner listener and the one shared seek listener to all five bars.
     */
    public void setListeners() {
        spinnerType.setOnItemSelectedListener(presetSelectedListener);
        seekBass.setOnSeekBarChangeListener(seekChangeListener);
        seekLow.setOnSeekBarChangeListener(seekChangeListener);
        seekMid.setOnSeekBarChangeListener(seekChangeListener);
        seekUpper.setOnSeekBarChangeListener(seekChangeListener);
        seekHigh.setOnSeekBarChangeListener(seekChangeListener);
    }

    @Override
    public void update(Observable observable, Object data) {
        super.update(observable, data);

        // The Uxbridge path gets its values from requestPath replies, so MCU notifications are
        // ignored.
        if (isUxbridge) {
            return;
        }

        if (data == null) {
            return;
        }
        if (data instanceof MCUMsgObject) {
            MCUMsgObject _msg = (MCUMsgObject) data;
            // Only messages whose type compares == to one of the five band key literals are
            // forwarded for display.
            if (_msg.getType() == "Key_Bass" ||
                    _msg.getType() == "Key_Low" ||
                    _msg.getType() == "Key_Mid" ||
                    _msg.getType() == "Key_Upper"||
                    _msg.getType() == "Key_High") {
                onMcuValueRefresh((McuCommand) _msg.getMessage());
            }
        }
    }

    public void loadEqState() {
        // Shows a timed loading dialog, passing 10000, before the first read; the reply handlers
        // hide it.
        WAApplication.instance.showTimedDialog(getActivity(), 10000, null);
        requestEqValues();
    }

    public void initViews() {
        // Hip-Hop and Electronic labels are uppercased here, and presetLabels stores the labels
        // exactly as shown in the spinner.
        presetSpoken = getString(R.string.marshall_setting_SPOKEN);
        presetCustom = getString(R.string.marshall_setting_CUSTOM);
        presetFlat = getString(R.string.marshall_setting_FLAT);
        presetRock = getString(R.string.marshall_setting_ROCK);
        presetMetal = getString(R.string.marshall_setting_METAL);
        presetPop = getString(R.string.marshall_setting_POP);
        presetHipHop = getString(R.string.marshall_setting_Hip_Hop).toUpperCase();
        presetElectronic = getString(R.string.marshall_setting_Electronic).toUpperCase();
        presetJazz = getString(R.string.marshall_setting_JAZZ);

        presetLabels.put(PRESET_NAME_CUSTOM, presetCustom);
        presetLabels.put(PRESET_NAME_FLAT, presetFlat);
        presetLabels.put(PRESET_NAME_ROCK, presetRock);
        presetLabels.put(PRESET_NAME_METAL, presetMetal);
        presetLabels.put(PRESET_NAME_POP, presetPop);
        presetLabels.put(PRESET_NAME_HIPHOP, presetHipHop);
        presetLabels.put(PRESET_NAME_ELECTRONIC, presetElectronic);
        presetLabels.put(PRESET_NAME_JAZZ, presetJazz);
        presetLabels.put(PRESET_NAME_SPOKEN, presetSpoken);

        seekBass = rootView.findViewById(R.id.seeker_bass);
        seekLow = rootView.findViewById(R.id.seeker_low);
        seekMid = rootView.findViewById(R.id.seeker_mid);
        seekUpper = rootView.findViewById(R.id.seeker_upper);
        seekHigh=rootView.findViewById(R.id.seeker_high);

        // A range of 0..10 puts the device's neutral value 0 at the midpoint, 5.
        seekBass.setMax(10);
        seekLow.setMax(10);
        seekMid.setMax(10);
        seekUpper.setMax(10);
        seekHigh.setMax(10);

        spinnerType = rootView.findViewById(R.id.spinner_type);
        // Runs last, because it needs the spinner and all preset labels.
        initPresetSpinner();
    }

    /**
     * Implements SpinnerAdapter directly. Observer registration does nothing, so updateItems
     * notifies no one.
     */
    private class EqPresetAdapter implements SpinnerAdapter {
        private List<String> items;

        public EqPresetAdapter(List<String> items) {
            this.items = items;
        }

        public void updateItems(List<String> items) {
            this.items = items;
        }

        @Override
        public View getDropDownView(int i, View view, ViewGroup viewGroup) {
            ViewHolder holder = null;
            if (view == null) {
                holder = new ViewHolder();
                view = LayoutInflater.from(getContext()).inflate(R.layout.item_frag_product_eq, null);
                holder.label = view.findViewById(R.id.txt_type);
                holder.container = view.findViewById(R.id.background);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            holder.label.setText(items.get(i));
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.label.getLayoutParams();
            if (!StringUtils.isEmpty(items.get(i))) {
                layoutParams.setMargins(0, WAApplication.instance.getResources().getDimensionPixelSize(R.dimen.width_10), 0, WAApplication.instance.getResources().getDimensionPixelSize(R.dimen.width_10));
                holder.label.setLayoutParams(layoutParams);
                holder.container.setVisibility(View.VISIBLE);
                holder.container.setBackground(WAApplication.instance.getResources().getDrawable(R.drawable.item_frag_eq_background));
            } else {
                layoutParams.setMargins(0, WAApplication.instance.getResources().getDimensionPixelSize(R.dimen.width_10), 0, WAApplication.instance.getResources().getDimensionPixelSize(R.dimen.width_10));
                holder.label.setLayoutParams(layoutParams);
                holder.container.setVisibility(View.GONE);
                holder.container.setBackgroundColor(WAApplication.instance.getResources().getColor(R.color.color_404040));
            }
            return view;
        }

        @Override
        public void registerDataSetObserver(DataSetObserver dataSetObserver) {

        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver dataSetObserver) {

        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int i) {
            return items.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder holder;
            if (view == null) {
                holder = new ViewHolder();
                view = LayoutInflater.from(getContext()).inflate(R.layout.item_selected_frag_product_eq, null);
                holder.label = view.findViewById(R.id.txt_type);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            // The closed spinner shows the selected preset, whose entry in items is blank.
            holder.label.setText(basePresetNames.get(i));
            return view;
        }

        @Override
        public int getItemViewType(int i) {
            return 1;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public boolean isEmpty() {
            return false;
        }

        /**
         * Only the dropdown views fill container; getView leaves it null.
         */
        private class ViewHolder {
            public RelativeLayout container;
            public TextView label;
        }
    }
}
