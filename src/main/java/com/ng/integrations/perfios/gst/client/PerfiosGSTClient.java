/*
 * Sends signed requests to the Perfios GST service for two flows, login and upload, and forwards
 * callback results as JSON to the URL configured under perfios.gst.los.url. Each request method
 * reads its URL parts, key names and mock flag from the injected configuration map, and builds a
 * canonical URI with PerfiosUtility. If the endpoint's mock_flag is "true" it returns canned
 * content from MockPerfiosGSTResponse; otherwise it signs the request, sends it with a
 * RestTemplate from the factory, and fills a ResponseDetails with the body or bytes, the status, a
 * reference id and a URL. The two start methods read a Perfios transaction id from the response
 * into refId, and the follow-up methods take such an id and place it in their canonical URI. Any
 * failure inside a method reaches the caller as a RestTemplateRemoteException.
 */
package com.ng.integrations.perfios.gst.client;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ng.integrations.commons.dto.ResponseDetails;
import com.ng.integrations.commons.exception.RestTemplateRemoteException;
import com.ng.integrations.commons.rest.RestTemplateFactory;
import com.ng.integrations.commons.utilities.FintechConfigurationProperties;
import com.ng.integrations.commons.utilities.KeyUtility;
import com.ng.integrations.perfios.commons.utilities.EmbeddedFlagUtility;
import com.ng.integrations.perfios.commons.utilities.PerfiosEncryptionUtility;
import com.ng.integrations.perfios.commons.utilities.PerfiosUtility;
import com.ng.integrations.perfios.gst.config.PerfiosUploadFileServiceImpl;
import com.ng.integrations.perfios.gst.dto.GstCallbackDTO;
import com.ng.integrations.perfios.gst.dto.GstNumberstatus;
import com.ng.integrations.perfios.gst.dto.GstUploadCallBackDTO;
import com.ng.integrations.perfios.gst.dto.PerfiosInitiateGSTRequestDTO;
import com.ng.integrations.perfios.gst.dto.PerfiosUploadStartTxnDTO;
import com.ng.integrations.perfios.gst.dto.UploadFileDTO;
import com.ng.integrations.perfios.gst.mock.MockPerfiosGSTResponse;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.retry.annotation.Backoff;
import org.springframework.retry.annotation.Retryable;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

/**
 * Spring bean with field injection, so it must come from the application context; an instance
 * created with new would have null configuration, factory and signing utility, and every method
 * would fail inside its try and be rethrown as BAD_REQUEST.
 */
@Component
public class PerfiosGSTClient {
	
	private static final Logger log = LoggerFactory.getLogger(PerfiosGSTClient.class);

    /**
     * Source of every URL, key name and mock flag the methods use. A missing key makes get return
     * null; for a mock_flag key the following .equals call then throws NullPointerException, which
     * the catch turns into a BAD_REQUEST RestTemplateRemoteException.
     */
    @Qualifier("FintechPerfiosGSTConfigurationProperties")
    @Autowired
    private FintechConfigurationProperties properties;

    /**
     * Each request method asks this factory for a template under the "perfios.gst" name, once per
     * call, just before sending.
     */
    @Qualifier("RestTemplateFactoryPerfiosGST")
    @Autowired
    private RestTemplateFactory restTemplateFactory;
    
    /**
     * Supplies the RSA public keys (readPublicKey) and the request signatures (getSignature) that
     * the login-flow and file-upload methods depend on.
     */
    @Autowired
    private EmbeddedFlagUtility embeddedFlagUtility;



    /**
     * Fetches the report for one transaction as raw bytes with a signed GET on the login base URL.
     * The result goes into file_content, not body, so callers must read the bytes field. In mock
     * mode it returns a canned zip and sets no refId.
     */
    public ResponseDetails retrieveReports(String perfiosTransactionId, Map<String, String> headerMap) throws IOException {
        log.debug("Entering PerfiosGSTClient : retrieveReports");
        try {

            //-------------URL-------------
            ObjectMapper mapper = new ObjectMapper();
            // Only the last setSerializationInclusion call takes effect, so NON_DEFAULT is what
            // this mapper applies.
            mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
            mapper.setSerializationInclusion(JsonInclude.Include.NON_DEFAULT);
            // canonicalUrl joins the base URL to the raw configured path. It is used only for
            // logging and for rd.setUrl. The request itself goes to base URL plus canonicalUri.
            String perfiosBaseUrl = properties.getMap().get("perfios.gst.base_url");
            String url = properties.getMap().get("perfios.gst.retrieveReports.url");
            String canonicalUrl = perfiosBaseUrl + url;

            //================== canonical request uri ====================
            String organization = properties.getMap().get("perfios.gst.organization");

            // Passing the transaction id lets the resulting path address this transaction; the
            // same URI string is both signed and requested, so the two stay in step.
            String canonicalUri = PerfiosUtility.getCanonicalUri(url, organization, perfiosTransactionId, null);

            ResponseDetails rd = new ResponseDetails();

            //============================== API calling ============================================

            log.info("url is: " + canonicalUrl);

            // The comparison is exact and case-sensitive, so only the string "true" turns on mock
            // mode. The mock branch skips key reads, signing and the network entirely.
            if (properties.getMap().get("perfios.gst.retrieveReports.mock_flag").equals("true")) {
                rd.setFile_content(new MockPerfiosGSTResponse().getMockZip("GSTOnlineRetrieveReport"));
                rd.setResponseCode(200);
            } else {
            	
                // A GET with an empty payload and empty query string; these exact values go into
                // the canonical request and the headers, so the signed text matches what is sent.
                String httpMethod = "GET";
                String payload = "";
                String host = properties.getMap().get("perfios.gst.host");
                String canonicalQueryString = "";
                // The timestamp is taken once and reused for the canonical request and the
                // headers; taking it twice could produce two values and a signature over a
                // different date than the one sent.
                String perfiosDate = PerfiosUtility.Date();

                // The canonical request is the text that gets signed, built from method, URI,
                // query string, date, payload and host. Any change to what is actually sent must
                // be made here too.
                String canonicalRequest = PerfiosUtility.createCanonicalRequest(httpMethod, canonicalUri, canonicalQueryString, perfiosDate, payload, host);
                log.info("canonicalRequest is: " + canonicalRequest);

                String signature = null;
                String signKeyName = properties.getMap().get("perfios.gst.pvtkeysign");
                log.info("signKeyName: " + signKeyName);
                
                // If signing throws one of these four exception types, the stack trace is printed
                // and execution continues with signature still null when the headers are built.
                // Other exceptions fall to the outer catch.
                try {
                	signature = embeddedFlagUtility.getSignature(perfiosDate, canonicalRequest, signKeyName);
                } catch (InvalidKeyException | NoSuchAlgorithmException | SignatureException | IOException e) {
                    e.printStackTrace();
                }
                log.info("signature is: " + signature);

                // Headers are derived from the same host, date, signature and payload that were
                // signed. Content type and Accept are then set to JSON on top of whatever the
                // utility produced.
                HttpHeaders requestHeaders = PerfiosUtility.generateCanonicalRequestHeaders(properties.getMap().get("perfios.gst.host"), perfiosDate, signature, payload);
                requestHeaders.setContentType(MediaType.APPLICATION_JSON);
                requestHeaders.setAccept(Collections.singletonList(MediaType.APPLICATION_JSON));
                log.info("headers are:"+requestHeaders);
                final HttpEntity<String> entity = new HttpEntity<>(payload, requestHeaders);
                RestTemplate restTemplate = restTemplateFactory.createRestTemplate("perfios.gst");
                // Asking for byte[] keeps the binary report unconverted. new URI throws
                // URISyntaxException on illegal characters, and anything the template throws, such
                // as an HTTP error, lands in the catch below.
                ResponseEntity<byte[]> response = restTemplate.exchange(new URI(perfiosBaseUrl + canonicalUri), HttpMethod.GET, entity, byte[].class);
                rd.setFile_content(response.getBody());
                rd.setResponseCode(response.getStatusCodeValue());
                // Unlike the start methods, refId here is the caller's transaction id as passed
                // in, not a value parsed from the response.
                rd.setRefId(perfiosTransactionId);
            }
            
            // Set after both branches, so mock and live results report the same unsubstituted URL.
            rd.setUrl(canonicalUrl);
            log.debug("Exiting PerfiosGSTClient : retrieveReports");
            return rd;

        } catch (Exception e) {
            // Everything thrown inside the try ends up here. A RestTemplateRemoteException is
            // rethrown as a new one with the same status and message; any other exception becomes
            // BAD_REQUEST. In both cases only the message is carried over, not the original
            // exception object.
            e.printStackTrace();
            if (e instanceof RestTemplateRemoteException) {
                log.debug("error:  " + e.getMessage());
                throw new RestTemplateRemoteException(((RestTemplateRemoteException) e).getStatusCode(), e.getMessage());
            } else {
                throw new RestTemplateRemoteException(HttpStatus.BAD_REQUEST, e.getMessage());
            }
        }

    }

    /**
     * Starts a login-flow transaction. It encrypts every GST number, serializes the request, signs
     * the method, URI, date, body and host, and POSTs the result. The Perfios transaction id taken
     * from the response becomes refId for later status and report calls.
     */
    public ResponseDetails loginStartTransaction(PerfiosInitiateGSTRequestDTO request, Map<String, String> headerMap) throws IOException {
        log.debug("Entering PerfiosGSTClient : loginStartTransaction");
        try {

            //-------------URL-------------
            ObjectMapper mapper = new ObjectMapper();
            // NON_DEFAULT wins over NON_NULL because it is set last. Null fields are therefore
            // left out of json_body, and per Jackson so are empty and default-valued ones, such as
            // an empty GST list.
            mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
            mapper.setSerializationInclusion(JsonInclude.Include.NON_DEFAULT);
            String perfiosBaseUrl = properties.getMap().get("perfios.gst.base_url");
            String url = properties.getMap().get("perfios.gst.inittxn.url");
            String canonicalUrl = perfiosBaseUrl + url;

            //================== canonical request uri ====================
            String organization = properties.getMap().get("perfios.gst.organization");

            // No transaction exists yet, so both optional arguments are null and the URI carries
            // only the path and organization.
            String canonicalUri = PerfiosUtility.getCanonicalUri(url, organization, null, null);

            ResponseDetails rd = new ResponseDetails();

            // A null list makes the for-each throw NullPointerException, which is reported as
            // BAD_REQUEST. An empty list skips the loop and leaves the body without GST numbers.
            List<String> gstNumberList = request.getGstNumberList();
            List<String> encryptedGSTList = new ArrayList<String>();

  		  // Name of the key that readPublicKey loads for encrypting GST numbers. It is a separate
  		  // configuration entry from the signing key name read later.
  		  String signPvtKey = this.properties.getMap().get("perfios.gst.pvtpiiname");
  		  

  		  for(String gstNumber : gstNumberList) {
				
				//Fetch PERFIOS public key
	            PublicKey pubKey = embeddedFlagUtility.readPublicKey(signPvtKey);
	            
	            //Encrypt GST number
	            String encryptedGSTNumber = PerfiosEncryptionUtility.encryptWithPublic(gstNumber, "RSA/ECB/PKCS1Padding", pubKey);
	            encryptedGSTList.add(encryptedGSTNumber);
			}

		// This overwrites the caller's DTO. After the call returns, the request holds ciphertext,
		// and passing the same object in again would encrypt the already-encrypted values.
		request.setGstNumberList(encryptedGSTList);

            // Serialized after the swap so the body carries only encrypted numbers. This exact
            // string is both signed and sent and must not be rebuilt in between. Encryption
            // happens before the mock check, so mock runs still need a readable key.
            String json_body = mapper.writeValueAsString(request);

            //============================== API calling ============================================

            log.info("url is: " + canonicalUrl);

            // Mock mode returns a canned body with status 200 and sets no refId, so callers that
            // rely on refId get null in mock mode.
            if (this.properties.getMap().get("perfios.gst.inittxn.mock_flag").equals("true")) {
                rd.setBody(new MockPerfiosGSTResponse().getMockResponse("GstInitTxn"));
                rd.setResponseCode(200);
            } else {
                String httpMethod = "POST";
                String payload = json_body;
                String host = this.properties.getMap().get("perfios.gst.host");
                String canonicalQueryString = "";
                String perfiosDate = PerfiosUtility.Date();

                // For this POST the JSON body is part of the signed text; changing the body after
                // this line would invalidate the signature.
                String canonicalRequest = PerfiosUtility.createCanonicalRequest(httpMethod, canonicalUri, canonicalQueryString, perfiosDate, payload, host);
                log.info("canonicalRequest is: " + canonicalRequest);

                String signature = null;
                String signKeyName = this.properties.getMap().get("perfios.gst.pvtkeysign");
                log.info("signKeyName: " + signKeyName);
                
                try {
                	signature = this.embeddedFlagUtility.getSignature(perfiosDate, canonicalRequest, signKeyName);
                } catch (InvalidKeyException | NoSuchAlgorithmException | SignatureException | IOException e) {
                    e.printStackTrace();
                }
                log.info("signature is: " + signature);
                log.info("perfiosBaseUrl + canonicalUri is: " + perfiosBaseUrl + canonicalUri);

                HttpHeaders requestHeaders = PerfiosUtility.generateCanonicalRequestHeaders(this.properties.getMap().get("perfios.gst.host"), perfiosDate, signature, payload);
                requestHeaders.setContentType(MediaType.APPLICATION_JSON);
                requestHeaders.setAccept(Collections.singletonList(MediaType.APPLICATION_JSON));
                log.info("headers are:" + requestHeaders);
                final HttpEntity<String> entity = new HttpEntity<>(payload, requestHeaders);

               
                RestTemplate restTemplate = this.restTemplateFactory.createRestTemplate("perfios.gst");
                
                // postForEntity sends the signed JSON string as-is, with the JSON content type set
                // above.
                ResponseEntity<String> response = restTemplate.postForEntity(new URI(perfiosBaseUrl + canonicalUri), entity, String.class);

                rd.setBody(response.getBody());
                rd.setResponseCode(response.getStatusCodeValue());

                // The transaction id is pulled from the response by PerfiosUtility. This refId is
                // what the follow-up methods expect as their transaction id argument.
                String perfiosTrxId = PerfiosUtility.getPerfiosTrxId(response);
                rd.setRefId(perfiosTrxId);
            }
            rd.setUrl(canonicalUrl);
            log.debug("Exiting PerfiosGSTClient : loginStartTransaction");
            return rd;
        } catch (Exception e) {
            e.printStackTrace();
            if (e instanceof RestTemplateRemoteException) {
                log.debug("error:  " + e.getMessage());
                throw new RestTemplateRemoteException(((RestTemplateRemoteException) e).getStatusCode(), e.getMessage());
            } else {
                throw new RestTemplateRemoteException(HttpStatus.BAD_REQUEST, e.getMessage());
            }

        }

    }
    
    /**
     * Starts an upload-flow transaction with a different scheme from the login flow. It encrypts
     * the GST number and username with KeyUtility, uses the upload base URL, and signs only the
     * JSON body with the organisation key, not a canonical request.
     */
    public ResponseDetails uploadStartTransaction(PerfiosUploadStartTxnDTO request, Map<String, String> headerMap) throws IOException {
        log.debug("Entering PerfiosGSTClient : uploadStartTransaction");
        try {

            //-------------URL-------------
            ObjectMapper mapper = new ObjectMapper();
            mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
            mapper.setSerializationInclusion(JsonInclude.Include.NON_DEFAULT);
            

            // One key, named by perfios.gst.pvtbodykeysign, is read once and used for both
            // encrypted fields.
            PublicKey pubKey = embeddedFlagUtility.readPublicKey(properties.getMap().get("perfios.gst.pvtbodykeysign"));

            String encryptedGSTNumber = KeyUtility.encryptPAN(request.getGstNumber(), "RSA/ECB/PKCS1Padding",pubKey);

            // Like the login start, this mutates the caller's DTO, so the request object holds
            // ciphertext after the call.
            request.setGstNumber(encryptedGSTNumber);
            
            String encryptedGSTUsername = KeyUtility.encryptPAN(request.getUsername(), "RSA/ECB/PKCS1Padding",pubKey);
            
            request.setUsername(encryptedGSTUsername);
            
            // Serialized only after both fields are replaced, so neither plaintext value reaches
            // the body or the signature.
            String json_body = mapper.writeValueAsString(request);
            
            // The upload flow uses perfios.gst.upload.base.url, while the login methods use
            // perfios.gst.base_url; both keys must be configured.
            String perfiosBaseUrl = properties.getMap().get("perfios.gst.upload.base.url");
            String url = properties.getMap().get("perfios.gst.upload.starttxn.url");
            String canonicalUrl = perfiosBaseUrl + url;

            //================== canonical request uri ====================
            String organization = properties.getMap().get("perfios.gst.organization");

            // A null transaction id and null final argument mean the URI is built from path and
            // organization only, as in the login start.
            String canonicalUri = PerfiosUtility.getCanonicalUri(url, organization, null, null);

            ResponseDetails rd = new ResponseDetails();
            //============================== API calling ============================================

            log.info("url is: " + canonicalUrl);
            if (properties.getMap().get("perfios.gst.upload.starttxn.mock_flag").equals("true")) {
                rd.setBody(new MockPerfiosGSTResponse().getMockResponse("GstUploadTxn"));
                rd.setResponseCode(200);
            } else {

                String payload = json_body;
                // The date is passed only to generateGSTHeaders; it is not an input to the
                // signature computed below.
                String perfiosDate = PerfiosUtility.Date();

                String signature = null;

                // The signature input is the JSON body and the value under
                // perfios.gst.organisation_key (spelled with an s, unlike
                // perfios.gst.organization). Method, URI and date are not passed in.
                signature = PerfiosUtility.generateGSTSignature(json_body, properties.getMap().get("perfios.gst.organisation_key"));

                // No content type or Accept is set after this call, so the request carries
                // whatever generateGSTHeaders produces.
                HttpHeaders requestHeaders = PerfiosUtility.generateGSTHeaders(properties.getMap().get("perfios.gst.host"), perfiosDate, signature, payload);

                 
                log.debug("requestHeaders = "+requestHeaders);
                final HttpEntity<String> entity = new HttpEntity<>(payload, requestHeaders);
                RestTemplate restTemplate = restTemplateFactory.createRestTemplate("perfios.gst");
                // The URL is the upload base plus the canonical URI, not canonicalUrl; the latter
                // is only recorded.
                ResponseEntity<String> response = restTemplate.postForEntity(new URI(perfiosBaseUrl + canonicalUri), entity, String.class);
                rd.setBody(response.getBody());
                rd.setResponseCode(response.getStatusCodeValue());
                // As in the login start, the new transaction id is read from the response and
                // becomes refId.
                String perfiosTrxId = PerfiosUtility.getPerfiosTrxId(response);
                rd.setRefId(perfiosTrxId);
            }
            rd.setUrl(canonicalUrl);
            log.debug("Exiting PerfiosGSTClient : uploadStartTransaction");
            return rd;
        } catch (Exception e) {
            e.printStackTrace();
            if (e instanceof RestTemplateRemoteException) {
                log.debug("error:  " + e.getMessage());
                throw new RestTemplateRemoteException(((RestTemplateRemoteException) e).getStatusCode(), e.getMessage());
            } else {
                throw new RestTemplateRemoteException(HttpStatus.BAD_REQUEST, e.getMessage());
            }
        }
    }
    
    /**
     * Uploads one file to an existing upload transaction. It builds signed headers for an empty
     * payload, then hands the file bytes, file name, headers and full URL to
     * PerfiosUploadFileServiceImpl.uploadFileITR, whose ResponseDetails becomes the result.
     */
    public ResponseDetails fileUpload(UploadFileDTO request, Map<String, String> headers,String perfios_transaction_id) throws IOException, NoSuchAlgorithmException, RestClientException, URISyntaxException {
        log.debug("Entering PerfiosGSTClient : fileUpload");
        try {

            //-------------URL-------------
            ObjectMapper mapper = new ObjectMapper();
            mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
            mapper.setSerializationInclusion(JsonInclude.Include.NON_DEFAULT);
            String perfiosBaseUrl = properties.getMap().get("perfios.gst.upload.base.url");
            String url = properties.getMap().get("perfios.gst.upload.file.url");
            String canonicalUrl = perfiosBaseUrl + url;

            //================== canonical request uri ====================
            String organization = properties.getMap().get("perfios.gst.organization");

            // The caller's transaction id goes into the URI, so the file attaches to that
            // transaction.
            String canonicalUri = PerfiosUtility.getCanonicalUri(url, organization, perfios_transaction_id, null);
            ResponseDetails rd = new ResponseDetails();
            //============================== API calling ============================================

            log.info("url is: " + canonicalUrl);
            if (properties.getMap().get("perfios.gst.upload.file.mock_flag").equals("true")) {
                rd.setBody(new MockPerfiosGSTResponse().getMockResponse("GSTUploadFile"));
                rd.setResponseCode(200);
            } else {
                String httpMethod = "POST";
                // The signed payload is empty; the file bytes are not part of the canonical
                // request and are added later by uploadFileITR.
                String payload = "";
                String host = properties.getMap().get("perfios.gst.host");
                
                log.debug("host debug: "+ host);
                
                // The map is empty, so the query string in the canonical request comes from
                // getCanonicalQueryString with no parameters. Adding query parameters means adding
                // them here so they are signed.
                Map<String, String> queryParams = new HashMap<String, String>();
                String canonicalQueryString = PerfiosUtility.getCanonicalQueryString(queryParams);
                String perfiosDate = PerfiosUtility.Date();

                String canonicalRequest = PerfiosUtility.createCanonicalRequest(httpMethod, canonicalUri, canonicalQueryString, perfiosDate, payload, host);
                log.info("canonicalRequest is: " + canonicalRequest);

                String signature = null;
                String signKeyName = properties.getMap().get("perfios.gst.pvtkeysign");
                log.info("signKeyName: " + signKeyName);
                try {
                	signature = embeddedFlagUtility.getSignature(perfiosDate, canonicalRequest, signKeyName);
                } catch (InvalidKeyException | NoSuchAlgorithmException | SignatureException | IOException e) {
                    e.printStackTrace();
                }
                log.info("signature is: " + signature);

                HttpHeaders requestHeaders = PerfiosUtility.generateCanonicalRequestHeaders(properties.getMap().get("perfios.gst.host"), perfiosDate, signature, payload);
                // Multipart content type replaces whatever the utility set; these headers,
                // signature included, are passed on to uploadFileITR.
                requestHeaders.setContentType(MediaType.MULTIPART_FORM_DATA);
                
                log.info("headers are:"+requestHeaders);
                
                // rd is replaced by the object the upload service returns, and the one created
                // above is discarded. If that service returns null, the next line throws
                // NullPointerException and the caller sees BAD_REQUEST.
                rd = PerfiosUploadFileServiceImpl.uploadFileITR(request.getFile(),request.getFileName(), requestHeaders, perfiosBaseUrl + canonicalUri, payload,properties.getMap());
                // refId and, below, url are set on the returned object, so they overwrite any
                // values the upload service put there.
                rd.setRefId(perfios_transaction_id);
            }
            rd.setUrl(canonicalUrl);
            log.debug("Exiting PerfiosGSTClient : fileUpload");
            return rd;
        } catch (Exception e) {
            e.printStackTrace();
            if (e instanceof RestTemplateRemoteException) {
                log.debug("error:  " + e.getMessage());
                throw new RestTemplateRemoteException(((RestTemplateRemoteException) e).getStatusCode(), e.getMessage());
            } else {
                throw new RestTemplateRemoteException(HttpStatus.BAD_REQUEST, e.getMessage());
            }
        }

    }
    
    /**
     * Asks Perfios to process an upload transaction. It sends a signed POST with an empty body to
     * the upload base URL and takes refId from the response, not from the argument.
     */
    public ResponseDetails uploadProcessTransaction(String perfios_transaction_id, Map<String, String> headers) throws IOException, NoSuchAlgorithmException, RestClientException, URISyntaxException {
        log.debug("Entering PerfiosGSTClient : uploadProcessTransaction");
        try {

            //-------------URL-------------
            ObjectMapper mapper = new ObjectMapper();
            mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
            mapper.setSerializationInclusion(JsonInclude.Include.NON_DEFAULT);
            String perfiosBaseUrl = properties.getMap().get("perfios.gst.upload.base.url");
            String url = properties.getMap().get("perfios.gst.processtxn.url");
            String canonicalUrl = perfiosBaseUrl + url;

            //================== canonical request uri ====================
            String organization = properties.getMap().get("perfios.gst.organization");

            // The transaction id in the URI selects which upload transaction is processed.
            String canonicalUri = PerfiosUtility.getCanonicalUri(url, organization, perfios_transaction_id, null);

            ResponseDetails rd = new ResponseDetails();
            //============================== API calling ============================================

            log.info("url is: " + canonicalUrl);

            // In mock mode refId is never set, even though the caller supplied a transaction id.
            if (properties.getMap().get("perfios.gst.processtxn.mock_flag").equals("true")) {
                rd.setBody(new MockPerfiosGSTResponse().getMockResponse("GstUploadProcessTxn"));
                rd.setResponseCode(200);
            } else {
                String httpMethod = "POST";
                String payload = "";
                String host = properties.getMap().get("perfios.gst.host");
                String canonicalQueryString = "";
                String perfiosDate = PerfiosUtility.Date();

                String canonicalRequest = PerfiosUtility.createCanonicalRequest(httpMethod, canonicalUri, canonicalQueryString, perfiosDate, payload, host);
                log.info("canonicalRequest is: " + canonicalRequest);

                String signature = null;
                String signKeyName = properties.getMap().get("perfios.gst.pvtkeysign");
                log.info("signKeyName: " + signKeyName);
                try {
                	signature = embeddedFlagUtility.getSignature(perfiosDate, canonicalRequest, signKeyName);
                } catch (InvalidKeyException | NoSuchAlgorithmException | SignatureException | IOException e) {
                    e.printStackTrace();
                }
                log.info("signature is: " + signature);

                HttpHeaders requestHeaders = PerfiosUtility.generateCanonicalRequestHeaders(properties.getMap().get("perfios.gst.host"), perfiosDate, signature, payload);
                // The header declares multipart while the entity body is the empty string that was
                // signed.
                requestHeaders.setContentType(MediaType.MULTIPART_FORM_DATA);
                log.info("headers are:"+requestHeaders);
                final HttpEntity<String> entity = new HttpEntity<>(payload, requestHeaders);
                RestTemplate restTemplate = restTemplateFactory.createRestTemplate("perfios.gst");
              
                ResponseEntity<String> response = restTemplate.postForEntity(new URI(perfiosBaseUrl + canonicalUri), entity, String.class);

                rd.setBody(response.getBody());
                rd.setResponseCode(response.getStatusCodeValue());
                // refId comes from the response here, so it may differ from perfios_transaction_id
                // if the service reports another id.
                String perfiosTrxId = PerfiosUtility.getPerfiosTrxId(response);
                rd.setRefId(perfiosTrxId);
            }
            rd.setUrl(canonicalUrl);
            log.debug("Exiting PerfiosGSTClient : uploadProcessTransaction");
            return rd;
        } catch (Exception e) {
            e.printStackTrace();
            if (e instanceof RestTemplateRemoteException) {
                log.debug("error:  " + e.getMessage());
                throw new RestTemplateRemoteException(((RestTemplateRemoteException) e).getStatusCode(), e.getMessage());
            } else {
                throw new RestTemplateRemoteException(HttpStatus.BAD_REQUEST, e.getMessage());
            }
        }
    }
    
    /**
     * Polls the status of an upload transaction with a signed GET on the upload base URL; the
     * status text comes back in body and refId echoes the argument.
     */
    public ResponseDetails uploadTransactionStatus(String perfios_transaction_id, Map<String, String> headers) throws IOException, NoSuchAlgorithmException, RestClientException, URISyntaxException {
        log.debug("Entering PerfiosGSTClient : uploadTransactionStatus");
        try {

            //-------------URL-------------
            ObjectMapper mapper = new ObjectMapper();
            mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
            mapper.setSerializationInclusion(JsonInclude.Include.NON_DEFAULT);
            String perfiosBaseUrl = properties.getMap().get("perfios.gst.upload.base.url");
            String url = properties.getMap().get("perfios.gst.upload.txnstatus.url");
            String canonicalUrl = perfiosBaseUrl + url;

            //================== canonical request uri ====================
            String organization = properties.getMap().get("perfios.gst.organization");

            // The status path carries the transaction id, so the same id can be polled repeatedly
            // with fresh timestamps and signatures.
            String canonicalUri = PerfiosUtility.getCanonicalUri(url, organization, perfios_transaction_id, null);

            ResponseDetails rd = new ResponseDetails();
            //============================== API calling ============================================

            log.info("url is: " + canonicalUrl);

            if (properties.getMap().get("perfios.gst.upload.txnstatus.mock_flag").equals("true")) {
                rd.setBody(new MockPerfiosGSTResponse().getMockResponse("GSTUploadTxnStatus"));
                rd.setResponseCode(200);
            } else {
                String httpMethod = "GET";
                String payload = "";
                String host = properties.getMap().get("perfios.gst.host");
                String canonicalQueryString = "";
                String perfiosDate = PerfiosUtility.Date();

                String canonicalRequest = PerfiosUtility.createCanonicalRequest(httpMethod, canonicalUri, canonicalQueryString, perfiosDate, payload, host);
                log.info("canonicalRequest is: " + canonicalRequest);

                String signature = null;
                String signKeyName = properties.getMap().get("perfios.gst.pvtkeysign");
                log.info("signKeyName: " + signKeyName);
                try {
                	signature = embeddedFlagUtility.getSignature(perfiosDate, canonicalRequest, signKeyName);
                } catch (InvalidKeyException | NoSuchAlgorithmException | SignatureException | IOException e) {
                    e.printStackTrace();
                }
                log.info("signature is: " + signature);

                // No content type or Accept is set after the utility call, unlike in the login
                // start and report methods.
                HttpHeaders requestHeaders = PerfiosUtility.generateCanonicalRequestHeaders(properties.getMap().get("perfios.gst.host"), perfiosDate, signature, payload);
                log.info("headers are:"+requestHeaders);
                final HttpEntity<String> entity = new HttpEntity<>(payload, requestHeaders);
                RestTemplate restTemplate = restTemplateFactory.createRestTemplate("perfios.gst");
                
                // exchange with HttpMethod.GET matches the method named in the canonical request;
                // using another verb would make the signed text disagree with the request.
                ResponseEntity<String> response = restTemplate.exchange(new URI(perfiosBaseUrl + canonicalUri), HttpMethod.GET, entity, String.class);

                rd.setBody(response.getBody());
                rd.setResponseCode(response.getStatusCodeValue());
                
                rd.setRefId(perfios_transaction_id);
            }
            rd.setUrl(canonicalUrl);
            log.debug("Exiting PerfiosGSTClient : uploadTransactionStatus");
            return rd;
        } catch (Exception e) {
            e.printStackTrace();
            if (e instanceof RestTemplateRemoteException) {
                log.debug("error:  " + e.getMessage());
                throw new RestTemplateRemoteException(((RestTemplateRemoteException) e).getStatusCode(), e.getMessage());
            } else {
                throw new RestTemplateRemoteException(HttpStatus.BAD_REQUEST, e.getMessage());
            }
        }
    }
    
    /**
     * Polls the status of a login transaction with a signed GET on the login base URL
     * (perfios.gst.base_url), returning text in body and echoing the id as refId.
     */
    public ResponseDetails loginTransactionStatus(String perfios_transaction_id, Map<String, String> headers) throws IOException, NoSuchAlgorithmException, RestClientException, URISyntaxException {
        log.debug("Entering PerfiosGSTClient : loginTransactionStatus");
        try {

            //-------------URL-------------
            ObjectMapper mapper = new ObjectMapper();
            mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
            mapper.setSerializationInclusion(JsonInclude.Include.NON_DEFAULT);
            String perfiosBaseUrl = properties.getMap().get("perfios.gst.base_url");
            // The URL key uses login.tranx, while the mock flag key below uses login.txnstatus;
            // both must be present in the configuration.
            String url = properties.getMap().get("perfios.gst.login.tranx.url");
            String canonicalUrl = perfiosBaseUrl + url;

            //================== canonical request uri ====================
            String organization = properties.getMap().get("perfios.gst.organization");

            String canonicalUri = PerfiosUtility.getCanonicalUri(url, organization, perfios_transaction_id, null);

            ResponseDetails rd = new ResponseDetails();
            //============================== API calling ============================================

            log.info("url is: " + canonicalUrl);

            // The flag key is perfios.gst.login.txnstatus.mock_flag, distinct from the upload
            // status flag, so each flow can be mocked independently.
            if (properties.getMap().get("perfios.gst.login.txnstatus.mock_flag").equals("true")) {
                rd.setBody(new MockPerfiosGSTResponse().getMockResponse("GSTLoginTxnStatus"));
                rd.setResponseCode(200);
            } else {
                String httpMethod = "GET";
                String payload = "";
                String host = properties.getMap().get("perfios.gst.host");
                String canonicalQueryString = "";
                String perfiosDate = PerfiosUtility.Date();

                String canonicalRequest = PerfiosUtility.createCanonicalRequest(httpMethod, canonicalUri, canonicalQueryString, perfiosDate, payload, host);
                log.info("canonicalRequest is: " + canonicalRequest);

                String signature = null;
                String signKeyName = properties.getMap().get("perfios.gst.pvtkeysign");
                log.info("signKeyName: " + signKeyName);
                try {
                	signature = embeddedFlagUtility.getSignature(perfiosDate, canonicalRequest, signKeyName);
                } catch (InvalidKeyException | NoSuchAlgorithmException | SignatureException | IOException e) {
                    e.printStackTrace();
                }
                log.info("signature is: " + signature);

                HttpHeaders requestHeaders = PerfiosUtility.generateCanonicalRequestHeaders(properties.getMap().get("perfios.gst.host"), perfiosDate, signature, payload);
                log.info("headers are:"+requestHeaders);
                final HttpEntity<String> entity = new HttpEntity<>(payload, requestHeaders);

                RestTemplate restTemplate = restTemplateFactory.createRestTemplate("perfios.gst");
                ResponseEntity<String> response = restTemplate.exchange(new URI(perfiosBaseUrl + canonicalUri), HttpMethod.GET, entity, String.class);

                rd.setBody(response.getBody());
                rd.setResponseCode(response.getStatusCodeValue());
                rd.setRefId(perfios_transaction_id);
            }
            rd.setUrl(canonicalUrl);
            log.debug("Exiting PerfiosGSTClient : loginTransactionStatus");
            return rd;
        } catch (Exception e) {
            e.printStackTrace();
            if (e instanceof RestTemplateRemoteException) {
                log.debug("error:  " + e.getMessage());
                throw new RestTemplateRemoteException(((RestTemplateRemoteException) e).getStatusCode(), e.getMessage());
            } else {
                throw new RestTemplateRemoteException(HttpStatus.BAD_REQUEST, e.getMessage());
            }
        }
    }
    
    /**
     * Fetches the report of an upload transaction as bytes. The URL path key has the upload
     * prefix, but the base URL is perfios.gst.base_url, not the upload base used by the other
     * upload methods.
     */
    public ResponseDetails uploadReterieveReport(String perfios_transaction_id, Map<String, String> headers) throws IOException, NoSuchAlgorithmException, RestClientException, URISyntaxException {
        log.debug("Entering PerfiosGSTClient : uploadReterieveReport");
        try {

            //-------------URL-------------
            ObjectMapper mapper = new ObjectMapper();
            mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
            mapper.setSerializationInclusion(JsonInclude.Include.NON_DEFAULT);
            String perfiosBaseUrl = properties.getMap().get("perfios.gst.base_url");
            // The path key is perfios.gst.upload.reterievereport.url, and the mock flag below is
            // perfios.gst.reterievereport.mock_flag without the upload segment; both spellings
            // must match the configuration exactly.
            String url = properties.getMap().get("perfios.gst.upload.reterievereport.url");
            String canonicalUrl = perfiosBaseUrl + url;

            //================== canonical request uri ====================
            String organization = properties.getMap().get("perfios.gst.organization");

            String canonicalUri = PerfiosUtility.getCanonicalUri(url, organization, perfios_transaction_id, null);

            ResponseDetails rd = new ResponseDetails();
            //============================== API calling ============================================

            log.info("url is: " + canonicalUrl);

            if (properties.getMap().get("perfios.gst.reterievereport.mock_flag").equals("true")) {
                // Mock mode returns canned PDF bytes in file_content; retrieveReports returns a
                // canned zip instead.
                rd.setFile_content(new MockPerfiosGSTResponse().getMockPDF("GSTUploadReterieveReport"));
                rd.setResponseCode(200);
            } else {
                String httpMethod = "GET";
                String payload = "";
                String host = properties.getMap().get("perfios.gst.host");
                String canonicalQueryString = "";
                String perfiosDate = PerfiosUtility.Date();

                String canonicalRequest = PerfiosUtility.createCanonicalRequest(httpMethod, canonicalUri, canonicalQueryString, perfiosDate, payload, host);
                log.info("canonicalRequest is: " + canonicalRequest);

                String signature = null;
                String signKeyName = properties.getMap().get("perfios.gst.pvtkeysign");
                log.info("signKeyName: " + signKeyName);
                try {
                	signature = embeddedFlagUtility.getSignature(perfiosDate, canonicalRequest, signKeyName);
                } catch (InvalidKeyException | NoSuchAlgorithmException | SignatureException | IOException e) {
                    e.printStackTrace();
                }
                log.info("signature is: " + signature);

                HttpHeaders requestHeaders = PerfiosUtility.generateCanonicalRequestHeaders(properties.getMap().get("perfios.gst.host"), perfiosDate, signature, payload);
                log.info("headers are:"+requestHeaders);
                final HttpEntity<String> entity = new HttpEntity<>(payload, requestHeaders);
                RestTemplate restTemplate = restTemplateFactory.createRestTemplate("perfios.gst");
                // byte[] keeps the binary report unchanged; callers read file_content, and body
                // stays unset.
                ResponseEntity<byte[]> response = restTemplate.exchange(new URI(perfiosBaseUrl + canonicalUri), HttpMethod.GET, entity, byte[].class);

                rd.setFile_content(response.getBody());
                rd.setResponseCode(response.getStatusCodeValue());
                
                rd.setRefId(perfios_transaction_id);
            }
            rd.setUrl(canonicalUrl);
            log.debug("Exiting PerfiosGSTClient : uploadReterieveReport");
            return rd;
        } catch (Exception e) {
            e.printStackTrace();
            if (e instanceof RestTemplateRemoteException) {
                log.debug("error:  " + e.getMessage());
                throw new RestTemplateRemoteException(((RestTemplateRemoteException) e).getStatusCode(), e.getMessage());
            } else {
                throw new RestTemplateRemoteException(HttpStatus.BAD_REQUEST, e.getMessage());
            }
        }
    }
    
    /**
     * With Spring Retry active, the method is attempted up to three times in total with a fixed
     * 100 ms pause. That happens only when it is called through the Spring proxy with retry
     * enabled; a call from inside this class bypasses it. Because every failure is rethrown as
     * RestTemplateRemoteException, that is the exception that triggers each retry.
     */
    @Retryable(maxAttemptsExpression = "3", backoff = @Backoff(delayExpression = "100"))
    public ResponseDetails uploadCallback(GstUploadCallBackDTO body, Map<String, String> headers) throws JsonProcessingException, InvalidKeyException, RestClientException, URISyntaxException, UnsupportedEncodingException {
        log.debug("Entering PerfiosGSTClient : uploadCallback");
        try {
            ResponseDetails rd = new ResponseDetails();
            // Read before the mock check because it is recorded as the url in both branches.
            String losUrl = properties.getMap().get("perfios.gst.los.url");
            if (properties.getMap().get("perfios.gst.uploadcallback.mock_flag").equals("true")) {
                rd.setBody(new MockPerfiosGSTResponse().getMockResponse("PerfiosGSTUploadCallback"));
                rd.setResponseCode(200);
            } else {
                ObjectMapper mapper = new ObjectMapper();
                // The callback is reshaped into a GstCallbackDTO before sending; see transformBody
                // for the rules.
                GstCallbackDTO updatedBody = transformBody(body);
                String jsonBody = mapper.writeValueAsString(updatedBody);
                // This POST is not signed; only JSON content type and Accept headers are sent to
                // the configured URL.
                HttpHeaders requestHeaders = new HttpHeaders();
                requestHeaders.setContentType(MediaType.APPLICATION_JSON);
                requestHeaders.setAccept(Collections.singletonList(MediaType.APPLICATION_JSON));
                final HttpEntity<String> entity = new HttpEntity<>(jsonBody, requestHeaders);
                RestTemplate restTemplate = restTemplateFactory.createRestTemplate("perfios.gst");
                // Each retry attempt repeats the transform, the serialization and this POST from
                // the start.
                ResponseEntity<String> response = restTemplate.postForEntity(new URI(losUrl), entity, String.class);
                rd.setBody(response.getBody());
                rd.setResponseCode(response.getStatusCodeValue());
                // refId is the JSON form of the id, not the raw value: a String id abc becomes
                // "abc" with the quotation marks included, and a null id becomes the text null.
                String refId = mapper.writeValueAsString(body.getPerfiosTransactionId());
                rd.setRefId(refId);
            }
            rd.setUrl(losUrl);
            log.debug("Exiting PerfiosGSTClient : uploadCallback");
            return rd;

        } catch (Exception e) {
            e.printStackTrace();
            if (e instanceof RestTemplateRemoteException) {
                log.debug("error:  " + e.getMessage());
                throw new RestTemplateRemoteException(((RestTemplateRemoteException) e).getStatusCode(), e.getMessage());
            } else {
                throw new RestTemplateRemoteException(HttpStatus.BAD_REQUEST, e.getMessage());
            }
        }
    }
    
    /**
     * Same steps, URL, mock flag and retry policy as uploadCallback; the two differ only in their
     * log messages.
     */
    @Retryable(maxAttemptsExpression = "3", backoff = @Backoff(delayExpression = "100"))
    public ResponseDetails uploadCallbackJSON(GstUploadCallBackDTO body, Map<String, String> headers) throws JsonProcessingException, InvalidKeyException, RestClientException, URISyntaxException, UnsupportedEncodingException {
        log.debug("Entering PerfiosGSTClient : uploadCallbackJson");
        try {
            ResponseDetails rd = new ResponseDetails();
            String losUrl = properties.getMap().get("perfios.gst.los.url");
            if (properties.getMap().get("perfios.gst.uploadcallback.mock_flag").equals("true")) {
                rd.setBody(new MockPerfiosGSTResponse().getMockResponse("PerfiosGSTUploadCallback"));
                rd.setResponseCode(200);
            } else {
                ObjectMapper mapper = new ObjectMapper();
                GstCallbackDTO updatedBody = transformBody(body);
                String jsonBody = mapper.writeValueAsString(updatedBody);
                HttpHeaders requestHeaders = new HttpHeaders();
                requestHeaders.setContentType(MediaType.APPLICATION_JSON);
                requestHeaders.setAccept(Collections.singletonList(MediaType.APPLICATION_JSON));
                final HttpEntity<String> entity = new HttpEntity<>(jsonBody, requestHeaders);
                RestTemplate restTemplate = restTemplateFactory.createRestTemplate("perfios.gst");
                ResponseEntity<String> response = restTemplate.postForEntity(new URI(losUrl), entity, String.class);
                rd.setBody(response.getBody());
                rd.setResponseCode(response.getStatusCodeValue());
                // As in uploadCallback, the refId keeps the JSON quoting added by
                // writeValueAsString.
                String refId = mapper.writeValueAsString(body.getPerfiosTransactionId());
                rd.setRefId(refId);
            }
            rd.setUrl(losUrl);
            log.debug("Exiting PerfiosGSTClient : uploadCallbackJson");
            return rd;

        } catch (Exception e) {
            e.printStackTrace();
            if (e instanceof RestTemplateRemoteException) {
                log.debug("error:  " + e.getMessage());
                throw new RestTemplateRemoteException(((RestTemplateRemoteException) e).getStatusCode(), e.getMessage());
            } else {
                throw new RestTemplateRemoteException(HttpStatus.BAD_REQUEST, e.getMessage());
            }
        }
    }
    
    /**
     * Forwards a body that is already a GstCallbackDTO, so it is serialized as given without
     * transformBody; there are no placeholder entries and no success flags are derived.
     */
    @Retryable(maxAttemptsExpression = "3", backoff = @Backoff(delayExpression = "100"))
    public ResponseDetails gstCallback(GstCallbackDTO body, Map<String, String> headers) throws JsonProcessingException, InvalidKeyException, RestClientException, URISyntaxException, UnsupportedEncodingException {
        log.debug("Entering PerfiosGSTClient : gstCallback");
        try {
            ResponseDetails rd = new ResponseDetails();
            String losUrl = properties.getMap().get("perfios.gst.los.url");
            // Shares the perfios.gst.uploadcallback.mock_flag key with both upload callbacks, so
            // one setting mocks all three.
            if (properties.getMap().get("perfios.gst.uploadcallback.mock_flag").equals("true")) {
                rd.setBody(new MockPerfiosGSTResponse().getMockResponse("PerfiosGSTUploadCallback"));
                rd.setResponseCode(200);
            } else {
                ObjectMapper mapper = new ObjectMapper();
                // A plain ObjectMapper with no inclusion setting, so null fields are written as
                // JSON nulls here, unlike the start-transaction bodies.
                String jsonBody = mapper.writeValueAsString(body);
                HttpHeaders requestHeaders = new HttpHeaders();
                requestHeaders.setContentType(MediaType.APPLICATION_JSON);
                requestHeaders.setAccept(Collections.singletonList(MediaType.APPLICATION_JSON));
                final HttpEntity<String> entity = new HttpEntity<>(jsonBody, requestHeaders);
                RestTemplate restTemplate = restTemplateFactory.createRestTemplate("perfios.gst");
                ResponseEntity<String> response = restTemplate.postForEntity(new URI(losUrl), entity, String.class);
                rd.setBody(response.getBody());
                rd.setResponseCode(response.getStatusCodeValue());
                String refId = mapper.writeValueAsString(body.getPerfiosTransactionId());
                rd.setRefId(refId);
            }
            rd.setUrl(losUrl);
            log.debug("Exiting PerfiosGSTClient : gstCallback");
            return rd;

        } catch (Exception e) {
            e.printStackTrace();
            if (e instanceof RestTemplateRemoteException) {
                log.debug("error:  " + e.getMessage());
                throw new RestTemplateRemoteException(((RestTemplateRemoteException) e).getStatusCode(), e.getMessage());
            } else {
                throw new RestTemplateRemoteException(HttpStatus.BAD_REQUEST, e.getMessage());
            }
        }
    }
    
    /**
     * Builds the outgoing callback from an upload callback. It copies the ids, error code and
     * status, fills the message, sets success flags from the status, and attaches a one-element
     * list holding a placeholder GST status.
     */
    private GstCallbackDTO transformBody(GstUploadCallBackDTO body) throws JsonProcessingException {
        GstCallbackDTO callbackDto = new GstCallbackDTO();
        ArrayList<GstNumberstatus> objectList = new ArrayList<>();
        // The single entry has empty strings for every field, since the upload callback carries no
        // per-number status. Its success flag is set below along with the top-level one.
        GstNumberstatus numberStatus = new GstNumberstatus(); 
        numberStatus.setErrorCode("");
        numberStatus.setGstNumber("");
        numberStatus.setMessage("");
        numberStatus.setStatus("");
        objectList.add(numberStatus);        
        callbackDto.setClientTransactionId(body.getClientTransactionId());
        callbackDto.setErrorCode(body.getErrorCode());
        callbackDto.setGstNumberStatus(objectList);
        callbackDto.setPerfiosTransactionId(body.getPerfiosTransactionId());
        callbackDto.setStatus(body.getStatus());
        // Together with the check further down, this gives every message a non-null value: a null
        // message becomes "", and any other value is copied unchanged.
        if (body.getMessage() == null) {
            callbackDto.setMessage("");
        }
        // The constant is on the left, so a null status does not throw. The test is exact and
        // case-sensitive: "COMPLETED" sets both flags true, while "completed", "FAILED" or null
        // leaves them unset.
        if ("COMPLETED".equals(body.getStatus())) {
            callbackDto.setSuccess(true);
            numberStatus.setSuccess(true);
        } 
        if (body.getMessage() != null) {
            callbackDto.setMessage(body.getMessage());
        }
        // The DTO is serialized again just for this log line; a serialization failure here throws
        // JsonProcessingException, which the calling callback method reports as BAD_REQUEST.
        log.debug("transformed body: " + new ObjectMapper().writeValueAsString(callbackDto));
        return callbackDto;
    }
}
