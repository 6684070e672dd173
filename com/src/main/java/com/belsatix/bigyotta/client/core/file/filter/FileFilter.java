/*
 * Decides whether a file is accepted and exposes the patterns behind that decision.
 */
package com.belsatix.bigyotta.client.core.file.filter;

import java.io.File;
import java.util.List;

public interface FileFilter {
    boolean accept(File file);
    List<String> getPatterns();
}
