/*
 * Loads a bundled native library on macOS and does nothing on other systems; a load failure is
 * logged rather than thrown, so the caller carries on without the library.
 */
package com.belsatix.bigyotta.nativeimpl;

import com.belsatix.bigyotta.client.core.model.OperatingSystem;
import com.belsatix.bigyotta.client.core.utils.OsHelper;
import com.belsatix.bigyotta.client.core.utils.SystemUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * On MACOS, the security scoped bookmark library is loaded here.
 * Otherwise, just ignore.
 */
public class NativeLoader {

	private static Logger logger = LogManager.getLogger(NativeLoader.class);

	
	private static String NATIVE_LIB="libSecurityScopedBookmarkLibrary.dylib";

	public static void load() {
		// Other systems return here before any resource lookup or load is attempted.
		if (OsHelper.getOs()!=OperatingSystem.MACOS) {
			return;
		}
		try {
			String dylibPath = SystemUtils.getBundledResource(NATIVE_LIB);
			logger.info("Trying to load BY native library "+dylibPath);
			// System.load needs the full path of the file, unlike System.loadLibrary, which takes
			// only a library name.
			System.load(dylibPath);
			logger.info("Native library "+NATIVE_LIB+" loaded");
		}
		catch(Exception | UnsatisfiedLinkError ex) {
			logger.error("Was unable to initialize native library "+ex.getMessage(),ex);
		}

	}
	
}
