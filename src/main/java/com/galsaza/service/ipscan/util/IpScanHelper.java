/*
 * Static helpers shared by the IP scan: an "ipscan" cache directory created when the class loads,
 * a map of announced devices, IPv4 parsing and subnet comparison, a TCP reachability check and
 * project-name filters. Cache files are created, overwritten and deleted under one shared lock.
 */
package com.galsaza.service.ipscan.util;

import android.text.TextUtils;
import android.util.Log;

import com.galsaza.app.WAApplication;
import com.galsaza.service.ipscan.model.ScanDevice;
import com.galsaza.utils.bits.BitUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

public class IpScanHelper
{
    /**
     * Reads WAApplication.instance during class initialisation, so that instance must be set
     * before this class is first touched.
     */
    public static final String cacheDir = WAApplication.instance.getCacheDir().getAbsolutePath() + File.separator + "ipscan";

    static {
        File dir = new File(cacheDir);
        if (!dir.exists() || !dir.isDirectory()) {
            // The result of mkdirs is ignored; if creation fails, later file operations fail
            // instead.
            dir.mkdirs();
        }
    }

    /**
     * Must be reentrant: writeCacheFile holds it while getCacheFile may take it
     * again in createFileIfAbsent.
     */
    private static ReentrantLock lock = new ReentrantLock();
    /**
     * Keyed by UPnP UUID and filled by IPScanReceiver; announcing the same UUID again replaces the
     * stored device.
     */
    public static ConcurrentHashMap<String, ScanDevice> devices = new ConcurrentHashMap<String, ScanDevice>();

    public static int ipToInt(String ipAddress) {
        // Returns 0 unless there are exactly four dot-separated parts; a non-numeric part throws
        // NumberFormatException and values above 255 wrap in the byte cast, e.g. 256 becomes 0.
        String[] ipParts = ipAddress.split("\\.");
        if (ipParts.length != 4) {
            return 0;
        }
        byte[] ipRawBytes = new byte[ipParts.length];
        for (int i = 0, l = ipRawBytes.length; i < l; i++) {
            ipRawBytes[i] = (byte) Integer.parseInt(ipParts[i]);
        }
        return packBytes(ipRawBytes);
    }


    public static boolean canConnect(String ip, int port){
        long st = System.currentTimeMillis();
        InetSocketAddress address= new InetSocketAddress(ip,port);
        Socket socket = new Socket();
        boolean isconnect = false;
        try {
            // Gives up after 3000 ms; any failure, including a timeout, leaves isconnect false,
            // and the socket is closed in every case.
            socket.connect(address,3000);
            isconnect = socket.isConnected();
        } catch (AssertionError e){
            e.printStackTrace();
        } catch (Exception e){
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        long time = System.currentTimeMillis() - st;
        // Attempts taking more than three seconds are logged with their duration.
        if(time > 1000*3){
            Log.i("MUZO-UI","connect: " + ip+" sped time: " +time);
        }
        Log.i("MUZO-UI","connect: " + ip+" " + port +" isconnect: " +isconnect);
        return isconnect;
    }


    // Packs the four octets little-endian: the first octet ends up in the lowest byte.
    private static int packBytes(byte[] bytes) {
        int ret = 0;
        // Masking is needed because bytes are signed: (byte)192 is -64 and would otherwise fill
        // the upper bits with ones.
        ret = bytes[0] & 0xFF;
        ret |= ((bytes[1] << 8) & 0xFF00);
        ret |= ((bytes[2] << 16) & 0xFF0000);
        ret |= ((bytes[3] << 24) & 0xFF000000);

        return ret;
    }

    public static File createFileIfAbsent(String path){
        // Only creation is guarded; a failed createNewFile is printed and the File is still
        // returned.
        IpScanHelper.lock.lock();
        File file = new File(path);
        if(!file.exists()){
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        IpScanHelper.lock.unlock();
        return file;
    }

    public static File getCacheFile(String path){
        if (path == null){
            return null;
        }
        // Paths are relative to cacheDir; null returns null without touching the disk.
        path = IpScanHelper.cacheDir+ File.separator+path;
        File file = new File(path);
        // The existence check runs without the lock; only creation in createFileIfAbsent takes it.
        if (file.exists()){
            return file;
        }
        return createFileIfAbsent(path);
    }


    // Compares the lowest 24 bits, i.e. the first three octets of both addresses.
    public static boolean isSameHost(String ip1 ,String ip2){
        long a_long = BitUtil.widen(IpScanHelper.ipToInt(ip1));
        long b_long = BitUtil.widen(IpScanHelper.ipToInt(ip2));

        int a = (int) (a_long & 0x00FFFFFF);
        int b = (int) (b_long & 0x00FFFFFF);
        return a == b;
    }

    public static boolean isKnownProject(String project){
        if(TextUtils.isEmpty(project)){
            return false;
        }
        // Case-sensitive prefix match; IPScanReceiver drops any device whose project matches.
        boolean isknown = project.startsWith("HMDX") ||
                          project.startsWith("bk") ||
                          project.startsWith("HX-P590") ||
                          project.startsWith("HX-P790") ||
                          project.startsWith("HX-W200");

        return isknown;
    }

    public static boolean isBrandProduct(String project){
        if(TextUtils.isEmpty(project)){
            return false;
        }
        // Case-insensitive substring match, so a project such as "acton_ii" qualifies.
        boolean isknown = project.toUpperCase().contains("Stanmore".toUpperCase()) ||
                          project.toUpperCase().contains("Acton".toUpperCase()) ||
                          project.toUpperCase().contains("Marshall".toUpperCase());
        return isknown;
    }

    public static void deleteCacheFile(String path)
    {
        lock.lock();
        // A null path does nothing, and the result of delete is ignored.
        File f = path == null ? null : new File(IpScanHelper.cacheDir + File.separator + path);
        if(f != null){
            // The file is removed now if it exists; a missing file is not created.
            f.delete();
        }
        lock.unlock();
    }

    public static void writeCacheFile(String fileData, String path) {
        // Logs the full content before writing.
        Log.i("MUZO-UI","writeHistoryData: " + fileData);
        lock.lock();
        File f = getCacheFile(path);
        FileOutputStream fos = null;
        try {
            // Opening with append false replaces any earlier content; a null file from a null path
            // throws here and is caught below.
            fos = new FileOutputStream(f, false);
            // Uses the platform default charset for the bytes written.
            fos.write(fileData.getBytes());
            fos.flush();
        } catch (AssertionError e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }  finally {
            try {
                if (fos != null)
                    fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        lock.unlock();
    }


}
