package com.galsaza.action.log.firmware;

/**
 * A speaker whose syslog goes into the feedback: a master, or a slave fetched through its
 * master's address. result_data holds the outcome of the fetch.
 */
public class DeviceInfoParam {
    public String masterDevIP;
    public String slaveDevIP;
    public String security;
    public String result_data;
    private boolean bMasterDev;
    private String masterName;
    private String slaveName;
    private String uuid;
    /** A slave's master uuid. */
    private String router;

    public boolean isbMasterDev() {
        return bMasterDev;
    }

    public void setbMasterDev(boolean bMasterDev) {
        this.bMasterDev = bMasterDev;
    }

    public String getMasterName() {
        return masterName;
    }

    public void setMasterName(String masterName) {
        this.masterName = masterName;
    }

    public String getSlaveName() {
        return slaveName;
    }

    public void setSlaveName(String slaveName) {
        this.slaveName = slaveName;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getRouter() {
        return router;
    }

    public void setRouter(String router) {
        this.router = router;
    }

    public void setMasterDevIP(String masterDevIP) {
        this.masterDevIP = masterDevIP;
    }

    public void setSlaveDevIP(String slaveDevIP) {
        this.slaveDevIP = slaveDevIP;
    }

    public void setSecurity(String security) {
        this.security = security;
    }
}
