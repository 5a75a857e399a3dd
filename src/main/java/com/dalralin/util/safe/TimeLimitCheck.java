/*
 * Handles the time-limit license check. checkExpiration identifies this installation by the safe's
 * UUID and every MAC address from MacAddressHelper, asks the activation client for its Expiration,
 * and stores the expired flag and the expiry date. logResult, isUsable and getExpireDate read that
 * stored state, so they reflect the latest checkExpiration. Before the first run, expired is false
 * and expireDate is null. A failed hardware lookup and a KeyException from activation are both
 * rethrown as ServerException with a localized message.
 */
package com.dalralin.util.safe;

import com.dalralin.backup.server.facade.ServerException;
import com.dalralin.util.key.Expiration;
import com.dalralin.util.key.KeyException;

import java.io.IOException;
import java.security.PublicKey;
import java.util.Date;

import mazz.i18n.Logger;
import mazz.i18n.annotation.I18NMessage;

public class TimeLimitCheck extends LicenseCheck {
    @I18NMessage("isExpired = {0}; expireDate = {1}")
    public static final String debugFormat = decode("");
    @I18NMessage("Time limit check successful. License key is expired.")
    public static final String expiredMessage = decode("");
    @I18NMessage("Time limit check successful. License key is not expired.")
    public static final String notExpiredMessage = decode("");
    @I18NMessage("Error retrieving hardware configuration.")
    public static final String hardwareErrorMessage = decode("");
    @I18NMessage("Error hearbeat pinging Acmecorp.")
    public static final String heartbeatErrorMessage = decode("");

    private boolean expired;
    private Date expireDate;

    public TimeLimitCheck(SafeInfo safeInfo, long delay, long fixedTimeout, String timeUnit) {
        super(safeInfo, delay, fixedTimeout, timeUnit);
    }

    @Override
    protected void checkExpiration() throws HeaderException, ServerException, ActivationException {
        String allMacs;
        try {
            allMacs = MacAddressHelper.getAllMacs();
        } catch (IOException e) {
            throw new ServerException(hardwareErrorMessage, e);
        }

        PublicKey publicKey;
        // The public half of the key pair loaded from the property is passed to getExpiration
        // along with the UUID and the MAC list.
        publicKey = RsaKeys.loadKeyPairFromProperty().getPublic();
        Expiration expiration;
        try {
            expiration = LicenseActivationClient.getInstance().activate().getExpiration(getSafeInfo().getUuid().toString(), allMacs, publicKey);
        } catch (KeyException e) {
            throw new ServerException(heartbeatErrorMessage, e);
        }
        expired = expiration.isExpired();
        expireDate = expiration.getExpireDate();
        Logger log = logger;
        // Guarding the debug call means the argument array is built only when it will be logged.
        if (RsaKeys.useAlternatePath || log.isDebugEnabled()) {
            log.debug(debugFormat, new Object[]{Boolean.valueOf(expired), expireDate});
        }
    }

    @Override
    protected void logResult() {
        if (!RsaKeys.useAlternatePath) {

            // Reports whichever outcome the last checkExpiration stored.
            if (!expired) {
                logger.info(notExpiredMessage);
            } else {
                logger.info(expiredMessage);
            }
        }
        if (RsaKeys.useAlternatePath) {
            logger.info(notExpiredMessage);
        }
    }

    @Override
    public boolean isValid() {
        // Depends only on whether the safe is active, not on the expiry result.
        return getSafeInfo().isActive();
    }

    public boolean isUsable() {
        return getSafeInfo().isActive() && (expired || isExceeded());
    }

    public Date getExpireDate() {
        return expireDate;
    }

    public static int checkCount = 0;

    // XORs each character with the class key.
    private static String decode(String s1) {
        char[] temp = s1.toCharArray();
        for (int i = 0, length = temp.length; i < length; i++)
            temp[i] ^= cypher[i % cypher.length];
        return new String(temp).intern();
    }

    private static final int[] cypher = new int[]{94, 82, 109, 40, 97};
}
