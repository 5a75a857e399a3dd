package com.dalralin.util.safe;

import com.dalralin.util.LocalizedException;

/**
 * Thrown when a licence key header cannot be read.
 */
public class HeaderException extends LocalizedException {

    private static final long serialVersionUID = 1L;

    public HeaderException(String key) {
        super(key);
    }

    public HeaderException(String key, Throwable cause) {
        super(cause, key);
    }
}
