/*
 * A JPA entity for a scheduled task on a disk safe. It holds the disk safe pointer and a map of
 * named configuration items. The map's keys are stored in the data_key column of each item's row.
 */
package com.dalralin.backup.server.om.entity;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.MapKeyColumn;
import javax.persistence.OneToMany;
import javax.persistence.Table;

/**
 * A scheduled task on a disk safe: the disk safe it works on and its configuration data by name.
 */
@Entity
@Table(name = "task_instance")
public class TaskInstance implements Serializable {
    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue
    private Long id;
    /**
     * Saving or removing the instance cascades to its disk safe pointer.
     */
    @ManyToOne(cascade = CascadeType.ALL)
    @JoinColumn(name = "disk_safe_pointer_id")
    private DiskSafePointer diskSafePointer;
    /**
     * Each TaskInstanceData row carries task_instance_id and data_key. Removing an entry from the
     * map deletes its row.
     */
    @OneToMany(cascade = CascadeType.ALL, orphanRemoval = true, fetch = FetchType.EAGER)
    @JoinColumn(name = "task_instance_id")
    @MapKeyColumn(name = "data_key")
    private Map<String, TaskInstanceData> data = new HashMap<String, TaskInstanceData>();

    protected TaskInstance() {
    }

    public TaskInstance(DiskSafePointer diskSafePointer) {
        this.diskSafePointer = diskSafePointer;
    }

    public DiskSafePointer getDiskSafePointer() {
        return diskSafePointer;
    }

    /**
     * Returns the live map, so callers add or remove configuration items through it and the change
     * is written on the next save.
     */
    public Map<String, TaskInstanceData> getData() {
        return data;
    }
}
