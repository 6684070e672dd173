/*
 * Hash algorithms, each with a numeric id and the byte length of its digest. For example, SHA1 has
 * id 2 and a 20-byte digest.
 */
package com.belsatix.bigyotta.client.core.file.types;

public enum HashType {
    CRC32(0, 4),
    MD5(1, 16),
    SHA1(2, 20);

    private final int id;
    private final int hashSizeInBytes;

    HashType(int id, int hashSizeInBytes) {
        this.id = id;
        this.hashSizeInBytes = hashSizeInBytes;
    }

    public int getId() {
        return id;
    }

    public int getHashSizeInBytes() {
        return hashSizeInBytes;
    }
}
