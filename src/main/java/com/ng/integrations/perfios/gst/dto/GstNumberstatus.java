package com.ng.integrations.perfios.gst.dto;

import lombok.Data;

/**
 * The outcome for one GST number, as listed in gstNumberStatus of GstCallbackDTO.
 */
@Data
public class GstNumberstatus {
    private String gstNumber;
    private String status;
    private String message;
    private String errorCode;
    private boolean success;
}
