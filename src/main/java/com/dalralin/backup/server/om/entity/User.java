/*
 * A JPA entity for a user who can sign in. It holds a username, a password string, an enabled flag
 * and the authorities granted to the user.
 */
package com.dalralin.backup.server.om.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.Table;

/**
 * A user who may sign in to the server, with the authorities granted to them.
 */
@Entity
@Table(name = "users")
public class User implements Serializable {
    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue
    private Long id;
    private String username;
    /**
     * Stored exactly as given to setPassword; no hashing happens in this class.
     */
    private String password;
    private boolean enabled;
    /**
     * This is the inverse side: each Authority's user field decides the stored link. Authorities
     * are saved and deleted with the user.
     */
    @OneToMany(mappedBy = "user", cascade = CascadeType.ALL, orphanRemoval = true, fetch = FetchType.EAGER)
    private List<Authority> grantedAuthorities = new ArrayList<Authority>();

    public User() {
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setGrantedAuthorities(List<Authority> grantedAuthorities) {
        this.grantedAuthorities = grantedAuthorities;
    }
}
