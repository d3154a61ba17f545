package com.galsaza.utils.FirmwareUpdateWithApp.download;

/**
 * Progress and end of a {@link FirmwareTask}.
 */
public interface DownloadListener {

    /** Bytes written so far. */
    void onProgress(int progress);

    /** The file of key was written whole into the folder UUIDFolder. */
    void onComplete(String key, String UUIDFolder);
}
