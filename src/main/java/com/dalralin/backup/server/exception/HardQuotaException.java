package com.dalralin.backup.server.exception;

import com.dalralin.util.LocalizedException;

import mazz.i18n.annotation.I18NMessage;

/**
 * Thrown when a disk or volume hard quota stops replication.
 */
public class HardQuotaException extends LocalizedException {
	private static final long serialVersionUID = 1L;

	@I18NMessage("The hard quota has been reached")
	public static final String msgHardQuota = "quota.hard.reached";

	public HardQuotaException() {
		super(msgHardQuota);
	}
}
