package com.belsatix.bigyotta.client.core.utils;

/**
 * Formats the speed and the time left shown in the uploads table.
 */
public class FormatUtil {

    private static final String NOT_AVAILABLE = "---";

    /**
     * @param speedInBytesPerMillis upload speed in bytes per millisecond
     * @return the speed in bits per second, e.g. "12.3 Mbit/s"
     */
    public static String getSpeedFormattedOutputString(double speedInBytesPerMillis) {
        // E.g. 1.5 bytes/ms × 8 × 1000 = 12,000 bit/s, shown as "12.0 Kbit/s".
        double bitsPerSecond = speedInBytesPerMillis * 8 * 1000;
        // NaN or infinite input shows as --- rather than as a number.
        if (Double.isNaN(bitsPerSecond) || Double.isInfinite(bitsPerSecond)) {
            return NOT_AVAILABLE;
        }

        // Units are decimal (1000, not 1024). String.format uses the default locale's decimal
        // separator.
        if (bitsPerSecond >= 1000000000) {
            return String.format("%.1f Gbit/s", bitsPerSecond / 1000000000);
        } else if (bitsPerSecond >= 1000000) {
            return String.format("%.1f Mbit/s", bitsPerSecond / 1000000);
        } else if (bitsPerSecond >= 1000) {
            return String.format("%.1f Kbit/s", bitsPerSecond / 1000);
        }
        return String.format("%.0f bit/s", bitsPerSecond);
    }

    /**
     * @param timeLeftInMillis time left in milliseconds
     * @return the time left as "hh:mm:ss", with a leading "Nd " when it is a day or more
     */
    public static String getTimeLeftFormattedOutputString(double timeLeftInMillis) {
        if (Double.isNaN(timeLeftInMillis) || Double.isInfinite(timeLeftInMillis)) {
            return NOT_AVAILABLE;
        }

        // Negative times show as 00:00:00. E.g. 90,061,000 ms gives 90,061 s, which shows as "1d
        // 01:01:01".
        long totalSeconds = Math.max(0, Math.round(timeLeftInMillis / 1000));
        long days = totalSeconds / 86400;
        long hours = (totalSeconds % 86400) / 3600;
        long minutes = (totalSeconds % 3600) / 60;
        long seconds = totalSeconds % 60;

        if (days > 0) {
            return String.format("%dd %02d:%02d:%02d", days, hours, minutes, seconds);
        }
        return String.format("%02d:%02d:%02d", hours, minutes, seconds);
    }
}
