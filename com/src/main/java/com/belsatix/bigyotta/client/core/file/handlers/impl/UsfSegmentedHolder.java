/*
 * Declares access to content split into indexed segments, with read returning a holder or throwing
 * FileNotFoundException, plus per-index bytes and sizes, totals, the file name and release.
 */
package com.belsatix.bigyotta.client.core.file.handlers.impl;

import java.io.FileNotFoundException;

public interface UsfSegmentedHolder {

    UsfSegmentedHolder read() throws FileNotFoundException;

    void release();

    byte[] asByteArray(int index);

    int getSegmentCount();

    int getSize();

    int getSegmentSize(int index);

    String getFilename();
}
