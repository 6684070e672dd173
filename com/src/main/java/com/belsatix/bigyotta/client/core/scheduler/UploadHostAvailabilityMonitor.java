/*
 * Keeps a concurrent set of upload hosts marked as banned, and on a schedule pings each one and
 * drops those that answer. Callers add hosts with ban and query isBanned, and the scheduled check
 * is the only path that un-bans a host.
 */
package com.belsatix.bigyotta.client.core.scheduler;

import com.google.common.collect.Sets;
import com.belsatix.bigyotta.helpers.HttpHelper;

import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

import reactor.util.StringUtils;

@Service
public class UploadHostAvailabilityMonitor {

    private static final Logger logger = LoggerFactory.getLogger(UploadHostAvailabilityMonitor.class);

    private Set<String> bannedHosts = Sets.newConcurrentHashSet();

    /**
     * A null host is never banned, so the method reports false without touching the set.
     */
    public boolean isBanned(String host) {
        if (host == null) {
            return false;
        }

        return bannedHosts.contains(host);
    }

    /**
     * Null and empty names are ignored. Banning the same host twice logs only once, because add
     * returns false for a host already in the set.
     */
    public void ban(String host) {
        if (StringUtils.isEmpty(host)) {
            return;
        }

        if (bannedHosts.add(host)) {
            logger.info("Banned upload host '{}'", host);
        }
    }

    /*
     *  Check if any of banned upload hosts is available and then un-ban them
     */
    @Scheduled(fixedDelay = 100)
    private void checkBannedHostsAvailability() {
        // Each run starts 100 ms after the previous one ends. The concurrent set's iterator
        // tolerates hosts banned during the loop. A host whose ping throws stays banned, and hosts
        // that answer are removed together after the loop.
        Set<String> unbannedHosts = new HashSet<>();
        for (String host : bannedHosts) {
            try {
                HttpHelper.pingUc(host);
                logger.info("Upload host '{}' is going to be un-banned as it is available now", host);
                unbannedHosts.add(host);
            } catch (Exception ignored) {
            }
        }

        bannedHosts.removeAll(unbannedHosts);
    }
}
