package com.dalralin.util.key;

import java.io.Serializable;
import java.util.Date;

/**
 * The expiry state of a licence, as the licence server reports it.
 */
public class Expiration implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean expired;
    private Date expireDate;

    public boolean isExpired() {
        return expired;
    }

    public Date getExpireDate() {
        return expireDate;
    }
}
