/*
 * Posts one file to a Perfios upload URL as multipart/form-data and wraps the answer in a
 * ResponseDetails. The caller passes in headers that are already signed, together with the
 * settings map. A RestTemplate is built for each call from those settings, so the proxy entries
 * under the GST prefix apply to it. A 4xx or 5xx answer comes out of postForEntity as a
 * RestTemplateRemoteException raised by the template's error handler, so no ResponseDetails is
 * built for it.
 */
package com.ng.integrations.perfios.gst.config;

import com.ng.integrations.commons.dto.ResponseDetails;
import com.ng.integrations.commons.rest.RestTemplateFactory;
import com.ng.integrations.commons.utilities.FintechConfigurationProperties;
import com.ng.integrations.perfios.gst.constants.PerfiosGSTConstants;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

/**
 * Sends one file as the multipart part "file" with the signed headers the client made.
 */
public class PerfiosUploadFileServiceImpl {
    private static final Logger log = LoggerFactory.getLogger(PerfiosUploadFileServiceImpl.class);

    public static ResponseDetails uploadFileITR(byte[] file, String fileName, HttpHeaders headers, String url, String payload, Map<String, String> settings) throws URISyntaxException {
        log.debug("Entering PerfiosUploadFileServiceImpl : uploadFileITR");
        MultiValueMap<String, Object> parts = new LinkedMultiValueMap<>();
        // Overriding getFilename makes the form converter write a filename into the part's
        // Content-Disposition; a plain ByteArrayResource has no filename.
        parts.add("file", new ByteArrayResource(file) {
            @Override
            public String getFilename() {
                return fileName;
            }
        });
        // A properties holder made just for this call lets the factory read the proxy settings
        // from the map it was given.
        FintechConfigurationProperties properties = new FintechConfigurationProperties();
        properties.setMap(settings);
        // new URI keeps the url as given, with no template expansion, so a percent-encoded path is
        // not encoded a second time; a malformed url throws URISyntaxException. With a
        // MultiValueMap body the form converter writes the multipart boundary.
        ResponseEntity<String> response = new RestTemplateFactory(new RestTemplateBuilder(), properties)
                .createRestTemplate(PerfiosGSTConstants.PERFIOS_GST_CONFIG_BASE_NAME)
                .postForEntity(new URI(url), new HttpEntity<>(parts, headers), String.class);
        // Only the body and status are copied; refId, url and file_content stay null for the
        // caller to set.
        ResponseDetails rd = new ResponseDetails();
        rd.setBody(response.getBody());
        rd.setResponseCode(response.getStatusCodeValue());
        log.debug("Exiting PerfiosUploadFileServiceImpl : uploadFileITR");
        return rd;
    }
}
