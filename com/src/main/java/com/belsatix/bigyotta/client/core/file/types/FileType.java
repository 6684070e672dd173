/*
 * Two kinds of file location: local or remote.
 */
package com.belsatix.bigyotta.client.core.file.types;

public enum FileType {

    LOCAL, REMOTE
}
