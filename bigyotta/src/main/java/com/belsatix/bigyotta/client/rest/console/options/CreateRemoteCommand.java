/*
 * Handles createRemote. It passes the filepath option value, used here as a URI, to the service's
 * remote upload creation.
 */
package com.belsatix.bigyotta.client.rest.console.options;

import com.belsatix.bigyotta.client.rest.console.service.RestApiHandler;

import org.apache.commons.cli.CommandLine;

public class CreateRemoteCommand implements Command {
    @Override
    public void execute(CommandLine cmd, RestApiHandler service) {
        String uri = cmd.getOptionValue("filepath");
        service.createRemoteUpload(uri);
    }
}
