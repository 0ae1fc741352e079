package com.ng.integrations.commons.utilities;

import com.ng.integrations.commons.dto.ResponseDetails;
import com.ng.integrations.commons.exception.RestTemplateRemoteException;
import com.ng.integrations.event.model.Events;

import java.util.Date;

import org.springframework.http.HttpStatus;

public class CommonUtility {

    /**
     * Copies the result of a call into its event. The caller sets the transaction status.
     */
    public static void setResponseEvent(Events event, ResponseDetails response, String type) {
        event.setResponseCode(response.getResponseCode());
        event.setRefId(response.getRefId());
        event.setUrl(response.getUrl());
        event.setType(type);
        event.setUpdatedAt(new Date().getTime());
    }

    /**
     * Marks the event failed with the status of the exception, or 400 when it carries none.
     */
    public static void setErrorResponseEvent(Events event, Exception e, String type) {
        HttpStatus status = e instanceof RestTemplateRemoteException
                ? ((RestTemplateRemoteException) e).getStatusCode() : HttpStatus.BAD_REQUEST;
        event.setResponseCode(status.value());
        event.setErrorMessage(e.getMessage());
        event.setType(type);
        event.setTransactionStatus("failed");
        event.setUpdatedAt(new Date().getTime());
    }
}
