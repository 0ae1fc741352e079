/*
 * Exposes the GST endpoints under /v2/gst and hands each request to PerfiosGSTServiceImpl. Every
 * handler first turns the incoming HttpHeaders into a String map with HeaderTransformer, then
 * passes it with the path value or body to the matching service method. The JSON handlers return
 * the service's ResponseDetails with the HTTP status set from its response code. When that code is
 * 200, they first re-parse the body's string form into a generic object so it is written out as
 * nested JSON, not as a quoted string. The two report handlers instead pass the service result to
 * ResponseMaker, which builds a zip download.
 */
package com.ng.integrations.perfios.gst.controllers;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ng.integrations.commons.dto.ResponseDetails;
import com.ng.integrations.commons.utilities.HeaderTransformer;
import com.ng.integrations.commons.utilities.ResponseMaker;
import com.ng.integrations.perfios.gst.dto.GstCallbackDTO;
import com.ng.integrations.perfios.gst.dto.GstUploadCallBackDTO;
import com.ng.integrations.perfios.gst.dto.PerfiosInitiateGSTRequestDTO;
import com.ng.integrations.perfios.gst.dto.PerfiosUploadStartTxnDTO;
import com.ng.integrations.perfios.gst.dto.UploadFileDTO;
import com.ng.integrations.perfios.gst.service.PerfiosGSTServiceImpl;

import java.io.IOException;
import java.net.URISyntaxException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.validation.Valid;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.InputStreamResource;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.RestClientException;
import org.springframework.web.multipart.MultipartFile;

@RestController
public class PerfiosGSTController {
    private static final Logger log = LoggerFactory.getLogger(PerfiosGSTController.class);
    @Autowired
    private PerfiosGSTServiceImpl gstService;
    /**
     * One instance is shared across all requests, and among the handlers only
     * uploadReterieveReport uses it.
     */
    private ResponseMaker responseObj = new ResponseMaker();


    
    /**
     * Returns the service result as a zip file through ResponseMaker, with no JSON re-parsing. The
     * local ResponseMaker shadows the field.
     */
    @GetMapping(value = "/v2/gst/sync/{transactionId}/retrievereports", produces = "application/json")
    public ResponseEntity<InputStreamResource> retrieveReports(@PathVariable String transactionId, @RequestHeader HttpHeaders httpHeaders,
                                                                HttpServletRequest request) throws IOException, RestClientException, NoSuchAlgorithmException, URISyntaxException {
        log.debug("Entering PerfiosGSTController :retrieveReports");
        Map<String, String> headerMap = HeaderTransformer.transform(httpHeaders);
        // The path value goes to the service unchanged, with no parsing or checking here.
        ResponseDetails response = gstService.retrieveReports(transactionId, headerMap);
        ResponseMaker responseObj = new ResponseMaker();
        ResponseEntity<InputStreamResource> res = responseObj.response_file_maker_zip(response);
        log.debug("Exiting PerfiosGSTController :retrieveReports");
        return res;
    }    
    @PostMapping(value = "/v2/gst/loginStartTransaction", produces = "application/json")
    public ResponseEntity<ResponseDetails> loginStartTransaction(@Valid @RequestBody PerfiosInitiateGSTRequestDTO body, @RequestHeader HttpHeaders httpHeaders,
                                                        HttpServletRequest request) throws IOException, RestClientException, NoSuchAlgorithmException, URISyntaxException {
        log.debug("Entering PerfiosGSTController :loginStartTransaction");
        Map<String, String> headerMap = HeaderTransformer.transform(httpHeaders);
        ResponseDetails response = gstService.loginStartTransaction(body, headerMap);
        // Only code 200 triggers re-parsing; other codes keep the body exactly as the service set
        // it. If the string is not valid JSON, readValue throws a JsonProcessingException, which
        // is an IOException and leaves the method.
        if (response.getResponseCode() == 200) {
            response.setBody(new ObjectMapper().readValue(response.getBody().toString(), Object.class));
        }
        log.debug("Exiting PerfiosGSTController :loginStartTransaction");
        // HttpStatus.valueOf maps the numeric code to the enum, for example 200 to OK, and throws
        // IllegalArgumentException for a number that has no constant.
        return new ResponseEntity<>(response, HttpStatus.valueOf(response.getResponseCode()));
    }
    @PostMapping(value = "/v2/gst/uploadStartTransaction", produces = "application/json")
    public ResponseEntity<ResponseDetails> uploadStartTransaction(@Valid @RequestBody PerfiosUploadStartTxnDTO body, @RequestHeader HttpHeaders httpHeaders,
                                                        HttpServletRequest request) throws IOException, RestClientException, NoSuchAlgorithmException, URISyntaxException {
        log.debug("Entering PerfiosGSTController :uploadStartTransaction");
        Map<String, String> headerMap = HeaderTransformer.transform(httpHeaders);
        // Same pattern as loginStartTransaction, but with a different DTO and service call.
        ResponseDetails response = gstService.uploadStartTransaction(body, headerMap);
        if (response.getResponseCode() == 200) {
            response.setBody(new ObjectMapper().readValue(response.getBody().toString(), Object.class));
        }
        log.debug("Exiting PerfiosGSTController :uploadStartTransaction");
        return new ResponseEntity<>(response, HttpStatus.valueOf(response.getResponseCode()));
    }
    /**
     * The file part is required; the password part is optional and arrives as null when it is left
     * out.
     */
    @PostMapping(value = "/v2/gst/uploadFile/{perfios_transaction_id}", consumes = "multipart/form-data", produces = "application/json")
    public ResponseEntity<ResponseDetails> fileUpload(@RequestPart("file") MultipartFile file,@RequestPart(value = "password", required = false)  String password,@PathVariable("perfios_transaction_id") String perfios_transaction_id, @RequestHeader HttpHeaders httpHeaders,
                                                                  HttpServletRequest request) throws IOException, RestClientException, NoSuchAlgorithmException, URISyntaxException {
        log.debug("Entering PerfiosGSTController :fileUpload");
        Map<String, String> headerMap = HeaderTransformer.transform(httpHeaders);
        UploadFileDTO obj=new UploadFileDTO();
        // getBytes reads the whole upload into memory before the service is called.
        obj.setFile(file.getBytes());
        // Keeps the name the client sent, so the service gets both the content and the client's
        // file name in one DTO.
        obj.setFileName(file.getOriginalFilename());
        obj.setPassword(password);
        // The transaction ID comes from the path and is passed next to the DTO, not inside it.
        ResponseDetails response = gstService.fileUpload(obj, headerMap, perfios_transaction_id);
        if (response.getResponseCode() == 200) {
            response.setBody(new ObjectMapper().readValue(response.getBody().toString(), Object.class));
        }
        log.debug("Exiting PerfiosGSTController :fileUpload");
        return new ResponseEntity<>(response, HttpStatus.valueOf(response.getResponseCode()));
    }
    @PostMapping(value = "/v2/gst/uploadProcessTransaction/{perfios_transaction_id}", produces = "application/json")
    public ResponseEntity<ResponseDetails> uploadProcessTransaction(@Valid @PathVariable("perfios_transaction_id") String perfios_transaction_id, @RequestHeader HttpHeaders httpHeaders,
                                                          HttpServletRequest request) throws IOException, RestClientException, NoSuchAlgorithmException, URISyntaxException {
        log.debug("Entering PerfiosGSTController :uploadProcessTransaction");
        Map<String, String> headerMap = HeaderTransformer.transform(httpHeaders);
        // Only the path ID and the headers go to the service; this POST takes no request body.
        ResponseDetails response = gstService.uploadProcessTransaction(perfios_transaction_id, headerMap);
        if (response.getResponseCode() == 200) {
            response.setBody(new ObjectMapper().readValue(response.getBody().toString(), Object.class));
        }
        log.debug("Exiting PerfiosGSTController :uploadProcessTransaction");
        return new ResponseEntity<>(response, HttpStatus.valueOf(response.getResponseCode()));
    }
    @GetMapping(value = "/v2/gst/uploadTransactionStatus/{perfios_transaction_id}", produces = "application/json")
    public ResponseEntity<ResponseDetails> uploadTransactionStatus(@Valid @PathVariable("perfios_transaction_id") String perfios_transaction_id, @RequestHeader HttpHeaders httpHeaders,
                                                                        HttpServletRequest request) throws IOException, RestClientException, NoSuchAlgorithmException, URISyntaxException {
        log.debug("Entering PerfiosGSTController :uploadTransactionStatus");
        Map<String, String> headerMap = HeaderTransformer.transform(httpHeaders);
        // A read-only status query for the upload flow; the next endpoint does the same for the
        // login flow.
        ResponseDetails response = gstService.uploadTransactionStatus(perfios_transaction_id, headerMap);
        if (response.getResponseCode() == 200) {
            response.setBody(new ObjectMapper().readValue(response.getBody().toString(), Object.class));
        }
        log.debug("Exiting PerfiosGSTController :uploadTransactionStatus");
        return new ResponseEntity<>(response, HttpStatus.valueOf(response.getResponseCode()));
    }
    @GetMapping(value = "/v2/gst/loginTransactionStatus/{perfios_transaction_id}", produces = "application/json")
    public ResponseEntity<ResponseDetails> loginTransactionStatus(@Valid @PathVariable("perfios_transaction_id") String perfios_transaction_id, @RequestHeader HttpHeaders httpHeaders,
                                                                        HttpServletRequest request) throws IOException, RestClientException, NoSuchAlgorithmException, URISyntaxException {
        log.debug("Entering PerfiosGSTController :loginTransactionStatus");
        Map<String, String> headerMap = HeaderTransformer.transform(httpHeaders);
        // Uses the login status service method, so the same ID sent to uploadTransactionStatus
        // reaches a different service call.
        ResponseDetails response = gstService.loginTransactionStatus(perfios_transaction_id, headerMap);
        if (response.getResponseCode() == 200) {
            response.setBody(new ObjectMapper().readValue(response.getBody().toString(), Object.class));
        }
        log.debug("Exiting PerfiosGSTController :loginTransactionStatus");
        return new ResponseEntity<>(response, HttpStatus.valueOf(response.getResponseCode()));
    }
    @GetMapping(value = "/v2/gst/reterieveReport/{perfios_transaction_id}", produces = "application/json")
    public ResponseEntity<InputStreamResource> uploadReterieveReport(@Valid @PathVariable("perfios_transaction_id") String perfios_transaction_id, @RequestHeader HttpHeaders httpHeaders,
                                                          HttpServletRequest request) throws IOException, RestClientException, NoSuchAlgorithmException, URISyntaxException {
        log.debug("Entering PerfiosGSTController :uploadReterieveReport");
        Map<String, String> headerMap = HeaderTransformer.transform(httpHeaders);
        // There is no check on the response code here, so the result goes to the zip builder
        // whatever code the service set.
        ResponseDetails response = gstService.uploadReterieveReport(perfios_transaction_id, headerMap);
        // This uses the shared responseObj field, whereas retrieveReports builds its own
        // ResponseMaker.
        ResponseEntity<InputStreamResource> res = responseObj.response_file_maker_zip(response);
        log.debug("Exiting PerfiosGSTController :uploadReterieveReport");
        return res;
    }
    /**
     * All five query parameters are required. If one is missing, Spring answers 400 before this
     * method runs. The DTO built here has the same fields as the JSON body of uploadCallbackJSON.
     */
    @GetMapping(value = "/v2/gst/uploadcallback", produces = "application/json")
    public ResponseEntity<ResponseDetails> uploadCallback(@Valid @RequestParam(value = "perfiosTransactionId", required = true) String perfiosTransactionId, @RequestParam(value = "status", required = true) String status, @RequestParam(value = "errorCode", required = true) String errorCode, @RequestParam(value = "clientTransactionId", required = true) String clientTransactionId, @RequestParam(value = "message", required = true) String message, @RequestHeader HttpHeaders httpHeaders,
                                                                        HttpServletRequest request) throws IOException, RestClientException, NoSuchAlgorithmException, URISyntaxException, InvalidKeyException {
        log.debug("Entering PerfiosGSTController :uploadCallback");
        Map<String, String> headerMap = HeaderTransformer.transform(httpHeaders);
        // Each query parameter is copied into the DTO field of the same name, so the service gets
        // the same shape that uploadCallbackJSON receives as a body.
        GstUploadCallBackDTO dto=new GstUploadCallBackDTO();
        dto.setClientTransactionId(clientTransactionId);
        dto.setErrorCode(errorCode);
        dto.setPerfiosTransactionId(perfiosTransactionId);
        dto.setStatus(status);
        dto.setMessage(message);
        // Calls uploadCallback, while the JSON variant calls uploadCallbackJSON, so the two routes
        // can behave differently in the service.
        ResponseDetails response = gstService.uploadCallback(dto, headerMap);
        if (response.getResponseCode() == 200) {
            response.setBody(new ObjectMapper().readValue(response.getBody().toString(), Object.class));
        }
        log.debug("Exiting PerfiosGSTController :uploadCallback");
        return new ResponseEntity<>(response, HttpStatus.valueOf(response.getResponseCode()));
    }
    @PostMapping(value = "/v2/gst/uploadcallbackjson", produces = "application/json")
    public ResponseEntity<ResponseDetails> uploadCallbackJSON(@Valid @RequestBody GstUploadCallBackDTO body, @RequestHeader HttpHeaders httpHeaders,
                                                          HttpServletRequest request) throws IOException, RestClientException, NoSuchAlgorithmException, URISyntaxException, InvalidKeyException {
        log.debug("Entering PerfiosGSTController :uploadCallbackJSON");
        Map<String, String> headerMap = HeaderTransformer.transform(httpHeaders);

        // The body has already been checked with bean validation through @Valid before it reaches
        // the service.
        ResponseDetails response = gstService.uploadCallbackJSON(body, headerMap);
        if (response.getResponseCode() == 200) {
            response.setBody(new ObjectMapper().readValue(response.getBody().toString(), Object.class));
        }
        log.debug("Exiting PerfiosGSTController :uploadCallbackJSON");
        return new ResponseEntity<>(response, HttpStatus.valueOf(response.getResponseCode()));
    }
    /**
     * Handles the online-flow callback with its own DTO, GstCallbackDTO, which is separate from
     * the upload callback DTO.
     */
    @PostMapping(value = "/v2/gst/onlineCallback", produces = "application/json")
    public ResponseEntity<ResponseDetails> gstCallback(@Valid @RequestBody GstCallbackDTO body, @RequestHeader HttpHeaders httpHeaders,
                                                              HttpServletRequest request) throws IOException, RestClientException, NoSuchAlgorithmException, URISyntaxException, InvalidKeyException {
        log.debug("Entering PerfiosGSTController :gstCallback");
        Map<String, String> headerMap = HeaderTransformer.transform(httpHeaders);
        // The 200 re-parse and the status mapping that follow work the same way as in the other
        // JSON handlers.
        ResponseDetails response = gstService.gstCallback(body,headerMap);
        if (response.getResponseCode() == 200) {
            response.setBody(new ObjectMapper().readValue(response.getBody().toString(), Object.class));
        }
        log.debug("Exiting PerfiosGSTController :gstCallback");
        return new ResponseEntity<>(response, HttpStatus.valueOf(response.getResponseCode()));
    }


}
