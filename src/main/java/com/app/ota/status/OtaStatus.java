/*
 * Holds one firmware-update status reading: a status code and progress parsed from a JSON reply,
 * plus download, update and reboot percentages and a remaining-time estimate that callers fill in
 * later. parse builds an instance from the two integer keys only, so the other values keep their
 * defaults until they are set.
 */
package com.app.ota.status;

import org.json.JSONException;
import org.json.JSONObject;

public class OtaStatus {
    private int status = 8;
    private int progress = 0;
    private int downloadPercent = 0;
    private int updatePercent = 0;
    private int rebootPercent = 0;
    /**
     * Callers set this from millisecond differences; -1 means no estimate has been made yet.
     */
    public long remainTime = -1L;

    public OtaStatus(int status, int progress) {
        this.status = status;
        this.progress = progress;
    }

    /**
     * Returns null when the text is not a JSON object, lacks either key, or holds a value that
     * cannot be read as an int; the JSON error is printed rather than thrown.
     */
    public static OtaStatus parse(String jsonstr) {
        try {
            JSONObject obj = new JSONObject(jsonstr);
            if (obj.has("status") && obj.has("progress")) {
                return new OtaStatus(obj.getInt("status"), obj.getInt("progress"));
            }
            return null;
        }
        catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public int getDownloadPercent() {
        return this.downloadPercent;
    }

    public int getProgress() {
        return this.progress;
    }

    public int getRebootPercent() {
        return this.rebootPercent;
    }

    public int getStatus() {
        return this.status;
    }

    public int getUpdatePercent() {
        return this.updatePercent;
    }

    public void setDownloadPercent(int downloadPercent) {
        this.downloadPercent = downloadPercent;
    }

    public void setRebootPercent(int rebootPercent) {
        this.rebootPercent = rebootPercent;
    }

    public void setRemainTime(long remainTime) {
        this.remainTime = remainTime;
    }

    public void setUpdatePercent(int updatePercent) {
        this.updatePercent = updatePercent;
    }

    @Override
    public String toString() {
        return "OTAStatus{status=" + this.status + ", progress=" + this.progress + ", downloadPercent=" + this.downloadPercent + ", updatePercent=" + this.updatePercent + ", rebootPercent=" + this.rebootPercent + '}';
    }
}
