/*
 * Drives the wait-and-setup phase of a direct device link. After the view is built, a background
 * thread checks every 2.5 s whether the last selected device has appeared in the device registry
 * with netstat 2. It gives up and shows the connect-failed step once 80 s have passed. When the
 * device is found, the fragment sends a silence-upgrade command and starts a 5 s UPnP status poll
 * that refreshes the device's status. It also starts a 10 s countdown whose once-per-second ticks
 * decide between the firmware-upgrade step and the rename step. onDestroyView stops the thread,
 * the timer and any pending polls.
 */
package com.galsaza.view.pagesmsccontent.easylink.directlink;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.galsaza.action.log.debug.DebugLog;
import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceItem;
import com.galsaza.model.DeviceListHolder;
import com.galsaza.model.DeviceProperty;
import com.galsaza.service.DlnaDeviceSession;
import com.galsaza.service.MasterDeviceRegistry;
import com.galsaza.service.callback.DeviceStatusCallback;
import com.galsaza.utils.WifiUtils;
import com.galsaza.action.command.DeviceCommands;
import com.galsaza.utils.http.EmptyCallback;
import com.galsaza.view.pagesmsccontent.easylink.LinkDeviceAddActivity;
import com.galsaza.view.pagesmsccontent.firmware.FirmwareInfo;
import com.galsaza.view.pagesmsccontent.firmware.FirmwareInfoFactory;
import com.zoundindustries.marshallvoice.R;

import java.util.Map;

import org.teleal.cling.model.meta.Device;

public class DirectResearchFragment extends DirectLinkBaseFragment
{
    /**
     * Main-looper handler with no message handling of its own; it only carries the delayed
     * status-poll callbacks, and clearing its callbacks is what ends the poll chain.
     */
    Handler handler = new Handler(Looper.getMainLooper())
    {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
        }
    };

    private ImageView loadAnim;
    private TextView connectingText;

    /**
     * Created in initViews before the status thread can start, so it already exists when
     * startDeviceSetup calls start() on it.
     */
    private ConnectCheckTimer timer;

    /**
     * Starts as the application's lastDevice and is replaced by the registry's entry once that
     * entry reports netstat 2; setup, polling and silence-upgrade all act on it.
     */
    private DeviceItem device;
    /**
     * Baseline update_check_count taken at setup start; stays 0 if the device had no status then.
     */
    private int checkCount;

    /**
     * Without a lastDevice nothing starts, so the screen keeps spinning and neither the failure
     * nor the setup step is ever reached.
     */
    private void loadCurrentDevice() {
        device = WAApplication.instance.lastDevice;
        if (device == null) {
            return;
        }
        startStatusThread();

    }

    /**
     * Runs only while running is true; it ends on success, on timeout, or after setRunning(false),
     * which takes effect only after the current 2.5 s sleep.
     */
    class WifiStatusThread extends Thread {
        /**
         * Volatile because onDestroyView clears it from the main thread while run() reads it on
         * this thread.
         */
        private volatile boolean running = true;

        public void setRunning(boolean running) {
            this.running = running;
        }

        @Override
        public void run() {
            final int checkGap = 2500;
            final int timeout = 80000;
            long startTime = -1;
            while (running) {
                try {
                    // An interrupt is only logged; the loop goes on and checks running again.
                    sleep(checkGap);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // startTime is set after the first sleep, so the checks see 2500, 5000 … 80000 ms
                // elapsed; 80000 is not greater than the timeout, so failure is shown at the 82500
                // ms check.
                if (startTime > 0 && (System.currentTimeMillis() - startTime > timeout)) {
                    // With no activity attached the thread just ends without showing any step.
                    if (getActivity() == null) {
                        return;
                    }
                    DebugLog.logTagged("DIRECT_LINK", " FragDirectResearch_Android_O  WifiStatusThread---    timeout 60s");
                    DebugLog.logTagged("DIRECT_LINK", " FragDirectResearch_Android_O  WifiStatusThread--- finished");
                    ((LinkDeviceAddActivity) getActivity()).showStep(LinkDeviceAddActivity.STEPLINK.LINK_DIRECT_CONNECT_FAILED);
                    return;
                }

                // The current Wi-Fi SSID is only logged; success depends solely on the registry
                // lookup below.
                String current = WAApplication.stripQuotes(WifiUtils.getConnectionInfo().getSSID());
                if (startTime < 0) {
                    startTime = System.currentTimeMillis();
                }
                DebugLog.logTagged("DIRECT_LINK", " FragDirectResearch_Android_O  WifiStatusThread--- connected to wifi: " + current + "  pass " + (System.currentTimeMillis() - startTime) + "ms");

                // Looks the device up by the UUID remembered before the phone switched networks;
                // null means it has not been discovered yet.
                DeviceItem connectedDevice = MasterDeviceRegistry.getInstance().findDevice(device.uuid);
                if (connectedDevice != null) {
                    int stat = connectedDevice.devStatus.netstat;
                    DebugLog.logTagged("DIRECT_LINK", " FragDirectResearch_Android_O  WifiStatusThread--- netstat: " + stat);
                    // Any other netstat is logged and the loop keeps waiting until the timeout.
                    if (stat == 2) {
                        DebugLog.logTagged("DIRECT_LINK", " FragDirectResearch_Android_O  WifiStatusThread--- device online success: " + connectedDevice.ssidName + " netstat: " + stat + "   ip:" + connectedDevice.IP);
                        LinkDeviceAddActivity activity = (LinkDeviceAddActivity) getActivity();
                        if (activity == null) {
                            return;
                        }
                        // The registry's object replaces the old one in the fragment, the
                        // application and the activity, so the poll updates and the timer's reads
                        // act on the object handed to setSelectedDevice.
                        device = connectedDevice;
                        WAApplication.instance.lastDevice = connectedDevice;
                        activity.setSelectedDevice(connectedDevice);
                        // Stops the loop before setup starts, so setup is triggered only once.
                        running = false;
                        startDeviceSetup();
                    }
                    else
                    {
                        DebugLog.logTagged("DIRECT_LINK", " FragDirectResearch_Android_O  WifiStatusThread--- device online success: " + connectedDevice.ssidName + " has not connected to internet");
                    }
                } else {
                    DebugLog.logTagged("DIRECT_LINK", " FragDirectResearch_Android_O  WifiStatusThread--- device not online, go on...");
                }
            }
            DebugLog.logTagged("DIRECT_LINK", " FragDirectResearch_Android_O  WifiStatusThread--- finished");
        }
    }

    /**
     * Does nothing unless a LinkDeviceAddActivity is attached; it sets the shared linkInProgress
     * flag before any device work.
     */
    private void startDeviceSetup() {
        if(getActivity()!=null && getActivity() instanceof LinkDeviceAddActivity) {
            LinkDeviceAddActivity.linkInProgress = true;

            if (device.devStatus != null) {
                // The baseline must be read before polling starts, because each poll replaces
                // devStatus with a fresh value.
                checkCount = device.devStatus.update_check_count;
            }

            // The command is sent, the status poll is started, and then the 10 s countdown begins
            // checking the polled status.
            setSilenceUpgrade();
            pollDeviceStatus();
            timer.start();
        }
    }

    /**
     * Reschedules itself every 5000 ms after both success and failure, so the chain stops only
     * when the handler's pending callbacks are cleared. If the UPnP device is not listed,
     * nothing is queried and the chain ends.
     */
    private void pollDeviceStatus() {
        Device upnpDevice = DeviceListHolder.getInstance().findDevice(device.uuid);
        if (upnpDevice != null) {
            DlnaDeviceSession.queryDeviceInfo(upnpDevice, new DeviceStatusCallback() {
                @Override
                public void onFailure(Throwable error) {
                    // Poll again after 5 seconds
                    handler.postDelayed(() -> retryPoll(), 5000);
                }

                @Override
                public void onSuccess(Map data) {
                    if (data.containsKey("Status")) {
                        String status = data.get("Status").toString();
                        // Only a response with a Status entry replaces devStatus; otherwise the
                        // old status stays and the next poll is still scheduled.
                        DeviceProperty property = DeviceProperty.withJsonConvert(status);
                        // Update device's status property
                        device.devStatus = property;
                    }
                    // Poll again after 5 seconds
                    handler.postDelayed(() -> pollNext(), 5000);
                }

                private void retryPoll() {
                    pollDeviceStatus();
                }

                private void pollNext() {
                    pollDeviceStatus();
                }
            });
        }
    }

    private View rootView = null;

    /**
     * Reset to null in onDestroyView, so a recreated view can start a fresh thread.
     */
    WifiStatusThread statusThread = null;

    /**
     * The null check keeps repeated onCreateView calls from starting a second thread while one
     * exists.
     */
    private void startStatusThread() {
        if(statusThread==null) {
            statusThread = new WifiStatusThread();
            statusThread.start();
        }



    }

    /**
     * countdown timer
     */
    private class ConnectCheckTimer extends CountDownTimer {
        public ConnectCheckTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            // The silence-upgrade command is sent again before leaving. Clearing the handler stops
            // the status poll chain before the rename step is shown.
            setSilenceUpgrade();
        	handler.removeCallbacksAndMessages(null);
        	 ((LinkDeviceAddActivity) getActivity()).showStep(LinkDeviceAddActivity.STEPLINK.LINK_DIRECT_RENAME_DEVICE);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Runs about once per second for 10 s. A pending firmware upgrade wins first.
            // Otherwise, if update_check_count is not -1 and has risen above the baseline (for
            // example 3 to 4), the timer stops and onFinish runs at once.
            DeviceItem currentDevice = ((LinkDeviceAddActivity) getActivity()).getSelectedDevice();
            FirmwareInfo firmwareInfo = FirmwareInfoFactory.create(currentDevice);

			if (currentDevice != null
					&& currentDevice.devStatus.hasNewVersion()
					&& firmwareInfo != null) {
				DebugLog.logWarning("DIRECT_LINK",  "FragBLEConnConfig---Need Upgrade");
                ((LinkDeviceAddActivity) getActivity()).setStepState(firmwareInfo);
				((LinkDeviceAddActivity) getActivity()).showStep(LinkDeviceAddActivity.STEPLINK.LINK_UPGRADE_START);
                timer.cancel();
                handler.removeCallbacksAndMessages(null);
			}else if(currentDevice != null && currentDevice.devStatus != null ){
				if(currentDevice.devStatus.update_check_count!=-1){
					DebugLog.logWarning("BLE_LINK","old checkout count: " + checkCount +"current count: " + currentDevice.devStatus.update_check_count);
					if(currentDevice.devStatus.update_check_count>checkCount){
						DebugLog.logWarning("BLE_LINK","no ota upgrade");
						timer.cancel();
						onFinish();
					}
				}
			}
        }
    }



    private void clearAnimationState()
    {
    }


    public void initViews()
    {
        // 10000 ms total with a 1000 ms interval gives about ten onTick calls before onFinish.
        timer = new ConnectCheckTimer(10000, 1000);

        connectingText = rootView.findViewById(R.id.txt_connecting);
        loadAnim = rootView.findViewById(R.id.anim_load);

        setMoreVisible(rootView, false);
        setBackVisible(rootView, false);

        initStatusText(rootView);

        // Must come after the timer is created, because the status thread it starts may reach
        // timer.start().
        loadCurrentDevice();
    }

    public void onLayoutReady()
    {

    }

    public void startLoadingAnimation()
    {
        // One full turn every 1500 ms around the view's centre, repeated without end at constant
        // speed.
        RotateAnimation rotateAnimation = new RotateAnimation(0, 360, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        rotateAnimation.setDuration(1500);
        rotateAnimation.setInterpolator(new LinearInterpolator());
        if(loadAnim != null)
        {
            loadAnim.setAnimation(rotateAnimation);
        }

        clearAnimationState();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The inflated view is kept and reused, but initViews still runs on every call and creates
        // a new timer each time.
        if(rootView == null)
        {
            rootView = inflater.inflate(R.layout.frag_direct_research_android_o, null);
        }

        initViews();
        onLayoutReady();
        startLoadingAnimation();

        return rootView;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        DebugLog.logTagged("DIRECT_LINK", " FragDirectResearch_Android_O onDestroyView");
        // Dropping the reference lets the next view creation start a new thread while the old one
        // exits after its sleep.
        if (statusThread != null) {
            statusThread.setRunning(false);
            statusThread = null;
        }
        if (timer != null) {
            timer.cancel();
        }
        handler.removeCallbacksAndMessages(null);
    }
    
    /**
     * Sends the silence-upgrade command with two fixed arguments to the current device; the result
     * is only logged.
     */
    private void setSilenceUpgrade(){
		DeviceCommands.sendSilenceUpgrade(device, "2:0", "5:0", new EmptyCallback(){

			@Override
			public void onFailure(Exception error) {
				super.onFailure(error);
				DebugLog.logWarning("UPGRADE","---set silence upgrade fail");
			}

			@Override
			public void onSuccess(Object result) {
				super.onSuccess(result);
				DebugLog.logTagged("UPGRADE","---set silence upgrade success");
			}
		});
	}
}
