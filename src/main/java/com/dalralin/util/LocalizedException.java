package com.dalralin.util;

import mazz.i18n.Msg;

/**
 * An exception whose message is built from a message key and its arguments.
 */
public class LocalizedException extends Exception {

    private static final long serialVersionUID = 1L;

    public LocalizedException(String key, Object... args) {
        super(Msg.createMsg(key, args).toString());
    }

    public LocalizedException(Throwable cause, String key, Object... args) {
        super(Msg.createMsg(key, args).toString(), cause);
    }

    public LocalizedException(Throwable cause) {
        super(cause);
    }
}
