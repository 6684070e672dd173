/*
 * Holds the console client's session id and fills it on demand: the first getSessionId call asks
 * for email and password on the system console, sends them to the service, and keeps the returned
 * id for later calls. This class never clears the id.
 */
package com.belsatix.bigyotta.client.rest.console.service;

import com.belsatix.bigyotta.client.common.BigYottaUploaderService;
import com.belsatix.bigyotta.client.common.model.request.AuthorizeRequest;

import java.io.Console;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SessionHandler {

    /**
     * Null until the first authenticate call; after that it holds whatever id the service
     * returned.
     */
    private String sessionId;

    @Autowired
    private BigYottaUploaderService bigYottaUploaderService;

    public String getSessionId() {
        if (sessionId == null) {
            authenticate();
        }
        return sessionId;
    }

    private void authenticate() {
        AuthorizeRequest credentials = getCredentials();
        sessionId = bigYottaUploaderService.authenticate(credentials).getSessionID();
    }

    public AuthorizeRequest getCredentials() {
        AuthorizeRequest credentials = new AuthorizeRequest();
        Console console = System.console();
        // System.console() is null when the process has no interactive console, for example when
        // input is redirected. In that case the JVM exits with status 0.
        if (console == null) {
            System.out.println("Couldn't get Console instance");
            System.exit(0);
        }
        console.printf("Please enter your email: ");
        credentials.setEmail(console.readLine());
        // readPassword reads without echoing the typed characters.
        char passwordArray[] = console.readPassword("Enter your secret password: ");
        credentials.setPassword(new String(passwordArray));
        return credentials;
    }
}
