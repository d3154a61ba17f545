/*
 * Checks devices for newer firmware on a background worker thread and caches the files it
 * downloads in a folder for each device. Callers put devices into a shared static queue. The
 * worker started by the constructor takes one device at a time and runs checkFirmware on it.
 * checkFirmware builds the device's folder and refreshes the products list, the device's
 * product.xml and the image, but only after the check interval has passed. It then reads the
 * image's release line and productinfo.txt. updateDownloadRecord and verifyFirmware depend on the
 * fields that checkFirmware sets, so they only make sense after it. The static stopped flag blocks
 * queueing and ends checks early.
 */
package com.galsaza.utils.FirmwareUpdateWithApp;

import android.content.Context;
import android.text.TextUtils;

import com.galsaza.action.command.DeviceCommands;
import com.galsaza.action.log.AppLogger;
import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceItem;
import com.galsaza.utils.NetworkUtils;
import com.galsaza.utils.StringUtils;
import com.galsaza.utils.http.EmptyCallback;
import com.galsaza.utils.http.HttpClient2;
import com.galsaza.utils.http.HttpResult;
import com.galsaza.utils.http.PlainHttpClient;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Scanner;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import config.AppConfig;

public class FirmwareChecker {

    /**
     * Built by the first constructor call and shared by every instance afterwards; it loops
     * forever and sleeps 10 s whenever the queue is empty or stopped is set.
     */
    public static Runnable checkTask;
    /**
     * Replaced only when null or no longer alive, so creating more checkers does not start a
     * second worker while the first is running.
     */
    public static Thread updateThread;
    /**
     * Devices waiting to be checked; addToQueue skips a device the queue already contains by
     * equals, and the worker removes one device per pass.
     */
    public static ConcurrentLinkedQueue<DeviceItem> pendingDevices = new ConcurrentLinkedQueue<DeviceItem>();
    /**
     * When true, addToQueue accepts nothing, the worker idles and checkFirmware returns at its
     * next stop check.
     */
    public static boolean stopped = false;
    // four hours
    static long checkIntervalMs = 14400000L;
    static HashMap firmwareMap = new HashMap();
    /**
     * Value of the "finish" key in productinfo.txt; verifyFirmware treats any value containing
     * "YES" as a completed download.
     */
    String finishFlag;
    Context context = null;

    /**
     * Device MCU version with the dots removed, e.g. "1.2.3" becomes 123; set to 0 when the string
     * is empty or not numeric.
     */
    int boxMcuVersion = 0;
    /**
     * Built the same way from mcu_ver_new; it keeps its previous value when that string is empty
     * and becomes 0 when parsing fails.
     */
    int serverMcuVersion = 0;
    DeviceItem device;
    /**
     * Folder for one device under FirmwarePaths.rootDir, named from the first eight uuid
     * characters followed by the project id.
     */
    File firmwareDir;
    File recordFile;
    String productXmlPath;
    String firmwareFilePath;
    /**
     * Line that follows the first line containing "release" in the downloaded image, trimmed.
     */
    String latestRelease;
    /**
     * "release" value from productinfo.txt; it is compared as an integer with latestRelease.
     */
    String localRelease;
    /**
     * Read from the device and used only in log output.
     */
    String boxRelease;
    DocumentBuilderFactory documentBuilderFactory;
    DocumentBuilder documentBuilder;

    XPathFactory xPathFactory;
    XPath xPath;


    /**
     * Builds the XML parser and XPath used by all the reading methods, then makes sure the worker
     * thread is running.
     */
    public FirmwareChecker(Context context) {
        this.context = context;
        try {
            documentBuilderFactory = DocumentBuilderFactory.newInstance();
            documentBuilderFactory.setIgnoringElementContentWhitespace(true);
            // A parser that rejects these features only logs the error and keeps its default
            // behaviour.
            try {
                // Refuse external entities in downloaded XML where the parser supports it
                documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (ParserConfigurationException e) {
                e.printStackTrace();
            }
            documentBuilder = documentBuilderFactory.newDocumentBuilder();
            xPathFactory = XPathFactory.newInstance();
            xPath = xPathFactory.newXPath();
        } catch (ParserConfigurationException e1) {
            e1.printStackTrace();
        }

        // The anonymous runnable captures the checker that created it first, so every later check
        // runs checkFirmware on that instance.
        if (checkTask == null) {
            checkTask = new Runnable() {

                @Override
                public void run() {
                    while (true) {
                        if (pendingDevices.isEmpty() || stopped) {
                            try {
                                Thread.sleep(10 * 1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            continue;
                        }
                        try {
                            // Devices with a null Name are taken off the queue without being
                            // checked.
                            DeviceItem device = pendingDevices.poll();
                            if (device != null && device.Name != null) {
                                AppLogger.logTagged("ACME-UI firmware", "start check " + device.Name);
                                checkFirmware(device);
                            }
                            // Waits ten seconds between devices even after a successful check.
                            Thread.sleep(10 * 1000);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            };
        }

        if (null == updateThread || !updateThread.isAlive()) {
            updateThread = new Thread(checkTask);
            updateThread.start();
        }

    }

    public static void addToQueue(DeviceItem device) {
        if (!pendingDevices.contains(device) && !stopped) {
            pendingDevices.offer(device);
            if (device.Name != null)
                AppLogger.logTagged("ACME-UI firmware", "add " + device.Name);
        }
    }

    /**
     * Deletes every entry in the folder except product.xml and productinfo.txt.
     */
    private void clearOldFiles(File rootDir) {

        File[] files = rootDir.listFiles(new FileFilter() {

            @Override
            public boolean accept(File pathname) {
                String name = pathname.getName();
                if (name.equals("product.xml"))
                    return false;
                if (name.equals("productinfo.txt"))
                    return false;
                return true;
            }
        });

        for (File file : files) {
            file.delete();
        }
    }

    /**
     * Clears the update flag only while the device reports a new version; otherwise the flag is
     * left as it is.
     */
    private void resetUpdateFlag(DeviceItem device) {
        if (device.devStatus.hasNewVersion()) {
            device.devInfoExt.setVerUpdateFlag(0);
        }
    }

    /**
     * Collects the text of the root's direct child elements whose text starts with "http"; it
     * returns an empty list when the file cannot be read or parsed.
     */
    private ArrayList<String> readUrlList(String path) {
        ArrayList<String> result = new ArrayList<String>();
        try {

            FileInputStream fs = new FileInputStream(path);
            Document productDoc;
            try {
                productDoc = documentBuilder.parse(fs);
            } finally {
                fs.close();
            }
            Element root = productDoc.getDocumentElement();
            if (root == null)
                return result;

            NodeList urls = root.getChildNodes();
            for (int i = 0; i < urls.getLength(); i++) {
                Node item = urls.item(i);
                if (item == null) {
                    continue;
                }
                if (item.getNodeType() == Node.ELEMENT_NODE) {
                    if (item.getTextContent().startsWith("http")) {
                        result.add(item.getTextContent());
                    }
                }
            }

        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Lazily creates one checker bound to the application context; the method is synchronized, so
     * concurrent first callers get the same instance, and creating it also starts the worker.
     */
    public static synchronized FirmwareChecker getInstance() {
        if (instance == null) {
            instance = new FirmwareChecker(WAApplication.instance.getApplicationContext());
            AppLogger.logTagged("ACME-UI firmware", "getInstance");
        }
        return instance;
    }

    private String getFileName(String urlString) {
        return urlString.substring(urlString.lastIndexOf("/") + 1);
    }

    /**
     * Compares canonical paths, so ".." segments and symlinks are resolved first.
     */
    private static boolean isWithin(File baseDir, File target) {
        try {
            String base = baseDir.getCanonicalPath();
            String path = target.getCanonicalPath();
            // The trailing separator stops "/root/ab" from counting as inside "/root/a", and it
            // makes the base folder itself count as outside.
            return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns the text of the first major-url element inside the product entry that matches both
     * the UUID and the productid; it returns an empty string when nothing matches or the file
     * fails to parse.
     */
    private String findMajorUrl(String UUID, String projectId, String productFile) {
        String result = "";
        try {

            FileInputStream fs = new FileInputStream(productFile);
            Document productDoc;
            try {
                productDoc = documentBuilder.parse(fs);
            } finally {
                fs.close();
            }
            Element root = productDoc.getDocumentElement();
            if (root == null)
                return result;

            // Each predicate compares a child element's string value, so a product must match on
            // both UUID and productid before the first one is taken.
            String pattern = String.format("/productList/product[UUID=%s][productid=%s]", ProductsXmlUpdater.xpathLiteral(UUID), ProductsXmlUpdater.xpathLiteral(projectId));

            Node node = (Node) xPath.evaluate(pattern, root, XPathConstants.NODE);
            if (node == null)
                return result;

            NodeList majors = ((Element) node).getElementsByTagName("major-url");
            if (majors == null || majors.getLength() == 0)
                return result;

            Node item = majors.item(0);
            if (item != null) {
                result = item.getTextContent();
            }
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (XPathExpressionException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Reads the image as text and returns the line after the first line containing "release", e.g.
     * "release" then "4021" gives "4021"; it returns "" when there is no such pair.
     */
    private String readReleaseLine(File fileName) {
        String result = "";
        try {
            Scanner sca = new Scanner(fileName);
            while (sca.hasNextLine()) {
                if (sca.nextLine().contains("release") && sca.hasNextLine()) {
                    result = sca.nextLine();
                    break;
                }
            }
            sca.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Sets the products-list URL in FirmwarePaths and on the device. A device that already has
     * firmware_url keeps it and skips the server query.
     */
    private void downloadProductXml() {
        if (!StringUtils.isEmpty(device.firmware_url)) {
            FirmwarePaths.productsUrlFormat = device.firmware_url;
            return;
        }

        HttpClient2.getInstance(device);
        String productIdUrl = DeviceCommands.getUpdateServer(device);
        EmptyCallback answer = new EmptyCallback() {

            @Override
            public void onFailure(final Exception e) {
                // With no reply, the default products.xml under AppConfig.firmwareServer is used.
                String url = String.format("http://%s/wifi_audio_image_v2/products.xml", AppConfig.firmwareServer);
                FirmwarePaths.productsUrlFormat = url;
                device.firmware_url = url;
            }

            @Override
            public void onSuccess(final Object t) {
                if (t == null)
                    return;
                HttpResult result = (HttpResult) t;

                AppLogger.logTagged("ACME-UI firmware", "" + result.message);

                // A reply shorter than 10 characters or containing "unknown" is treated as having
                // no server list, so only the default URL is set.
                if (result.message.contains("unknown") || result.message.length() < 10) {
                    String productsUrlFormat = String.format("http://%s/wifi_audio_image_v2/products.xml", AppConfig.firmwareServer);
                    FirmwarePaths.productsUrlFormat = productsUrlFormat;
                    device.firmware_url = productsUrlFormat;
                } else {
                    // The default is set first, so it remains if no line of the reply leads to a
                    // successful download.
                    String productsUrlFormat = String.format("http://%s/wifi_audio_image_v2/products.xml", AppConfig.firmwareServer);
                    FirmwarePaths.productsUrlFormat = productsUrlFormat;
                    device.firmware_url = productsUrlFormat;

                    // Each line of the reply is a base URL, with "/products.xml" appended to it.
                    final Scanner sc = new Scanner(result.message);
                    // The thread is joined at once, so the caller waits until one candidate
                    // succeeds or all of them have been tried.
                    Thread downloadThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            while (sc.hasNextLine()) {
                                final String productsUrl = sc.nextLine() + "/products.xml";
                                // A return value of 0 counts as success; the file is written to
                                // the shared productsXmlPath, and the first URL that succeeds is
                                // kept for the device.
                                int reVal = FirmwareDownloader.downloadFile(FirmwarePaths.productsXmlPath, productsUrl, null);
                                if (reVal == 0) {
                                    FirmwarePaths.productsUrlFormat = productsUrl;
                                    device.firmware_url = productsUrl;
                                    break;
                                }
                            }
                        }
                    });
                    downloadThread.start();
                    try {
                        downloadThread.join();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                }
                AppLogger.logTagged("ACME-UI firmware", "获取当前固件的product.xml成功");
            }
        };
        // Asked and answered on the checker's thread, so checkFirmware goes on with the URL set here
        HttpResult reply = PlainHttpClient.getInstance().getSync(productIdUrl);
        // A null reply goes down the failure path and falls back to the default URL.
        if (reply == null) {
            answer.onFailure(null);
        } else {
            answer.onSuccess(reply);
        }
    }

    /**
     * Returns the text of the first ver-url element anywhere in the document, or an empty string
     * when there is none or parsing fails.
     */
    private String readVerUrl(String productPath) {
        String result = "";
        try {
            FileInputStream fs = new FileInputStream(productPath);
            Document productDoc;
            try {
                productDoc = documentBuilder.parse(fs);
            } finally {
                fs.close();
            }
            Element productElement = productDoc.getDocumentElement();
            if (productElement == null)
                return result;
            NodeList vers = productElement.getElementsByTagName("ver-url");
            if (vers == null || vers.getLength() == 0)
                return result;
            Node item = vers.item(0);
            if (item != null) {
                result = item.getTextContent();
            }
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Sets the device's update flag to 1 only when the new version is reported, the download is
     * marked finished, the image opens and the MD5 check passes. The MCU-only early returns leave
     * the flag unchanged.
     */
    private synchronized void verifyFirmware() {
        try {
            if (device.devStatus.hasNewVersion()) {
                AppLogger.logTagged("ACME-UI firmware", "hasNewVersion");
                AppLogger.logTagged("ACME-UI firmware", " box release " + boxRelease + ", local release " + localRelease);

                // Shares FirmwareFileUtils.lock with updateDownloadRecord, so the record files are
                // not rewritten while this check reads them.
                synchronized (FirmwareFileUtils.lock) {
                    // checkFirmware calls this only after reading both keys from productinfo.txt,
                    // so finishFlag is set here.
                    if (finishFlag.contains("YES")) {
                        AppLogger.logTagged("ACME-UI firmware", "firmware finish = Yes !");
                        String urlString = readVerUrl(productXmlPath);
                        String fullPath = firmwareDir.getAbsolutePath() + "/" + getFileName(urlString);

                        // Opening fails with FileNotFoundException if the firmware image is missing
                        FileReader firmwareFile = new FileReader(fullPath);
                        // The file is only opened and closed to prove that it exists; nothing is
                        // read from it.
                        new BufferedReader(firmwareFile).close();
                        firmwareFile.close();

                        AppLogger.logTagged("ACME-UI firmware", " newVer = " + device.devStatus.NewVer);
                        AppLogger.logTagged("ACME-UI firmware", " serMCU " + serverMcuVersion + ", boxMCU " + boxMcuVersion + " NewVer " + device.devStatus.NewVer);

                        if (device.devInfoExt != null) {
                            // With no usable NewVer the MCU versions decide: e.g. box 102 against
                            // server 103 goes on to the MD5 check, while equal values or a
                            // negative server value end the check.
                            if (StringUtils.isEmpty(device.devStatus.NewVer) || device.devStatus.NewVer.startsWith("0")) {
                                if (serverMcuVersion < 0) {
                                    return;
                                }
                                if (boxMcuVersion == serverMcuVersion) {
                                    return;
                                }
                            }

                            if (FirmwareFileUtils.verifyMd5(device)) {
                                AppLogger.logTagged("ACME-UI firmware", " md5Verify ");
                                device.devInfoExt.setVerUpdateFlag(1);
                            } else {
                                AppLogger.logTagged("ACME-UI firmware", " CheckFirmware md5Verify  not equals");
                                device.devInfoExt.setVerUpdateFlag(0);
                            }
                        }
                    } else {
                        AppLogger.logTagged("ACME-UI firmware", "finish = NO");
                        if (device.devInfoExt != null) {
                            device.devInfoExt.setVerUpdateFlag(0);
                        }
                    }
                }
            } else {
                if (device.devInfoExt != null) {
                    device.devInfoExt.setVerUpdateFlag(0);
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs only while the network is connected, and only when the device reports a new version and
     * the local release is numerically lower than the latest, e.g. 100 against 101.
     */
    public synchronized void updateDownloadRecord() {
        if (!NetworkUtils.isNetworkConnected(context)) {
            return;
        }

        if ((device.devStatus.hasNewVersion()) && (Integer.parseInt(localRelease) < Integer.parseInt(latestRelease))) {
            synchronized (FirmwareFileUtils.lock) {
                AppLogger.logTagged("ACME-UI firmware", "get FileTool.lockObject");
                byte[] content;
                try {
                    // Clears the folder's other files before the record is rebuilt.
                    clearOldFiles(firmwareDir);

                    ArrayList<String> urls = readUrlList(productXmlPath);

                    JSONObject json;
                    content = FirmwareFileUtils.readBytes(firmwareDir.getAbsolutePath() + "/downloadrecord.txt");
                    String jsonString;
                    jsonString = new String(content, "UTF8");
                    // An empty record file starts a new JSON object, so existing entries are kept
                    // only when the file has content.
                    if (StringUtils.isEmpty(jsonString)) {
                        json = new JSONObject();
                    } else {
                        json = new JSONObject(jsonString);
                    }

                    for (String url : urls) {
                        // jffs2 images are not recorded
                        if (url.contains("jffs2")) {
                            continue;
                        }
                        AppLogger.logTagged("ACME-UI firmware", "add download record  " + url + "------" + firmwareDir.getName());
                        // Maps each URL to the folder name; a URL that is already present is
                        // overwritten rather than duplicated.
                        json.put(url, firmwareDir.getName());

                    }

                    AppLogger.logTagged("ACME-UI firmware", "add urls to  downloadrecord.txt  ---" + json.toString());
                    FirmwareFileUtils.writeText(json.toString(), firmwareDir.getAbsolutePath() + "/downloadrecord.txt");
                    // Writes e.g. {"release":"101","finish":"NO"}, so later checks read finish as
                    // NO and verifyFirmware keeps the flag at 0 until it says YES.
                    String productinfoformat = "{\"release\":\"%s\",\"finish\":\"%s\"}";
                    FirmwareFileUtils.writeText(String.format(productinfoformat, latestRelease, "NO"), firmwareDir.getAbsolutePath() + "/productinfo.txt");
                } catch (UnsupportedEncodingException e1) {
                    e1.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }

    }

    /**
     * Held by getInstance; the worker itself uses the first checker that was constructed.
     */
    private static FirmwareChecker instance = null;

    /**
     * Runs one device's check and stores the device, paths and versions in fields for the helpers
     * it calls. It resets the flag and returns early whenever the folder or the required files
     * cannot be set up.
     */
    public void checkFirmware(DeviceItem device) {

        if (stopped) {
            return;
        }
        // Stored on the instance because every helper below reads this.device.
        this.device = device;
        File rootDir = new File(FirmwarePaths.rootDir);
        if (!rootDir.exists()) {
            rootDir.mkdirs();
        }
        // Checked again after mkdirs, since creating the folder can fail.
        if (!rootDir.exists()) {
            resetUpdateFlag(device);
            return;
        }
        AppLogger.logTagged("ACME-UI firmware", "固件目录存在");
        // Removes all whitespace from the uuid before its first eight characters are used.
        String uuid = device.devStatus.uuid.replaceAll("\\s*", "");
        String projectId = device.project;
        String mcu = device.devStatus.mcu_ver.trim();
        mcu = mcu.replace(".", "");
        try {
            if (!TextUtils.isEmpty(mcu)) {
                boxMcuVersion = Integer.parseInt(mcu);
            } else {
                boxMcuVersion = 0;
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
            boxMcuVersion = 0;
        }

        // A uuid with fewer than eight characters cannot name the folder.
        if (uuid.length() < 8) {
            resetUpdateFlag(device);
            return;
        }
        // E.g. uuid "ABCDEF1234" and project "p1" give the folder "ABCDEF12p1".
        uuid = uuid.substring(0, 8);
        boxRelease = device.devStatus.release.trim();

        firmwareDir = new File(FirmwarePaths.rootDir + "/" + uuid + projectId);
        // Stops a project id containing ".." or separators from placing the folder outside the
        // root.
        if (!isWithin(rootDir, firmwareDir)) {
            resetUpdateFlag(device);
            return;
        }
        // A new folder has nothing cached, so the flag is cleared before the folder is created.
        if (!firmwareDir.exists()) {
            resetUpdateFlag(device);
            firmwareDir.mkdirs();
        }

        if (!firmwareDir.exists()) {
            return;
        }
        AppLogger.logTagged("ACME-UI firmware", "uuid文件夹存在");

        recordFile = new File(firmwareDir.getAbsolutePath() + "/downloadrecord.txt");
        if (!recordFile.exists()) {
            try {
                // Creates an empty record file, so it exists before updateDownloadRecord reads it.
                recordFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (stopped) {
            return;
        }

        productXmlPath = firmwareDir.getAbsolutePath() + "/product.xml";

        // download product.xml
        long currentTime = System.currentTimeMillis();
        long lastFirmUpdateTime = device.lastFirmUpdateTime;
        long span = currentTime - lastFirmUpdateTime;

        AppLogger.logTagged("ACME-UI firmware", "尝试下载product.xml");

        // Downloads only when the device reports a new version and more than checkIntervalMs has
        // passed; a lastFirmUpdateTime of 0 always qualifies.
        if (NetworkUtils.isNetworkConnected(context) && device.devStatus.hasNewVersion() && span > checkIntervalMs) {
            if (stopped) {
                return;
            }
            // Chooses FirmwarePaths.productsUrlFormat, which the download below uses.
            downloadProductXml();

            if (device.Name != null && stopped) {
                return;
            }

            // The products list goes to the shared productsXmlPath, not to the device folder.
            int reVal = FirmwareDownloader.downloadFile(FirmwarePaths.productsXmlPath, FirmwarePaths.productsUrlFormat, null);
            if (reVal == 0) {
                String majorUrl = findMajorUrl(uuid, projectId, FirmwarePaths.productsXmlPath);
                if (StringUtils.isEmpty(majorUrl)) {
                    return;
                }
                if (stopped) {
                    return;
                }
                // The major URL points to this device's product.xml, which names the image in
                // ver-url.
                reVal = FirmwareDownloader.downloadFile(productXmlPath, majorUrl, null);
                if (reVal == 0) {
                    String urlString = readVerUrl(productXmlPath);
                    firmwareFilePath = firmwareDir.getAbsolutePath() + "/" + getFileName(urlString);

                    // The image file name comes from downloaded XML, so it must resolve to a path
                    // inside the device folder.
                    if (isWithin(firmwareDir, new File(firmwareFilePath))) {
                        FirmwareDownloader.downloadFile(firmwareFilePath, urlString, null);
                    }
                }
            }
            // The timestamp is updated even when a download failed, so the next attempt waits
            // another interval.
            device.lastFirmUpdateTime = System.currentTimeMillis();
        }

        File products = new File(FirmwarePaths.productsXmlPath);
        if (!products.exists()) {
            // Resetting the time to 0 lets the next check download again without waiting for the
            // interval.
            device.lastFirmUpdateTime = 0;
            resetUpdateFlag(device);
            AppLogger.logTagged("ACME-UI firmware", "本地不存在 products.xml  product.xml");
            return;
        }
        File product = new File(productXmlPath);
        if (!product.exists()) {
            device.lastFirmUpdateTime = 0;
            resetUpdateFlag(device);
            return;
        }

        String urlString = readVerUrl(productXmlPath);
        firmwareFilePath = firmwareDir.getAbsolutePath() + "/" + getFileName(urlString);

        File firmwareFile = new File(firmwareFilePath);
        // Returns without changing the flag when the image is missing or would lie outside the
        // folder.
        if (!isWithin(firmwareDir, firmwareFile) || !firmwareFile.exists()) {
            return;
        }

        latestRelease = readReleaseLine(firmwareFile);
        latestRelease = latestRelease.trim();
        if (StringUtils.isEmpty(latestRelease)) {
            resetUpdateFlag(device);
            return;
        }

        try {
            String serverMcu = device.devStatus.mcu_ver_new.trim();
            serverMcu = serverMcu.replace(".", "");
            if (!TextUtils.isEmpty(serverMcu)) {
                serverMcuVersion = Integer.parseInt(serverMcu);
                AppLogger.logTagged("ACME-UI firmware", "取得服务器上的mcu");
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
            serverMcuVersion = 0;
        }

        JSONObject json;

        File productInfo = new File(firmwareDir.getAbsolutePath() + "/productinfo.txt");
        // A new productinfo.txt starts as {"release":"0","finish":"YES"}, so any latest release
        // above 0 triggers updateDownloadRecord.
        if (!productInfo.exists()) {
            AppLogger.logTagged("ACME-UI firmware", "不存在productinfo.txt，新建，初始化为0");
            try {
                if (productInfo.createNewFile()) {
                    String productinfoformat = "{\"release\":\"%s\",\"finish\":\"%s\"}";
                    FirmwareFileUtils.writeText(String.format(productinfoformat, 0, "YES"), productInfo.getAbsolutePath());
                } else {
                    resetUpdateFlag(device);
                    return;
                }
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }

        // Cleared so that values left from the previous device are never used.
        localRelease = null;
        finishFlag = null;
        try {
            byte[] bContent = FirmwareFileUtils.readBytes(productInfo.getAbsolutePath());
            String contString = new String(bContent, "UTF8");
            json = new JSONObject(contString);
            localRelease = json.getString("release").trim();
            finishFlag = json.getString("finish");
            AppLogger.logTagged("ACME-UI firmware", "等待finish");
        } catch (IOException e1) {
            e1.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
            localRelease = null;
        }

        if (device.Name != null)
            AppLogger.logTagged("ACME-UI firmware", "initial result:  " + device.Name + "   " + device.devStatus.hasNewVersion() + "  " + firmwareDir.getName() + "  " + boxRelease
                    + "    " + localRelease + "  " + latestRelease + "    " + finishFlag);

        if (StringUtils.isEmpty(localRelease)) {
            resetUpdateFlag(device);
            return;
        }
        // verifyFirmware uses the finishFlag read above, not a value that updateDownloadRecord may
        // have just written.
        updateDownloadRecord();
        verifyFirmware();
    }
}
