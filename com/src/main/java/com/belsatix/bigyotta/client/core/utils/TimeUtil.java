package com.belsatix.bigyotta.client.core.utils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TimeUtil {

    private static final Logger logger = LogManager.getLogger(TimeUtil.class);

    /** Base wait time of the exponential back-off, in milliseconds */
    private static final long BASE_WAIT_TIME_IN_MILLIS = 100;

    /**
     * Sleep the current thread; an interruption ends the sleep and keeps the thread's interrupted flag.
     *
     * @param millis time to sleep in milliseconds
     */
    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            logger.debug("Sleep of {} ms was interrupted", millis);
            // The flag is restored so the caller can still see the interruption. The method itself
            // returns normally.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Exponential back-off: 100 ms, 200 ms, 400 ms ... for retry 0, 1, 2 ...
     *
     * @param retryCount number of retries done so far
     * @return time to wait before the next retry, in milliseconds
     */
    public static long getWaitTimeExp(int retryCount) {
        // The wait is 2^retryCount × 100, e.g. retry 3 gives 8 × 100 = 800 ms.
        return (long) Math.pow(2, retryCount) * BASE_WAIT_TIME_IN_MILLIS;
    }
}
