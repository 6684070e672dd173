/*
 * Compression choices for a file: none, LZ4 or LZO.
 */
package com.belsatix.bigyotta.client.core.file.types;

public enum CompressionType {
    NONE, LZ4, LZO
}
