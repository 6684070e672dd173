/*
 * Contract that every console action implements: it receives the parsed command line and the REST
 * handler it should call.
 */
package com.belsatix.bigyotta.client.rest.console.options;

import com.belsatix.bigyotta.client.rest.console.service.RestApiHandler;

import org.apache.commons.cli.CommandLine;

public interface Command {

    void execute(CommandLine cmd, RestApiHandler service);
}
