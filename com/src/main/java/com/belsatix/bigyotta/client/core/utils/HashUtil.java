package com.belsatix.bigyotta.client.core.utils;

import com.belsatix.bigyotta.client.core.file.handlers.impl.UsfSegmentedHolder;

import java.util.zip.CRC32;

public class HashUtil {

    /**
     * CRC32 of the whole USF payload (all its segments in order).
     *
     * @param payload USF data
     * @return the CRC32 value as 8 lowercase hexadecimal digits (the 4 bytes of {@code HashType.CRC32}, big-endian)
     */
    public static String hashByCRC32(UsfSegmentedHolder payload) {
        CRC32 crc32 = new CRC32();
        for (int i = 0; i < payload.getSegmentCount(); i++) {
            // Only the first getSegmentSize(i) bytes of each segment array are hashed.
            crc32.update(payload.asByteArray(i), 0, payload.getSegmentSize(i));
        }
        // %08x keeps leading zeros, e.g. 0x1a2b gives "00001a2b".
        return String.format("%08x", crc32.getValue());
    }
}
