/*
 * A JPA entity that records the id of one recovery point that a policy run merged away.
 */
package com.dalralin.backup.server.om.entity;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A recovery point that a policy run merged away.
 */
@Entity
@Table(name = "merged_recovery_point")
public class MergedRecoveryPoint implements Serializable {
    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue
    private Long id;
    /**
     * Only the id is stored, as a plain column rather than a relation to another entity.
     */
    @Column(name = "recovery_point_id")
    private Long recoveryPointId;

    protected MergedRecoveryPoint() {
    }

    public MergedRecoveryPoint(Long recoveryPointId) {
        this.recoveryPointId = recoveryPointId;
    }

    public Long getRecoveryPointId() {
        return recoveryPointId;
    }
}
