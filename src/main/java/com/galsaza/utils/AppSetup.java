package com.galsaza.utils;

import java.io.File;

import config.AppConfig;

/**
 * Start-up steps that need the settings loaded.
 */
public class AppSetup {

    /** Creates the folder firmware is downloaded to. */
    public static void init() {
        new File(AppConfig.firmwareRootDir).mkdirs();
    }
}
