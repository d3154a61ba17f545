package com.galsaza.action.log.upload;

import com.galsaza.action.log.FeedbackSender;
import com.galsaza.action.log.LogInfoItem;
import com.galsaza.action.log.LogUtils2;
import com.galsaza.action.log.io.FileUtils;
import com.galsaza.utils.http.EmptyCallback;
import com.galsaza.utils.http.HttpResult;

import java.io.File;
import java.io.IOException;

/**
 * Cleans up after a feedback upload, and sends a kept feedback form again.
 */
public class LogFileCleaner {

    /**
     * Deletes the speakers' fetched logs and the log zip; the app's own logs stay.
     */
    public static void clean() {
        FileUtils.deleteFile(LogUtils2.firmwareLogDir);
        FileUtils.deleteFile(LogUtils2.logZipPath);
    }

    /**
     * Sends the form through {@link FeedbackSender#sendFeedback}, with the log folder and types
     * the feedback screen gives where the item has none. The callback gets the HttpResult whose
     * message is the confirmation ID, or the failure. Throws when the log folder can't be made.
     */
    public static void uploadLog(LogInfoItem item, final EmptyCallback callback) throws IOException {
        if (item.filePath == null) {
            item.filePath = LogUtils2.logsDir;
        }
        if (item.issueType == null) {
            item.issueType = "custom_feedback";
        }
        if (item.feedback_type == null) {
            item.feedback_type = "FeedbackDebug";
        }
        File dir = new File(item.filePath);
        if (!dir.exists() && !dir.mkdirs()) {
            throw new IOException("Cannot make the log folder " + dir);
        }
        FeedbackSender.getInstance().sendFeedback(item, new FeedbackSender.uploadOperationCallback() {
            @Override
            public void onSuccess(HttpResult result) {
                callback.onSuccess(result);
            }

            @Override
            public void onError(Exception e) {
                callback.onFailure(e);
            }
        });
    }
}
