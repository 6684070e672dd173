package com.belsatix.bigyotta.client.core.utils;

import com.belsatix.bigyotta.client.core.model.UsfChunkEntity;

/**
 * Keys that identify one USF (Upload Segment File) of one BDU of one file,
 * used to cache USF data/headers and to mark USFs that are being sent.
 */
public class UsfBduBlockingKeysUtil {

    /**
     * @return key of the USF, unique for the (file, BDU, USF) triple
     */
    public static String getUsfBlockingKey(int usfSequenceNumber, int bduSequenceNumber, long fileIdentifier) {
        // The separators keep keys apart, e.g. for BDU 1 with USF 23 against BDU 12 with USF 3.
        return fileIdentifier + "_" + bduSequenceNumber + "_" + usfSequenceNumber;
    }

    /**
     * @return hash of the key of the given USF
     */
    public static int getUsfBlockinHash(UsfChunkEntity uce) {
        // Distinct keys can share a hash, so the hash alone doesn't identify a USF.
        return getUsfBlockingKey(uce.getUc_id(), uce.getUc_bc_id(), uce.getUc_uf_id()).hashCode();
    }
}
