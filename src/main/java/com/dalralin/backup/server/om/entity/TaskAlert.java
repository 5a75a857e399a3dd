/*
 * A JPA entity for one alert raised during a task run. It holds a severity, a key that lookups
 * match on, and a message.
 */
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
 * An alert a task raised on its execution context, found again by its key.
 */
@Entity
@Table(name = "task_alert")
public class TaskAlert implements Serializable {
    private static final long serialVersionUID = 1L;

    /** How serious an alert is. */
    public enum Severity {
        WARNING, ERROR
    }

    @Id
    @GeneratedValue
    private Long id;
    /**
     * Stored by constant name, so WARNING and ERROR must keep their names.
     */
    @Enumerated(EnumType.STRING)
    private Severity severity;
    /**
     * TaskExecutionContext.containsAlertWithKey compares against this value with equals.
     */
    @Column(name = "alert_key")
    private String key;
    /**
     * Messages may be up to 4000 characters.
     */
    @Column(length = 4000)
    private String message;

    protected TaskAlert() {
    }

    public TaskAlert(Severity severity, String key, String message) {
        this.severity = severity;
        this.key = key;
        this.message = message;
    }

    public Severity getSeverity() {
        return severity;
    }

    public String getKey() {
        return key;
    }

    public String getMessage() {
        return message;
    }
}
