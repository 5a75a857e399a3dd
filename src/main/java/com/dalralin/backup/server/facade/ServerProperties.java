package com.dalralin.backup.server.facade;

/**
 * Settings of the server: the percentages of free disk space below which replication warns (soft quota)
 * and stops (hard quota).
 */
public class ServerProperties {
    private Integer hardQuota = 5;
    private Integer softQuota = 10;

    public Integer getHardQuota() {
        return hardQuota;
    }

    public void setHardQuota(Integer hardQuota) {
        this.hardQuota = hardQuota;
    }

    public Integer getSoftQuota() {
        return softQuota;
    }

    public void setSoftQuota(Integer softQuota) {
        this.softQuota = softQuota;
    }
}
