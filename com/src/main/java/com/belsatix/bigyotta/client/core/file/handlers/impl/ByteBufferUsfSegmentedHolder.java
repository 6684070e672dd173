/*
 * Reads a byte range of a file into memory as a list of heap buffers. The constructor only plans
 * the segment sizes, and read then fills one buffer per segment starting at offset. asByteArray
 * hands out a segment's bytes and release drops the buffers. asByteArray works only after read has
 * filled the segments.
 */
package com.belsatix.bigyotta.client.core.file.handlers.impl;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

public class ByteBufferUsfSegmentedHolder implements UsfSegmentedHolder {
    public static final int SEGMENT_SIZE = 2 * 1024 * 1024; //2mb
    private File file; //must not be modified!!
    private long offset;
    protected int size;
    protected int segmentCount;
    protected int[] segmentSizes;
    protected List<ByteBuffer> segments;

    public ByteBufferUsfSegmentedHolder(File file, long offset, int size) {
        this.file = file;
        this.offset = offset;
        this.size = size;
        calculateSegmentSizes();
    }

    // A remainder below 66% of a segment is appended to the last full segment, otherwise it gets its own one
    private void calculateSegmentSizes() {
        // Example: a 5 MB size gives 2 full segments and a 1 MB remainder, below 0.66 × 2 MB ≈
        // 1.38 MB, so the result is 2 segments of 2 MB and 3 MB. At 5.5 MB the 1.5 MB remainder
        // gets its own third segment.
        int integralSegmentCount = size / SEGMENT_SIZE;
        int lastSegmentSize = size % SEGMENT_SIZE;
        // Below one segment, the whole size becomes the single segment; a size of 0 gives one
        // zero-length segment.
        if (integralSegmentCount == 0) {
            segmentCount = 1;
            integralSegmentCount = 1;
            segmentSizes = new int[1];
            segmentSizes[0] = size;
            return;
        } else if (lastSegmentSize < SEGMENT_SIZE * 0.66) {
            segmentCount = integralSegmentCount;
        } else {
            segmentCount = integralSegmentCount + 1;
        }
        segmentSizes = new int[segmentCount];
        for (int i = 0; i < integralSegmentCount; i++) {
            segmentSizes[i] = SEGMENT_SIZE;
        }
        if (integralSegmentCount < segmentCount) {
            segmentSizes[segmentCount - 1] = lastSegmentSize;
        } else {
            // A merged last segment can exceed SEGMENT_SIZE by up to 66% of it.
            segmentSizes[integralSegmentCount - 1] += lastSegmentSize;
        }
    }

    @Override
    public UsfSegmentedHolder read() throws FileNotFoundException {
        final int segmentCount = getSegmentCount();
        this.segments = new ArrayList<>(segmentCount);
        try (final RandomAccessFile raFile = new RandomAccessFile(file, "r")) {
            final FileChannel fileChannel = raFile.getChannel();
            long readOffset = offset;
            for (int i = 0; i < segmentCount; i++) {
                ByteBuffer buffer = ByteBuffer.allocate(segmentSizes[i]);
                // Buffers start zero-filled, so any bytes past the end of the file stay zero.
                fileChannel.read(buffer, readOffset);
                segments.add(buffer);
                // The offset advances by the planned size, not by the number of bytes actually
                // read.
                readOffset += segmentSizes[i];
            }
        } catch (FileNotFoundException e) {
            // Drops the buffers read so far before rethrowing.
            release();
            throw e;
        } catch (Exception e) {
            release();
            throw new RuntimeException("Unable to read USF: " + file + ", start position: " + offset + ", size: " + size, e);
        }
        return this;
    }

    @Override
    public void release() {
        segments.clear();
    }

    @Override
    public byte[] asByteArray(int segment) {
        checkSegment(segment);
        // Returns the buffer's backing array, whose length is the full segment size whatever the
        // buffer position.
        return segments.get(segment).array();
    }

    private void checkSegment(int segment) {
        if (segment < 0 || segment > getSegmentCount() - 1) {
            throw new IllegalArgumentException(
                    "Requested segment " + segment + " is out of range 0," + (getSegmentCount() - 1));
        }
    }

    @Override
    public int getSegmentCount() {
        return segmentCount;
    }

    @Override
    public int getSize() {
        return size;
    }

    @Override
    public int getSegmentSize(int segment) {
        // Unlike asByteArray there is no range check; a bad index throws
        // ArrayIndexOutOfBoundsException.
        return segmentSizes[segment];
    }

    @Override
    public String getFilename() {
        return file.getName();
    }
}
