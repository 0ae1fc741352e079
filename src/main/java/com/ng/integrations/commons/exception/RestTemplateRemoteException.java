package com.ng.integrations.commons.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.server.ResponseStatusException;

/**
 * Carries the status that the caller of the endpoint gets. The message is the reason as given, so
 * it stays the same text when the exception is rethrown with getMessage().
 */
public class RestTemplateRemoteException extends ResponseStatusException {

    public RestTemplateRemoteException(HttpStatus status, String message) {
        super(status, message);
    }

    public HttpStatus getStatusCode() {
        return getStatus();
    }

    @Override
    public String getMessage() {
        return getReason();
    }
}
