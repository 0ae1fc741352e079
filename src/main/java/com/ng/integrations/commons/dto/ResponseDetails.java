package com.ng.integrations.commons.dto;

import lombok.Data;

/**
 * The result of every call. body holds the JSON text of the answer, file_content the bytes of a
 * report.
 */
@Data
public class ResponseDetails {
    private Object body;
    private int responseCode;
    private String refId;
    private String url;
    private byte[] file_content;
}
