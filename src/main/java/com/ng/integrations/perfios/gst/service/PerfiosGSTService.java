/*
 * Declares the operations of a transaction-based service: start by login or by upload, upload a
 * file, process, check status, retrieve reports and accept callbacks. Every operation takes a
 * header map and returns ResponseDetails. Six operations are keyed by a transaction id string, the
 * two start operations take request DTOs, and the three callbacks take callback DTOs.
 */
package com.ng.integrations.perfios.gst.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.ng.integrations.commons.dto.ResponseDetails;
import com.ng.integrations.perfios.gst.dto.GstCallbackDTO;
import com.ng.integrations.perfios.gst.dto.GstUploadCallBackDTO;
import com.ng.integrations.perfios.gst.dto.PerfiosInitiateGSTRequestDTO;
import com.ng.integrations.perfios.gst.dto.PerfiosUploadStartTxnDTO;
import com.ng.integrations.perfios.gst.dto.UploadFileDTO;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

import org.springframework.stereotype.Service;
import org.springframework.web.client.RestClientException;

@Service
public interface PerfiosGSTService {

	/**
	 * Takes only a transaction id. The upload path has its own uploadReterieveReport with the same
	 * parameters.
	 */
	ResponseDetails retrieveReports(String transactionId, Map<String, String> headers) throws NoSuchAlgorithmException, RestClientException, URISyntaxException, IOException;

	/**
	 * Login-based start, which takes its input as a request DTO rather than a transaction id.
	 */
	ResponseDetails loginStartTransaction(PerfiosInitiateGSTRequestDTO request, Map<String, String> headers) throws NoSuchAlgorithmException, RestClientException, URISyntaxException, IOException;

	ResponseDetails uploadStartTransaction(PerfiosUploadStartTxnDTO request, Map<String, String> headers) throws NoSuchAlgorithmException, RestClientException, URISyntaxException, IOException;

	/**
	 * The only operation that takes both a payload DTO and a transaction id.
	 */
	ResponseDetails fileUpload(UploadFileDTO uploadFile, Map<String, String> headers, String transactionId) throws NoSuchAlgorithmException, RestClientException, URISyntaxException, IOException;

	ResponseDetails uploadProcessTransaction(String transactionId, Map<String, String> headers) throws IOException, NoSuchAlgorithmException, RestClientException, URISyntaxException;

	/**
	 * Status checks are split by path: this one for upload, loginTransactionStatus for login.
	 */
	ResponseDetails uploadTransactionStatus(String transactionId, Map<String, String> headers) throws IOException, NoSuchAlgorithmException, RestClientException, URISyntaxException;

	ResponseDetails loginTransactionStatus(String transactionId, Map<String, String> headers) throws IOException, NoSuchAlgorithmException, RestClientException, URISyntaxException;

	ResponseDetails uploadReterieveReport(String transactionId, Map<String, String> headers) throws IOException, NoSuchAlgorithmException, RestClientException, URISyntaxException;

	/**
	 * Callbacks declare JSON, key and encoding checked exceptions instead of
	 * NoSuchAlgorithmException and IOException, so callers handle a different set.
	 */
	ResponseDetails uploadCallback(GstUploadCallBackDTO data, Map<String, String> headers) throws JsonProcessingException, InvalidKeyException, RestClientException, URISyntaxException, UnsupportedEncodingException;

	/**
	 * Has the same parameters and exceptions as uploadCallback, so callers choose between them
	 * only by name.
	 */
	ResponseDetails uploadCallbackJSON(GstUploadCallBackDTO data, Map<String, String> headers) throws JsonProcessingException, InvalidKeyException, RestClientException, URISyntaxException, UnsupportedEncodingException;

	/**
	 * The only callback that takes GstCallbackDTO rather than the upload callback DTO.
	 */
	ResponseDetails gstCallback(GstCallbackDTO data, Map<String, String> headers) throws JsonProcessingException, InvalidKeyException, RestClientException, URISyntaxException, UnsupportedEncodingException;
	
}
