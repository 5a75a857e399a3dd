/*
 * A JPA entity for a machine that runs the backup agent. It holds a name and a host fixed at
 * construction, a description that can be changed, and an operating system type that can be set.
 * Its id is generated when it is first saved.
 */
package com.dalralin.backup.server.om.entity;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A protected machine that runs the backup agent.
 */
@Entity
@Table(name = "agent")
public class Agent implements Serializable {
    private static final long serialVersionUID = 1L;

    /** The operating system family of an agent's machine. */
    public enum AgentOSType {
        WINDOWS, LINUX
    }

    /**
     * Stays null until the agent is persisted.
     */
    @Id
    @GeneratedValue
    private Long id;
    private String name;
    private String host;
    private String description;
    /**
     * Stored as the constant's name, so renaming WINDOWS or LINUX would stop stored rows from
     * loading.
     */
    @Enumerated(EnumType.STRING)
    private AgentOSType agentOSType;

    /**
     * Left for JPA, which needs a no-argument constructor.
     */
    protected Agent() {
    }

    public Agent(String name, String host) {
        this.name = name;
        this.host = host;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getHost() {
        return host;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setAgentOSType(AgentOSType agentOSType) {
        this.agentOSType = agentOSType;
    }
}
