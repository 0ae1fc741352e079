/*
 * Carries the fields of a GST callback payload, like the sample JSON below, so Jackson can bind it
 * into one object. Each hand-written setter repeats its field's JSON name. Lombok does not
 * generate a setter that already exists, so these written ones are used, while getters, equals,
 * hashCode and toString come from @Data.
 */
package com.ng.integrations.perfios.gst.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

import java.util.ArrayList;

/**
 *
 *

 {
 "clientTransactionId": "1234567",
 "errorCode": "ER013",
 "message": "Data validation failed",
 "gstNumberStatus": [""],
 "status": "Partial Sucess",
 "perfiosTransactionId": "1234",
 "success": "false"
 }
 */
@Data
public class GstCallbackDTO {

    @JsonProperty("clientTransactionId")
    private String clientTransactionId;
    @JsonProperty("errorCode")
    private String errorCode;
    @JsonProperty("message")
    private String message;
    @JsonProperty("gstNumberStatus")
    private ArrayList<GstNumberstatus> gstNumberStatus;
    @JsonProperty("status")
    private String status;
    @JsonProperty("perfiosTransactionId")
    private String perfiosTransactionId;
    /**
     * Unlike the other fields, success has no annotation or written setter, so binding to it
     * relies on the Lombok-generated setSuccess and the default property name.
     */
    private boolean success;

    @JsonProperty("clientTransactionId")
    public void setClientTransactionId(final String clientTransactionId) {
        this.clientTransactionId = clientTransactionId;
    }

    @JsonProperty("errorCode")
    public void setErrorCode(final String errorCode) {
        this.errorCode = errorCode;
    }

    @JsonProperty("message")
    public void setMessage(final String message) {
        this.message = message;
    }

    @JsonProperty("gstNumberStatus")
    public void setGstNumberStatus(final ArrayList<GstNumberstatus> gstNumberStatus) {
        this.gstNumberStatus = gstNumberStatus;
    }

    @JsonProperty("status")
    public void setStatus(final String status) {
        this.status = status;
    }

    @JsonProperty("perfiosTransactionId")
    public void setPerfiosTransactionId(final String perfiosTransactionId) {
        this.perfiosTransactionId = perfiosTransactionId;
    }
}
