/*
 * Replaces the real read with three zero-filled buffers of SEGMENT_SIZE each and never opens the
 * file. The constructor overrides the sizes the superclass planned, so getSize reports 6 MB
 * whatever size was passed.
 */
package com.belsatix.bigyotta.client.core.file.handlers.impl;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;

public class FakeUsfSegmentedHolder extends ByteBufferUsfSegmentedHolder {

    public FakeUsfSegmentedHolder(File file, long offset, int size) {
        super(file, offset, size);
        segmentCount = 3;
        this.size = segmentCount * ByteBufferUsfSegmentedHolder.SEGMENT_SIZE;
        segments = new ArrayList<>(segmentCount);
        // The entries stay zero until read fills them, so getSegmentSize returns 0 before read.
        segmentSizes = new int[segmentCount];
    }

    @Override
    public UsfSegmentedHolder read() {
        for (int i = 0; i < segmentCount; i++) {
            segments.add(ByteBuffer.allocate(ByteBufferUsfSegmentedHolder.SEGMENT_SIZE));
            segmentSizes[i] = ByteBufferUsfSegmentedHolder.SEGMENT_SIZE;
        }
        return this;
    }

}
