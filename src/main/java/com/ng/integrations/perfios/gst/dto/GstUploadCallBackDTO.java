package com.ng.integrations.perfios.gst.dto;

import lombok.Data;

/**
 * What an upload callback carries, as query parameters or as a JSON body.
 */
@Data
public class GstUploadCallBackDTO {
    private String clientTransactionId;
    private String errorCode;
    private String message;
    private String perfiosTransactionId;
    private String status;
}
