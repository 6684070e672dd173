/*
 * Handles createLocal. It reads the value of the filepath option (short name f) and asks the
 * service to create a local upload from it. The value is null when the option is omitted.
 */
package com.belsatix.bigyotta.client.rest.console.options;

import com.belsatix.bigyotta.client.rest.console.service.RestApiHandler;

import org.apache.commons.cli.CommandLine;

public class CreateLocalCommand implements Command {
    @Override
    public void execute(CommandLine cmd, RestApiHandler service) {
        String filePath = cmd.getOptionValue("filepath");
        service.createLocalUpload(filePath);
    }
}
