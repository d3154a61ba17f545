/*
 * Runs a background Android service that looks for devices on the phone's Wi-Fi subnet that accept
 * TCP connections on port 8819, and announces each reachable one with an IPSCAN_NOTIFY_DEVICE
 * broadcast, which the receiver registered in onCreate listens for. Two paths feed those
 * broadcasts. IpProbeTask loops on probeExecutor over up to 20 addresses on either side of the
 * phone's own last octet. A Timer queues a ScanEntityTask on fileExecutor every 5 seconds; that
 * task re-probes devices listed in a per-SSID cache file and then rewrites the file. Addresses
 * found by probing wait in DeviceDebugLogManager.pendingDevices until the next ScanEntityTask
 * re-checks them.
 */
package com.galsaza.service.ipscan;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.bravevan.library.smartlinkver2.utils.net.NetUtils;
import com.galsaza.action.log.debug.DebugLog;
import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceItem;
import com.galsaza.service.DeviceDebugLogManager;
import com.galsaza.service.MasterDeviceRegistry;
import com.galsaza.service.ipscan.model.ScanDevice;
import com.galsaza.service.ipscan.util.IpScanHelper;
import com.galsaza.service.ipscan.receiver.IPScanReceiver;
import com.galsaza.utils.WifiUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 扫描局域网,IP地址服务
 *
 */
public class IPScanService extends Service {

    private final String logTag = "MUZO-UI";
    /**
     * fileExecutor runs cache-file tasks and the probes they submit; probeExecutor runs the
     * long-lived IpProbeTask loop, which holds one of its threads, plus each per-address probe.
     */
    private Executor fileExecutor, probeExecutor;
    private Timer timer = null;
    private IPScanReceiver receiver = null;

    /**
     * Replaced on every ScanEntityTask run by the list just read from the cache file, and then
     * pruned in place by that same run.
     */
    private List<ScanDevice> scanEntities = new ArrayList<>();
    /**
     * Loop condition of IpProbeTask: startProbing sets it true and stopProbing sets it false, and
     * the loop ends at its next check.
     */
    private boolean running = true;
    /**
     * TCP port that every reachability check passes to IpScanHelper.canConnect.
     */
    private final int port = 8819;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients can only start this service, not bind to it.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Log.i(logTag, "Scan Service onCreate...");
        fileExecutor = createExecutor();
        probeExecutor = createExecutor();
        receiver = new IPScanReceiver();
        // The receiver is registered before the timer and probe loop start, so it is already
        // listening when their first broadcast is sent.
        registerReceiver(receiver, new IntentFilter("IPSCAN_NOTIFY_DEVICE"));
        schedulePeriodicScan();
        startProbing();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (null != receiver)
            unregisterReceiver(receiver);
        Log.i(logTag, "Scan Service onDestroy...");
        cancelTimer();
        // stopProbing only clears the flag; shutdownNow below interrupts the pool threads, and
        // because interrupted sleeps are only logged, the probe loop exits at its next check of
        // running.
        stopProbing();
        ((ThreadPoolExecutor) fileExecutor).shutdownNow();
        ((ThreadPoolExecutor) probeExecutor).shutdownNow();
    }

    /**
     * Pool of 8 core and 16 maximum threads over a 512-slot queue. Because the queue is bounded,
     * threads beyond the eighth start only after 512 tasks are waiting. A task that arrives when
     * 16 threads are busy and the queue is full goes to the handler below.
     */
    private Executor createExecutor() {
        BlockingQueue<Runnable> q = new ArrayBlockingQueue<>(512);
        ThreadPoolExecutor executor = new ThreadPoolExecutor(8, 16, 5L, TimeUnit.SECONDS, q) {
            @Override
            protected void beforeExecute(Thread t, Runnable r) {
                super.beforeExecute(t, r);
                // Renames the worker at the start of each task with its id and the pool's active
                // count, so log lines show pool load.
                t.setName("Thread " + t.getId() + " (Active: " + getActiveCount() + ")");
            }
        };

        RejectedExecutionHandler rh = new ThreadPoolExecutor.DiscardPolicy() {
            @Override
            public void rejectedExecution(Runnable r, ThreadPoolExecutor e) {
                // On saturation the oldest waiting task is kept, the queue is cleared, and that
                // task is put back; DiscardPolicy then drops the rejected task itself. With 512
                // tasks waiting, 511 of them plus the new one are lost.
                final Runnable droppedRunnable = (Runnable)e.getQueue().peek();
                final BlockingQueue<Runnable> queue = e.getQueue();
                if (queue != null) {
                    queue.clear();
                    if (droppedRunnable != null) {
                        queue.add(droppedRunnable);
                    }
                }
                DebugLog.logError("UpnpLog", "Thread pool saturated, discarding execution of '" + r.getClass() + "', consider raising the maximum pool or queue size");
                super.rejectedExecution(r, e);
            }
        };
        executor.setRejectedExecutionHandler(rh);
        return executor;
    }

    /**
     * 探测本机所在网段附近的IP地址
     */
    private class IpProbeTask implements Runnable {

        /**
         * With a last octet of 10, step idx gives 10+idx and 10-idx, which yields the interleaved
         * list 11, 9, 12, 8, …, 19, 1, 20, 21, …, 30: 29 addresses in all. The list is empty when
         * Wi-Fi is not connected.
         */
        private List<String> buildAddressList() {
            List<String> addresses = new ArrayList<>();
            if (WifiUtils.isWifiConnected()) {
                WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                if (wifiManager != null) {
                    String ssId = wifiManager.getConnectionInfo().getSSID();
                    String localIp = NetUtils.intToIp(wifiManager.getConnectionInfo().getIpAddress());
                    int currentIp = Integer.parseInt(localIp.substring(localIp.lastIndexOf(".") + 1));
                    String half = localIp.substring(0, localIp.lastIndexOf("."));
                    for (int idx = 1; idx < 21; ++idx) {
                        int upperIp = currentIp + idx;
                        int lowerIp = currentIp - idx;
                        // The bounds leave out octet 0 and octets from 254 upward, so near the
                        // edges one side runs short; a last octet of 250 gets only 251 to 253
                        // above.
                        if (upperIp < 254) {
                            String upperAddr = half + "." + upperIp;
                            addresses.add(upperAddr);
                        }

                        if (lowerIp > 0) {
                            String lowerAddr = half + "." + lowerIp;
                            addresses.add(lowerAddr);
                        }
                    }
                }
            }
            return addresses;
        }


        private void probeAddress(final String ip) {
            // Addresses that the registry already maps to a device uuid are not probed again.
            if (com.galsaza.service.MasterDeviceRegistry.uuidToIp.containsValue(ip)) {
                return;
            }

            probeExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    if (IpScanHelper.canConnect(ip, port)) {
                        // Recording the address lets the next ScanEntityTask re-check it through
                        // notifyDevice.
                        DeviceDebugLogManager.pendingDevices.put(ip, ip);
                        Intent broadcastIntent = new Intent("IPSCAN_NOTIFY_DEVICE");
                        broadcastIntent.putExtra("ip", ip);
                        sendBroadcast(broadcastIntent);
                    }
                }
            });
        }

        /**
         * Each pass submits one probe per address, pauses between batches, then rebuilds the list.
         * While the app is in the background, the loop only sleeps in 3-second steps.
         */
        @Override
        public void run() {
            List<String> addresses = buildAddressList();
            int idx = 0;
            while (running) {
                Log.i(logTag, "SCAN THREAD RUNNING...");
                // Leaving the app pauses probing; the loop keeps sleeping and resumes once the
                // app is back in the foreground.
                if (!((WAApplication) getApplication()).isAppInForeground()) {
                    try {
                        Thread.sleep(3000L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    continue;
                }

                if (!addresses.isEmpty()) {
                    for (idx = 0; idx < addresses.size(); ++idx) {
                        String ip = addresses.get(idx);
                        probeAddress(ip);
                        // The condition is true at idx 0, 5, 10, …, so the first probe is followed
                        // by a pause and later ones go out five per pause. For 29 addresses that
                        // is six pauses of 3.3 s (19.8 s), plus the 3 s after the pass.
                        if (idx % 5 == 0) {
                            try {
                                Thread.sleep(3300L);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    try {
                        Thread.sleep(3000L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                } else {
                    try {
                        Thread.sleep(3000L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // Rebuilding each pass picks up a changed local IP, or an empty list after Wi-Fi
                // drops.
                addresses = buildAddressList();
            }
        }
    }

    /**
     * First run after 1 s, then about every 5 s; runs made while the app is in the background do
     * nothing.
     */
    private void schedulePeriodicScan() {
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (!((WAApplication) getApplication()).isAppInForeground()) {
                    return;
                }
                submitFileScan();
            }
        }, 1000, 5000);
    }

    /**
     * A new ScanEntityTask is queued on every tick, whether or not the previous one has finished.
     */
    private void submitFileScan() {
        if (WifiUtils.isWifiConnected()) {
            WifiManager wifiMgr = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (null != wifiMgr) {
                final String ssid = wifiMgr.getConnectionInfo().getSSID();
                String ipAddress = NetUtils.intToIp(wifiMgr.getConnectionInfo().getIpAddress());
                // The cache file is chosen by SSID, so each network keeps its own device list.
                File cacheFile = IpScanHelper.getCacheFile(ssid);
                if (null != fileExecutor)
                    fileExecutor.execute(new ScanEntityTask(cacheFile, ssid, ipAddress));
            }
        }
    }

    private void startProbing() {
        running = true;
        probeExecutor.execute(new IpProbeTask());
    }

    private void stopProbing() {
        running = false;
    }

    private void cancelTimer() {
        if (null != timer) {
            timer.cancel();
        }
    }

    /**
     * Reads the cached devices for one SSID, probes the ones the registry does not know, re-probes
     * addresses left by IpProbeTask, then writes back a merged list.
     */
    private class ScanEntityTask implements Runnable {
        private File entityFile;
        private String ssid;
        private String localIp;

        public ScanEntityTask(File entityFile, String ssid, String localIp) {
            this.entityFile = entityFile;
            this.ssid = ssid;
            this.localIp = localIp;
        }

        /**
         * Only lines containing "@" are used, and their first three "@"-separated tokens fill the
         * ScanDevice in constructor order. A line with fewer tokens throws, which is caught, so
         * that line is skipped. A missing or unreadable file yields the entries read so far,
         * possibly none.
         */
        private List<ScanDevice> readEntities() {
            List<ScanDevice> entities = new ArrayList<>();
            try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(entityFile)))) {
                String temp = null;
                while ((temp = br.readLine()) != null) {
                    if (temp.contains("@")) {
                        String[] tokens = temp.split("@");
                        try {
                            entities.add(new ScanDevice(tokens[0], tokens[1], tokens[2]));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return entities;
        }


        /**
         * Unlike notifyDevice, the broadcast also carries the cached uuids as "uuid" (the UPnP
         * uuid) and "statUUID".
         */
        private void notifyEntity(final ScanDevice device) {
            Log.i(logTag, "entity: " + device.toString());
            fileExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    if (IpScanHelper.canConnect(device.getIp(), port)) {
                        Intent broadcastIntent = new Intent("IPSCAN_NOTIFY_DEVICE");
                        broadcastIntent.putExtra("ip", device.getIp());
                        broadcastIntent.putExtra("uuid", device.getUpnpUuid());
                        broadcastIntent.putExtra("statUUID", device.getUuid());
                        sendBroadcast(broadcastIntent);
                    }
                }
            });
        }

        /**
         * Drops the address at once if IpScanHelper.isSameHost rejects it against the local IP.
         * Otherwise the queued task checks the registry before probing, so a device registered
         * since then is not announced again.
         */
        private void notifyDevice(final String ip) {

            if(!IpScanHelper.isSameHost(ip,localIp)){
                return;
            }

            Log.i(logTag, "devIp: " + ip);
            fileExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    if (com.galsaza.service.MasterDeviceRegistry.uuidToIp.containsValue(ip)) {
                        return;
                    }

                    if (IpScanHelper.canConnect(ip, port)) {
                        Intent broadcastIntent = new Intent("IPSCAN_NOTIFY_DEVICE");
                        broadcastIntent.putExtra("ip", ip);
                        sendBroadcast(broadcastIntent);
                    }
                }
            });
        }

        @Override
        public void run() {
            // scanEntities becomes this same list object, so the removals further down also change
            // the shared field.
            List<ScanDevice> entities = readEntities();
            Log.i(logTag, "ipScanEntities: " + entities);
            scanEntities = entities;
            for (int i = 0; i < entities.size(); i++) {
                // A single entry that fails isSameHost deletes the SSID's cache file and ends this
                // run, so no file is rewritten until later runs build one again.
                ScanDevice entity = entities.get(i);
                //IP网段设备过滤
                if(!IpScanHelper.isSameHost(entity.getIp(),localIp)){
                    IpScanHelper.deleteCacheFile(ssid);
                    return;
                }

                if (!TextUtils.isEmpty(entity.getIp())) {
                    // An unknown device gets a probe and a notification; a known one adopts the
                    // registry's current IP, so its line is rewritten with the fresh address.
                    DeviceItem devItem = MasterDeviceRegistry.getInstance().findDevice(entity.getUpnpUuid());
                    if (null == devItem) {
                        notifyEntity(entity);
                    } else {
                        if (!entity.getIp().equals(devItem.IP)) {
                            entity.setIp(devItem.IP);
                        }
                    }
                }
            }

            // Entries are not removed from pendingDevices here, so each later run offers them
            // again; ones the registry already maps are skipped inside notifyDevice's task.
            if (!DeviceDebugLogManager.pendingDevices.isEmpty()) {
                for (Map.Entry<String, String> pair : DeviceDebugLogManager.pendingDevices.entrySet()) {
                    notifyDevice(pair.getKey());
                }
            }

            StringBuffer cacheBuffer = new StringBuffer();
            Map<String, Integer> deviceMap = new HashMap<>();
            StringBuffer fileBuffer = new StringBuffer();

            /**
             * 已知设备列表
             */
            List<DeviceItem> appendedEntities = com.galsaza.service.MasterDeviceRegistry.getInstance().getDevices();
            // Registry devices are buffered separately and marked with count 1 in deviceMap, so
            // both loops below leave out their UPnP uuids.
            if (!appendedEntities.isEmpty()) {
                for (int ii = 0; ii < appendedEntities.size(); ++ii) {
                    ScanDevice entity = new ScanDevice(appendedEntities.get(ii).IP, appendedEntities.get(ii).uuid, appendedEntities.get(ii).devStatus.uuid);
                    fileBuffer.append(entity.toString()).append("\r\n");
                    deviceMap.put(entity.getUpnpUuid(), 1);
                }
            }



            if (!scanEntities.isEmpty()) {
                // Walking backwards keeps the last cached line for each UPnP uuid. If the file
                // holds A then B with the same uuid, B at i=1 is kept and marked, and A at i=0
                // sees count 1 and is removed. Entries already in IpScanHelper.devices are also
                // removed. Only kept entries with ip and both uuids non-empty are buffered.
                for (int i = scanEntities.size() - 1; i >= 0 && i < scanEntities.size(); i--) {
                    ScanDevice entity = scanEntities.get(i);

                    int deviceFinalCount = null == deviceMap.get(entity.getUpnpUuid()) ? 0 : deviceMap.get(entity.getUpnpUuid());
                    if (!IpScanHelper.devices.containsKey(entity.getUpnpUuid()) && deviceFinalCount <= 0) {
                        deviceMap.put(entity.getUpnpUuid(), ++deviceFinalCount);

                        if (!TextUtils.isEmpty(entity.getIp()) &&
                                !TextUtils.isEmpty(entity.getUpnpUuid()) && !TextUtils.isEmpty(entity.getUuid())) {
                            cacheBuffer.append(entity.toString()).append("\r\n");
                        }
                    } else {
                        if (i < scanEntities.size()) {
                            // Removing at i while counting down leaves every lower index
                            // unchanged, so the walk stays in step.
                            scanEntities.remove(i);
                        } else {
                            break;
                        }

                    }
                }
            }

            /**
             * 缓存文件表中没有,但是需要将现有的IP扫描设备存入缓存设备中
             */


            if (!IpScanHelper.devices.isEmpty()) {
                // Scanned devices are added unless the registry already holds their UPnP uuid or a
                // field is empty; they are not marked in deviceMap.
                for (Map.Entry<String, ScanDevice> pair : IpScanHelper.devices.entrySet()) {
                    ScanDevice entity = pair.getValue();

                    int deviceFinalCount = null == deviceMap.get(entity.getUpnpUuid()) ? 0 : deviceMap.get(entity.getUpnpUuid());
                    if (deviceFinalCount <= 0 && !TextUtils.isEmpty(entity.getIp()) &&
                            !TextUtils.isEmpty(entity.getUpnpUuid()) && !TextUtils.isEmpty(entity.getUuid())) {
                        cacheBuffer.append(entity.toString()).append("\r\n");
                    }
                }
            }


            /**
             * 将已经连接的设备追加到缓存文件末尾
             */

            cacheBuffer.append(fileBuffer.toString());
            // Resulting file order: surviving cache entries (reverse of file order), then
            // IpScanHelper.devices, then registry devices. Registry lines are written without the
            // empty-field check.
            IpScanHelper.writeCacheFile(cacheBuffer.toString(), ssid);
        }
    }
}
