package com.dalralin.backup.server.om.entity;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A folder that holds disk safes, with a soft and a hard quota.
 */
@Entity
@Table(name = "volume")
public class Volume implements Serializable {
    private static final long serialVersionUID = 1L;

    /** What a volume's quotas measure. */
    public enum VolumeQuotaType {
        /** bytes of the files under the volume */
        ON_DISK_SIZE,
        /** bytes of the blocks its disk safes hold */
        DELTA_SIZE,
        /** number of blocks its disk safes hold */
        DELTA_COUNT
    }

    @Id
    @GeneratedValue
    private Long id;
    private String name;
    private String path;
    @Enumerated(EnumType.STRING)
    @Column(name = "quota_type")
    private VolumeQuotaType volumeQuotaType;
    @Column(name = "soft_quota")
    private Double softQuota;
    @Column(name = "hard_quota")
    private Double hardQuota;

    protected Volume() {
    }

    public Volume(String name, String path, VolumeQuotaType volumeQuotaType, Double softQuota, Double hardQuota) {
        this.name = name;
        this.path = path;
        this.volumeQuotaType = volumeQuotaType;
        this.softQuota = softQuota;
        this.hardQuota = hardQuota;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public VolumeQuotaType getVolumeQuotaType() {
        return volumeQuotaType;
    }

    public Double getSoftQuota() {
        return softQuota;
    }

    public Double getHardQuota() {
        return hardQuota;
    }

    /** Volumes are the same when their paths are (so each volume has one cache entry). */
    @Override
    public boolean equals(Object o) {
        return o instanceof Volume && path != null && path.equals(((Volume) o).path);
    }

    @Override
    public int hashCode() {
        return path == null ? 0 : path.hashCode();
    }
}
