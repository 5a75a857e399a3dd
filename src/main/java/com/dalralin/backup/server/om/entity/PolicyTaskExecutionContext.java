/*
 * A task execution context for policy runs that also owns an ordered list of the recovery points
 * those runs merged. It keeps everything its superclass stores.
 */
package com.dalralin.backup.server.om.entity;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;
import javax.persistence.OrderColumn;

/**
 * The execution context of a data protection policy run, which also keeps the recovery points it merged.
 */
@Entity
public class PolicyTaskExecutionContext extends TaskExecutionContext {
    private static final long serialVersionUID = 1L;

    /**
     * The context owns these rows: saving it saves them, and removing one from the list deletes
     * its row. merge_index keeps the list order.
     */
    @OneToMany(cascade = CascadeType.ALL, orphanRemoval = true, fetch = FetchType.EAGER)
    @JoinColumn(name = "context_id")
    @OrderColumn(name = "merge_index")
    private List<MergedRecoveryPoint> mergedRecoveryPoints = new ArrayList<MergedRecoveryPoint>();

    public PolicyTaskExecutionContext() {
    }

    public PolicyTaskExecutionContext(Class<?> taskClass) {
        super(taskClass);
    }

    public List<MergedRecoveryPoint> getMergedRecoveryPoints() {
        return mergedRecoveryPoints;
    }
}
