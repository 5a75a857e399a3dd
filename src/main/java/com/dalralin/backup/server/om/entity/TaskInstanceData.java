/*
 * A JPA entity holding one serialized configuration value; its name lives in the owning task
 * instance's map key.
 */
package com.dalralin.backup.server.om.entity;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.Table;

/**
 * One item of configuration data that a task instance holds.
 */
@Entity
@Table(name = "task_instance_data")
public class TaskInstanceData implements Serializable {
    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue
    private Long id;
    /**
     * Any Serializable value is written whole into one large object column.
     */
    @Lob
    private Serializable data;

    protected TaskInstanceData() {
    }

    public TaskInstanceData(Serializable data) {
        this.data = data;
    }

    public Serializable getData() {
        return data;
    }
}
