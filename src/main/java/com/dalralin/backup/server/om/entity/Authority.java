/*
 * A JPA entity that links a user to one role string through the user_id column.
 */
package com.dalralin.backup.server.om.entity;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * A role granted to a user.
 */
@Entity
@Table(name = "authority")
public class Authority implements Serializable {
    private static final long serialVersionUID = 1L;

    /** The roles the server knows. */
    public enum AllowedAuthority {
        ADMIN;

        /**
         * Returns the constant's own name, for example "ADMIN".
         */
        public String getRoleName() {
            return name();
        }
    }

    @Id
    @GeneratedValue
    private Long id;
    /**
     * This is the owning side of User.grantedAuthorities, so this field decides the user_id value
     * that is stored.
     */
    @ManyToOne
    @JoinColumn(name = "user_id")
    private User user;
    private String authority;

    protected Authority() {
    }

    public Authority(User user, String authority) {
        this.user = user;
        this.authority = authority;
    }
}
