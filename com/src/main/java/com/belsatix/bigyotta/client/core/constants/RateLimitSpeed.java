/*
 * Fixed set of upload rate choices, each pairing a display label with a bit count that matches its
 * per-second label.
 */
package com.belsatix.bigyotta.client.core.constants;

public enum RateLimitSpeed {

    /**
     * UNLIMITED is still a finite number, ten times MBIT100, so code reading the amount gets a
     * real value rather than a special case.
     */
    UNLIMITED("Unlimited", 1000000000),
    MBIT100("100 Mbit/s", 100000000),
    MBIT50("50 Mbit/s", 50000000),
    MBIT10("10 Mbit/s", 10000000),
    MBIT5("5 Mbit/s", 5000000),
    MBIT2("2 Mbit/s", 2000000),
    MBIT1("1 Mbit/s", 1000000),
    KBIT512("512 Kbit/s", 512000);

    private final String desc;

    private long amountInBits;

    RateLimitSpeed(String desc, long amountInBits) {
        this.desc = desc;
        this.amountInBits = amountInBits;
    }

    public String getDescription() {
        return desc;
    }

    public long getAmountInBits() {
        return amountInBits;
    }

}
