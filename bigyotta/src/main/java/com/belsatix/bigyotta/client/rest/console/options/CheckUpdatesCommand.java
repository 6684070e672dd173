/*
 * Handles the checkUpdates flag. It ignores the parsed options and only calls the service's update
 * check.
 */
package com.belsatix.bigyotta.client.rest.console.options;

import com.belsatix.bigyotta.client.rest.console.service.RestApiHandler;

import org.apache.commons.cli.CommandLine;

public class CheckUpdatesCommand implements Command {
    @Override
    public void execute(CommandLine cmd, RestApiHandler service) {
        service.checkUpdates();
    }
}
