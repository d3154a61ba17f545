/*
 * Carries the result of a firmware check for one device: an update type code, the new main and MCU
 * version strings and the device uuid. FirmwareInfoFactory fills it in, and other code reads it
 * through the getters.
 */
package com.galsaza.view.pagesmsccontent.firmware;

public class FirmwareInfo {


    /*
    * updateType ：0--no update, 1 --new firmware, 2--new MCU firmware, 3. firmware and MCU
    * both have updates, 4-- backup build
    * */
    private int updateType = 0;

    /**
     * The strings start empty, so a getter returns "" until its setter is called.
     */
    private String newVersion = "";
    private String mcuVersion = "";
    private String uuid = "";

    public String getNewVersion() {
        return newVersion;
    }

    public String getMcuVersion() {
        return mcuVersion;
    }

    public String getUuid() {
        return uuid;
    }

    public int getUpdateType() {
        return updateType;
    }

    public void setNewVersion(String newVersion) {
        this.newVersion = newVersion;
    }

    public void setMcuVersion(String mcuVersion) {
        this.mcuVersion = mcuVersion;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public void setUpdateType(int updateType) {
        this.updateType = updateType;
    }

}
