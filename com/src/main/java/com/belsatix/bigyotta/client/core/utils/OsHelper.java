package com.belsatix.bigyotta.client.core.utils;

import com.belsatix.bigyotta.client.core.model.OperatingSystem;
import com.belsatix.bigyotta.client.core.model.OperatingSystemArchitecture;

import java.io.File;

public class OsHelper {

    /**
     * @return the operating system this program runs on (from the "os.name" property)
     */
    public static OperatingSystem getOs() {
        // The empty default makes a missing property give UNSUPPORTED instead of a
        // NullPointerException.
        String osName = System.getProperty("os.name", "").toLowerCase();
        if (osName.contains("win")) {
            return OperatingSystem.WINDOWS;
        } else if (osName.contains("mac") || osName.contains("darwin")) {
            return OperatingSystem.MACOS;
        } else if (osName.contains("nux") || osName.contains("nix")) {
            return OperatingSystem.LINUX;
        }
        return OperatingSystem.UNSUPPORTED;
    }

    /**
     * @return x64 on a 64-bit platform (e.g. amd64, x86_64, aarch64), x32 otherwise
     */
    public static OperatingSystemArchitecture getPlatformArchitecture() {
        String arch = System.getProperty("os.arch", "");
        String dataModel = System.getProperty("sun.arch.data.model", "");
        // Either a 64 in the architecture name or a 64-bit JVM data model counts as 64-bit.
        if (arch.contains("64") || dataModel.equals("64")) {
            return OperatingSystemArchitecture.x64;
        }
        return OperatingSystemArchitecture.x32;
    }

    /**
     * @return the system temporary folder, without a trailing separator
     */
    public static String getTemporaryDirectoryPath() {
        String tmpDir = System.getProperty("java.io.tmpdir");
        // Requiring a length above 1 keeps a root path such as "/" intact.
        if (tmpDir.length() > 1 && tmpDir.endsWith(File.separator)) {
            tmpDir = tmpDir.substring(0, tmpDir.length() - 1);
        }
        return tmpDir;
    }

    /**
     * @return the file suffix of the client installer for this operating system
     */
    public static String getExecutableProgramSuffix() {
        switch (getOs()) {
            case WINDOWS:
                return "exe";
            case MACOS:
                return "dmg";
            case LINUX:
                return "deb";
            // Any other system gets the generic "bin" suffix.
            default:
                return "bin";
        }
    }
}
