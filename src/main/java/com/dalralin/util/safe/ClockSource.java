package com.dalralin.util.safe;

import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * The licence's clock: the expiry date that the licence server last reported through a {@code TimeLimitCheck}.
 */
public class ClockSource {

    private static final long CHECK_DELAY_HOURS = 0;
    private static final long CHECK_PERIOD_HOURS = 24;

    private static final ClockSource instance = new ClockSource();

    private TimeLimitCheck check;

    private ClockSource() {
    }

    public static ClockSource getInstance() {
        return instance;
    }

    public static ClockSource getDefault() {
        return instance;
    }

    private synchronized TimeLimitCheck getCheck() {
        if (check == null) {
            ServerLicense license = ServerLicense.getConfiguredInstance();
            if (license == null) {
                return null;
            }
            check = new TimeLimitCheck(license, CHECK_DELAY_HOURS, CHECK_PERIOD_HOURS, TimeUnit.HOURS.name());
        }
        return check;
    }

    /**
     * Starts checking the licence on its schedule.
     */
    public void start() {
        TimeLimitCheck c = getCheck();
        if (c != null) {
            c.start();
        }
    }

    /**
     * Runs the licence check now.
     */
    public void refresh() {
        TimeLimitCheck c = getCheck();
        if (c != null) {
            c.run();
        }
    }

    public boolean isAvailable() {
        return currentDate() != null;
    }

    public Date currentDate() {
        TimeLimitCheck c = getCheck();
        return c == null ? null : c.getExpireDate();
    }

    public boolean isExpiredNow() {
        Date date = currentDate();
        return date != null && date.before(new Date());
    }

    public boolean isValid() {
        TimeLimitCheck c = getCheck();
        return c != null && c.isValid();
    }

    /**
     * @return the whole days left until the expiry date, 0 when no date is known.
     */
    public int getRemaining() {
        Date date = currentDate();
        if (date == null) {
            return 0;
        }
        long days = TimeUnit.MILLISECONDS.toDays(date.getTime() - System.currentTimeMillis());
        return (int) Math.max(0, days);
    }
}
