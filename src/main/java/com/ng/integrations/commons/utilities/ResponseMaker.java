/*
 * Turns a ResponseDetails that holds report bytes into an HTTP download. The bytes go out
 * unchanged as the response body, and the status that was stored on the call becomes the HTTP
 * status.
 */
package com.ng.integrations.commons.utilities;

import com.ng.integrations.commons.dto.ResponseDetails;

import java.io.ByteArrayInputStream;

import org.springframework.core.io.InputStreamResource;
import org.springframework.http.ContentDisposition;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;

public class ResponseMaker {

    /**
     * Sends file_content as a zip attachment, with the response code as the status.
     */
    public ResponseEntity<InputStreamResource> response_file_maker_zip(ResponseDetails response) {
        // A null file_content becomes an empty body, so the length header is 0 rather than the
        // call failing on the array.
        byte[] content = response.getFile_content() == null ? new byte[0] : response.getFile_content();
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.parseMediaType("application/zip"));
        headers.setContentDisposition(ContentDisposition.attachment().filename("report.zip").build());
        // Content-Length is taken from the array, so the client knows the full size before it
        // reads the stream.
        headers.setContentLength(content.length);
        return ResponseEntity.status(response.getResponseCode()).headers(headers)
                .body(new InputStreamResource(new ByteArrayInputStream(content)));
    }
}
