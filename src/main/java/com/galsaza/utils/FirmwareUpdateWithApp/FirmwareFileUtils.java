/*
 * Checks downloaded firmware files against a per-device md5.txt checksum list and offers small
 * helpers for reading, writing and deleting files. verifyMd5 loads md5.txt through readBytes and
 * resolves each listed name inside the device directory. It confines each name there with
 * isInsideDir and compares the hash from FileHashUtils. readBytes and writeText only print I/O
 * errors, so callers see just an empty array or an unchanged file.
 */
package com.galsaza.utils.FirmwareUpdateWithApp;

import com.galsaza.action.log.AppLogger;
import com.galsaza.action.log.LogFileUtils;
import com.galsaza.model.DeviceItem;
import com.galsaza.utils.StringUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * 文件工具类
 */
public class FirmwareFileUtils {
    public static Object lock = new Object();
    public static void deleteVerifiedFile(File deletefile) {
        if (deletefile == null) {
            return;
        }
        LogFileUtils.FileUtils.deleteFile(deletefile);
        AppLogger.DebugLog.logUi("Exception of md5Verify cause deleteFile run");
    }
    
    /**
     * Returns true only when md5.txt exists, is non-empty, and no listed file that exists has a
     * different hash; absent files are skipped. The directory is the first 8 non-whitespace UUID
     * characters plus the project, so UUID "abcd 1234 ..." with project "X" gives "abcd1234X". A
     * UUID with fewer than 8 such characters throws StringIndexOutOfBoundsException.
     */
    public static boolean verifyMd5(DeviceItem deviceItem) {
        String xmlName = deviceItem.devStatus.uuid.replaceAll("\\s*", "").substring(0, 8)+deviceItem.project;
        File file = new File(FirmwarePaths.rootDir+ "/" + xmlName + "/md5.txt");
        if(file.exists()){
            byte[] data = readBytes(FirmwarePaths.rootDir+ "/" + xmlName + "/md5.txt");
            String text = null;
            try {
                text = new String(data, "UTF8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return false;
            }
            if(!StringUtils.isEmpty(text)){
                String[] lines = text.split("\n");
                for(int line = 0; line < lines.length; line++) {
                    // Each line is expected as a hash, two spaces, then a relative file name, the
                    // layout md5sum writes; a line without that separator throws on s[1], which
                    // marks md5.txt for deletion at JVM exit and moves on to the next line.
                    String[] s = lines[line].split("  ");
                    try {
                        String key = s[0];
                        String value = s[1];
                        File file2 = new File(FirmwarePaths.rootDir+ "/" + xmlName + "/" +value );
                        if(!isInsideDir(new File(FirmwarePaths.rootDir+ "/" + xmlName), file2)){
                            AppLogger.DebugLog.logUi("md5Verify  path outside firmware dir: "+value);
                            return false;
                        }
                        if(file2.exists()){
                            String md5 = FileHashUtils.getFileMd5(file2);
                            if(!md5.equals(key)){
                                AppLogger.DebugLog.logUi("md5Verify  not equal "+file2.getAbsolutePath()+"-----"+md5 +"------"+key);
                                return false;
                            }
                        }else{
                            continue;
                        }
                    } catch (Exception e) {
                        AppLogger.DebugLog.logUi("md5Verify  Exception e: "+e);
                        file.deleteOnExit();
                        continue;
                    }
                }
            }else{
                return false;
            }
        }else{
            return false;
        }
        return true;
    }
    private static boolean isInsideDir(File dir, File target) {
        try {
            // The trailing separator stops a sibling such as "abcd1234Xold" from passing as inside
            // "abcd1234X"; canonical paths resolve ".." segments and symbolic links before the
            // prefix test.
            String base = dir.getCanonicalPath() + File.separator;
            return target.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    public static byte[] readBytes(String path)  {
        try (BufferedInputStream in = new BufferedInputStream(new FileInputStream(path))) {
            ByteArrayOutputStream out = new ByteArrayOutputStream(1024);
            byte[] temp = new byte[1024];
            int size = 0;
            while ((size = in.read(temp)) != -1) {
                out.write(temp, 0, size);
            }
            in.close();
            byte[] content = out.toByteArray();
            out.close();
            return content;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // A missing file and a read error both end here, so the result cannot be told apart from
        // an empty file.
        return new byte[0];
    }
    
    public static void writeText(String text, String path) {
        // FileWriter truncates any existing file and encodes with the platform default charset.
        try (FileWriter fileWriter = new FileWriter(path)) {
            fileWriter.write(text, 0, text.length());
            fileWriter.flush();
            fileWriter.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
