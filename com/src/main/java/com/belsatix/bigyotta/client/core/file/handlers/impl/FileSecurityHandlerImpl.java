/*
 * On macOS only, makes an upload's file reachable through a security-scoped bookmark stored on the
 * upload entity. The first call for an entity with no bookmark creates one from the file name,
 * saves it through the DAO and marks the file id as granted. Later calls start resource access
 * once per file id, and other systems return at once. The granted map is static and so shared by
 * all instances, while the lock belongs to one instance and serialises the check-then-act on the
 * map.
 */
package com.belsatix.bigyotta.client.core.file.handlers.impl;

import com.belsatix.bigyotta.client.core.dao.UploadDao;
import com.belsatix.bigyotta.client.core.file.handlers.IFileSecurityHandler;
import com.belsatix.bigyotta.client.core.model.OperatingSystem;
import com.belsatix.bigyotta.client.core.model.UploadEntity;
import com.belsatix.bigyotta.client.core.utils.OsHelper;
import com.belsatix.bigyotta.nativeimpl.SecurityScopedBookmarks;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class FileSecurityHandlerImpl implements IFileSecurityHandler {
    @Autowired
    private UploadDao uploadDao;

    private Logger logger = LogManager.getLogger(getClass());

    private static final Map<Long, Boolean> accessGranted = new ConcurrentHashMap<>();

    private Lock lock = new ReentrantLock();

    @Override
    public void enableAccess(UploadEntity ue) {
        if (OsHelper.getOs() != OperatingSystem.MACOS) {
            return;
        }
        final Long fileId = ue.getUf_id();
        final String ssb = ue.getUf_macos_ssb();
        lock.lock();
        try {
            if (ssb == null) {
                registerBookmark(ue);
                return;
            }
            // An id already in the map skips the native call, so repeated uploads of one file
            // don't start access again.
            if (accessGranted.containsKey(fileId)) {
                return;
            }

            requestAccess(ue);
        } finally {
            lock.unlock();
        }
    }

    private void registerBookmark(UploadEntity ue) {
        String bookmark = SecurityScopedBookmarks.createBookmark(ue.getUf_name());
        ue.setUf_macos_ssb(bookmark);
        uploadDao.update(ue);
        accessGranted.put(ue.getUf_id(), true);
        logger.info("SSB generated " + bookmark);
    }

    private void requestAccess(UploadEntity ue) {
        // The id is marked before the native call, so if that call throws, the id still counts as
        // granted.
        accessGranted.put(ue.getUf_id(), true);
        SecurityScopedBookmarks.startResourceAccessing(ue.getUf_macos_ssb());
    }
}
