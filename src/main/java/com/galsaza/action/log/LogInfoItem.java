package com.galsaza.action.log;

/**
 * A feedback form and where its logs are: what the user wrote, the kind of feedback, the app's
 * name and the log folder to upload.
 */
public class LogInfoItem {
    public String subject;
    public String email;
    public String desc;
    /** The upload's log type, e.g. "custom_feedback". */
    public String issueType;
    public String appName;
    public String filePath;
    /** The "Type" line of the mail, e.g. "FeedbackDebug". */
    public String feedback_type;
}
