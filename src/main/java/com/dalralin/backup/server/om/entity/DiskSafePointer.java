/*
 * A JPA entity that points from an agent to the path of its disk safe, and to the volume that
 * holds it, if any. Path helpers turn the stored string, which may be relative, into an absolute
 * path or File.
 */
package com.dalralin.backup.server.om.entity;

import java.io.File;
import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * Where the disk safe of an agent lies, and the volume that holds it, if any.
 */
@Entity
@Table(name = "disk_safe_pointer")
public class DiskSafePointer implements Serializable {
    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue
    private Long id;
    @ManyToOne
    @JoinColumn(name = "agent_id")
    private Agent agent;
    /**
     * The path may be up to 4000 characters.
     */
    @Column(name = "disk_safe_path", length = 4000)
    private String diskSafePath;
    @ManyToOne
    @JoinColumn(name = "volume_id")
    private Volume volume;

    protected DiskSafePointer() {
    }

    public DiskSafePointer(Agent agent, String diskSafePath, Volume volume) {
        this.agent = agent;
        this.diskSafePath = diskSafePath;
        this.volume = volume;
    }

    public Agent getAgent() {
        return agent;
    }

    public String getDiskSafePath() {
        return diskSafePath;
    }

    public String getFullDiskSafePath() {
        // A relative path is resolved against the process's current directory; "safes/a" with
        // current directory /srv becomes /srv/safes/a.
        return new File(diskSafePath).getAbsolutePath();
    }

    public File getDiskSafeFile() {
        return new File(getFullDiskSafePath());
    }

    public Volume getVolume() {
        return volume;
    }
}
