package com.ng.integrations.perfios.gst.dto;

import lombok.Data;

/**
 * One file to upload, read whole into memory, with its name and optional password.
 */
@Data
public class UploadFileDTO {
    private byte[] file;
    private String fileName;
    private String password;
}
