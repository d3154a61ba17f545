/*
 * Holds static firmware locations: the products.xml URL on the configured server, the local root
 * directory, and the local products.xml path.
 */
package com.galsaza.utils.FirmwareUpdateWithApp;

import config.AppConfig;

/**
 * 工程文件路径类
 */
public class FirmwarePaths {
    public static String productsUrlFormat = String.format("http://%s/wifi_audio_image_v2/products.xml", AppConfig.firmwareServer);
    
    public final static String rootDir = AppConfig.firmwareRootDir;
    
    public static String productsXmlPath = rootDir + "/products.xml";
    
}
