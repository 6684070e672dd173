package com.belsatix.bigyotta.nativeimpl;

/**
 * Entry points of the macOS security scoped bookmark library (libSecurityScopedBookmarkLibrary.dylib).
 * The library is loaded by {@link NativeLoader} on macOS only; these methods are called on macOS only.
 */
public class SecurityScopedBookmarks {

    /**
     * Creates a security scoped bookmark for a file.
     *
     * @param path
     *          - path of the file
     * @return the bookmark, to be kept and passed to {@link #startResourceAccessing(String)} later
     */
    public static native String createBookmark(String path);

    /**
     * Resolves a bookmark and starts accessing the file it points to.
     *
     * @param bookmark
     *          - bookmark made by {@link #createBookmark(String)}
     */
    public static native void startResourceAccessing(String bookmark);
}
