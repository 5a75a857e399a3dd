/*
 * A JPA entity for one run of a task. It keeps the task's class, its agent, a serialized map of
 * data the run records, an owned ordered list of alerts, and the scheduled task instance the run
 * belongs to. Alerts and the task instance are saved together with the context through cascading.
 */
package com.dalralin.backup.server.om.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OrderColumn;
import javax.persistence.Table;

/**
 * The state of one run of a task: the task's class, its agent, the data the task records and its alerts.
 */
@Entity
@Table(name = "task_execution_context")
public class TaskExecutionContext implements Serializable {
    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue
    private Long id;
    @Column(name = "task_class")
    private Class<?> taskClass;
    @ManyToOne
    @JoinColumn(name = "agent_id")
    private Agent agent;
    /**
     * The whole map is stored as one large object, so every value must be Serializable and the
     * column is rewritten as a unit.
     */
    @Lob
    @Column(name = "context_data")
    private HashMap<String, Serializable> contextData = new HashMap<String, Serializable>();
    /**
     * Alerts are loaded with the context; alert_index keeps their order, and removing an alert
     * from the list deletes its row.
     */
    @OneToMany(cascade = CascadeType.ALL, orphanRemoval = true, fetch = FetchType.EAGER)
    @JoinColumn(name = "context_id")
    @OrderColumn(name = "alert_index")
    private List<TaskAlert> alerts = new ArrayList<TaskAlert>();
    /**
     * The cascade reaches on through TaskInstance to its DiskSafePointer, so saving a context also
     * saves both, and removing a context removes its task instance.
     */
    @ManyToOne(cascade = CascadeType.ALL)
    @JoinColumn(name = "task_instance_id")
    private TaskInstance taskInstance;

    public TaskExecutionContext() {
    }

    public TaskExecutionContext(Class<?> taskClass) {
        this.taskClass = taskClass;
    }

    public Long getId() {
        return id;
    }

    public Class<?> getTaskClass() {
        return taskClass;
    }

    public Agent getAgent() {
        return agent;
    }

    public void setAgent(Agent agent) {
        this.agent = agent;
    }

    public void addContextData(String key, Serializable value) {
        // A second call with the same key replaces the earlier value.
        contextData.put(key, value);
    }

    public Serializable getContextData(String key) {
        return contextData.get(key);
    }

    public void addAlert(TaskAlert alert) {
        alerts.add(alert);
    }

    public List<TaskAlert> getAlerts() {
        return alerts;
    }

    /**
     * @return the first alert with the given key, or null when there is none
     */
    public TaskAlert containsAlertWithKey(String key) {
        // Scans in list order, so with two alerts keyed "quota" the earlier one is returned.
        for (TaskAlert alert : alerts) {
            if (key.equals(alert.getKey())) {
                return alert;
            }
        }
        return null;
    }

    /**
     * @return the scheduled task instance this run belongs to
     */
    public TaskInstance getTaskInstance() {
        return taskInstance;
    }

    public void setTaskInstance(TaskInstance taskInstance) {
        this.taskInstance = taskInstance;
    }
}
