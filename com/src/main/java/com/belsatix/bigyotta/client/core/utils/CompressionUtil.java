/*
 * Two stateless helpers, each compressing a whole array in one call.
 */
package com.belsatix.bigyotta.client.core.utils;

import java.util.Arrays;

import net.jpountz.lz4.LZ4Factory;

import org.anarres.lzo.LzoAlgorithm;
import org.anarres.lzo.LzoCompressor;
import org.anarres.lzo.LzoLibrary;
import org.anarres.lzo.lzo_uintp;

/**
 * Compresses USF payloads as one LZ4 block or one LZO1X block.
 */
public class CompressionUtil {

    public static byte[] compressByLZ4(byte[] uncompressed) {
        // fastestInstance picks the fastest LZ4 implementation available on this JVM.
        return LZ4Factory.fastestInstance().fastCompressor().compress(uncompressed);
    }

    public static byte[] compressByLZO(byte[] uncompressed) {
        LzoCompressor compressor = LzoLibrary.getInstance().newCompressor(LzoAlgorithm.LZO1X, null);
        // Sized as input length plus the worst-case overhead, so incompressible input still fits.
        // The final length arrives in compressedLength, and copyOf trims the rest.
        byte[] compressed = new byte[compressor.getCompressionOverhead(uncompressed.length) + uncompressed.length];
        lzo_uintp compressedLength = new lzo_uintp();
        compressor.compress(uncompressed, 0, uncompressed.length, compressed, 0, compressedLength);
        return Arrays.copyOf(compressed, compressedLength.value);
    }
}
