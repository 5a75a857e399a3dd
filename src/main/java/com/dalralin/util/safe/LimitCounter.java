/*
 * Tracks a usage limit with two separate counters. remaining counts down from resetValue through
 * consume. used counts up through increment and is compared with limit by isExceeded.
 */
package com.dalralin.util.safe;

import mazz.i18n.Msg;

public class LimitCounter {
    private final long resetValue;
    private final long limit;
    private final String name;

    /**
     * Set only by reset, restart and markExceeded. It starts at 0, so a new enabled counter
     * reports isNearLimit until reset is called.
     */
    private long remaining;
    private long used;
    private boolean enabled;

    public static int instanceCount = 0;

    public LimitCounter(long resetValue, long limit, String name) {
        used = 0;
        this.resetValue = resetValue;
        this.limit = limit;
        this.name = name;
        setEnabled(true);
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Sets used to one above limit so isExceeded turns true, and empties remaining so isNearLimit
     * is also true while enabled.
     */
    public void markExceeded() {
        remaining = 0;
        used = limit + 1;
    }

    public void reset() {
        remaining = resetValue;
        used = 0;
    }

    public void consume() {
        if (enabled) remaining--;
    }

    /**
     * With remaining reset to 3, two consume calls bring it to 1, and this returns true. While
     * disabled, consume stops counting down and this returns false.
     */
    public boolean isNearLimit() {
        return enabled && remaining <= 1;
    }

    public void restart() {
        reset();
    }

    public boolean isExceeded() {
        return used > limit;
    }

    public void forceExceed() {
        used = limit + 1;
    }

    public void increment() {
        used++;
    }

    public String getName() {
        return name;
    }

    public String getLocalizedName() {
        return Msg.createMsg(name).toString();
    }
}
