/*
 * Unchecked exception that Spring answers with HTTP 401; AppHandler throws it for unknown
 * sessions.
 */
package com.belsatix.bigyotta.rest.controller;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(value = HttpStatus.UNAUTHORIZED)
public class UnauthorizedException extends RuntimeException {

    public UnauthorizedException(String msg) {
        super(msg);
    }
}
