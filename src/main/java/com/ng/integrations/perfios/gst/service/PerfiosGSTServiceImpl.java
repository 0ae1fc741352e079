/*
 * Wraps each GST call of the Perfios client in an audit trail: every public method saves an event
 * record before calling the client, updates it with the outcome, and logs the request and response
 * beside it. Two calls, the login start and the upload process, leave their event "inprogress"
 * because the result arrives later. The report retrievals and callbacks then look up that earlier
 * event by its type and the Perfios transaction id and mark it completed. Any failure inside a
 * call's try block is recorded on the event and rethrown as RestTemplateRemoteException, keeping
 * the remote status when there is one and otherwise using 400. The client, the event repository
 * and the logging utility are injected and shared by all methods; the class holds no other state.
 */
package com.ng.integrations.perfios.gst.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ng.integrations.commons.dto.ResponseDetails;
import com.ng.integrations.commons.exception.RestTemplateRemoteException;
import com.ng.integrations.commons.utilities.CommonUtility;
import com.ng.integrations.event.model.Events;
import com.ng.integrations.event.repo.EventRepository;
import com.ng.integrations.event.utility.EventEntityPopulator;
import com.ng.integrations.event.utility.ReqResLogUtility;
import com.ng.integrations.perfios.gst.client.PerfiosGSTClient;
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
import java.util.Date;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestClientException;

@Service
public class PerfiosGSTServiceImpl implements PerfiosGSTService{
	private static final Logger log = LoggerFactory.getLogger(PerfiosGSTServiceImpl.class);
	
	
	/**
	 * Performs the actual Perfios requests; this class builds no HTTP calls itself and only reacts
	 * to what the client returns or throws.
	 */
	@Autowired
	private PerfiosGSTClient gstClient;
	
	/**
	 * Stores the event created for each call and, through findCompletedTransaction, also updates
	 * earlier events that a later call closes. Every method saves through it at least twice: once
	 * before the call, then again in the try or the catch.
	 */
	@Autowired
	private EventRepository events_dao;
	
	/**
	 * Writes the request/response record for an event. The second argument holds the request side,
	 * either a transaction id or the request body as JSON, and the third holds the response JSON,
	 * the error message, or null.
	 */
	@Autowired
	private ReqResLogUtility reqResLog;

	/**
	 * Fetches the reports for a login-started transaction. On success the matching GstInitTxn
	 * event opened by loginStartTransaction is closed as completed, so this method and gstCallback
	 * can each end that flow.
	 */
	@Override
	public ResponseDetails retrieveReports(String perfiosTransactionId, Map<String, String> headerMap)
			throws NoSuchAlgorithmException, RestClientException, URISyntaxException, IOException {
		log.debug("Entering PerfiosGSTServiceImpl : retrieveReports");
		
		
		// Built and saved outside the try, so a null headerMap or a failing first save propagates
		// as it is rather than as RestTemplateRemoteException. The workitemid and tenantId values
		// are whatever headerMap.get returns for those keys.
		Events event_obj =  EventEntityPopulator.createEntityRecord("GSTOnlineRetrieveReport", null, headerMap.get("workitemid"),"PERFIOS", headerMap.get("tenantId"));						
		ResponseDetails rd = new ResponseDetails();
		
		// The record exists before the remote call, so a failed call still has a row to mark; the
		// returned instance is the one updated in both branches below.
		Events response_events = events_dao.save(event_obj);
		
		try {

			// Any exception from here to the return, including one thrown by the repository or the
			// log utility after a successful remote call, lands in the catch below.
			rd = gstClient.retrieveReports(perfiosTransactionId, headerMap);
			
			// Looks up the type loginStartTransaction writes. When nothing matches, the result is
			// null and only this call's own event is completed; that case is not an error.
			Events event =events_dao.findCompletedTransaction("GstInitTxn", perfiosTransactionId );		
			if(event !=null) {
				event.setUpdatedAt(new Date().getTime());
				event.setTransactionStatus("completed");
				events_dao.save(event);	
			}
			
			// Most methods pass "sync" with status "completed", and the two start-style calls pass
			// "async" with "inprogress"; that pairing decides whether a later call must close the
			// event.
			CommonUtility.setResponseEvent(response_events,rd,"sync");				
			response_events.setTransactionStatus("completed");				
			events_dao.save(response_events);	
			// Only the transaction id is recorded as the request, and the response side is null,
			// so the report content does not go into the request/response log.
			reqResLog.saveReqRes(response_events,perfiosTransactionId,null);
			log.debug("Exiting PerfiosGSTServiceImpl : retrieveReports");
			return rd;

		}catch (Exception e) {
			// The event is marked failed and logged before rethrowing, so the audit trail keeps
			// the error even though the caller only receives the exception.
			e.printStackTrace();	
			
			CommonUtility.setErrorResponseEvent(response_events,e,"sync");			
			events_dao.save(response_events);	
			reqResLog.saveReqRes(response_events,perfiosTransactionId,e.getMessage());	
			// A RestTemplateRemoteException is rebuilt with its own status and message, so a
			// remote 404 stays 404 for the caller. Any other exception, such as a serialization
			// failure, becomes 400 BAD_REQUEST. The new exception is given only the status and
			// message.
			if (e instanceof RestTemplateRemoteException) {
				log.debug("error:  "+e.getMessage());
				throw new RestTemplateRemoteException(((RestTemplateRemoteException)e).getStatusCode(),e.getMessage());
			}else {
				throw new RestTemplateRemoteException(HttpStatus.BAD_REQUEST,e.getMessage());
			}	
		}
	}
		
	/**
	 * Starts a GST login transaction. The outcome is not final here, so the event is stored as
	 * type GstInitTxn with status "inprogress". retrieveReports or gstCallback with the same
	 * Perfios transaction id later marks it completed.
	 */
	@Override
	public ResponseDetails loginStartTransaction(PerfiosInitiateGSTRequestDTO body, Map<String, String> headerMap)
			throws NoSuchAlgorithmException, RestClientException, URISyntaxException, IOException {
		log.debug("Entering PerfiosGSTServiceImpl : loginStartTransaction");
		
		Events event_obj =  EventEntityPopulator.createEntityRecord("GstInitTxn", null, headerMap.get("workitemid"),"PERFIOS", headerMap.get("tenantId"));						
		ResponseDetails rd = new ResponseDetails();
		
		Events response_events = events_dao.save(event_obj);
		
		try {

			rd = gstClient.loginStartTransaction(body, headerMap);

			CommonUtility.setResponseEvent(response_events,rd,"async");				
			// The status stays "inprogress" until a later method in this class finds this event
			// and sets it to "completed"; a failed start instead gets the error state from
			// setErrorResponseEvent.
			response_events.setTransactionStatus("inprogress");				
			events_dao.save(response_events);	
			// Request and response are both logged as JSON. A fresh ObjectMapper with default
			// settings is used, so the text follows the DTOs' own Jackson annotations.
			reqResLog.saveReqRes(response_events,new ObjectMapper().writeValueAsString(body),new ObjectMapper().writeValueAsString(rd));
			log.debug("Exiting PerfiosGSTServiceImpl : loginStartTransaction");
			return rd;

		}catch (Exception e) {
			e.printStackTrace();	
			
			CommonUtility.setErrorResponseEvent(response_events,e,"async");			
			events_dao.save(response_events);	
			reqResLog.saveReqRes(response_events,new ObjectMapper().writeValueAsString(body),e.getMessage());	
			if (e instanceof RestTemplateRemoteException) {
				log.debug("error:  "+e.getMessage());
				throw new RestTemplateRemoteException(((RestTemplateRemoteException)e).getStatusCode(),e.getMessage());
			}else {
				throw new RestTemplateRemoteException(HttpStatus.BAD_REQUEST,e.getMessage());
			}	
		}
		
	}

	/**
	 * Opens an upload transaction. Unlike the login start, it is recorded as sync and completed at
	 * once, and no method here looks up its GstUploadTxn event afterwards.
	 */
	@Override
	public ResponseDetails uploadStartTransaction(PerfiosUploadStartTxnDTO body, Map<String, String> headerMap)
			throws NoSuchAlgorithmException, RestClientException, URISyntaxException, IOException {
		log.debug("Entering PerfiosGSTServiceImpl : uploadStartTransaction");
		Events event_obj =  EventEntityPopulator.createEntityRecord("GstUploadTxn", null, headerMap.get("workitemid"),"PERFIOS", headerMap.get("tenantId"));						
		ResponseDetails rd = new ResponseDetails();
		
		Events response_events = events_dao.save(event_obj);
		
		try {

			rd = gstClient.uploadStartTransaction(body, headerMap);

			CommonUtility.setResponseEvent(response_events,rd,"sync");				
			response_events.setTransactionStatus("completed");				
			events_dao.save(response_events);	
			reqResLog.saveReqRes(response_events,new ObjectMapper().writeValueAsString(body),new ObjectMapper().writeValueAsString(rd));
			log.debug("Exiting PerfiosGSTServiceImpl : uploadStartTransaction");
			return rd;

		}catch (Exception e) {
			e.printStackTrace();	
			
			CommonUtility.setErrorResponseEvent(response_events,e,"sync");			
			events_dao.save(response_events);	
			reqResLog.saveReqRes(response_events,new ObjectMapper().writeValueAsString(body),e.getMessage());	
			if (e instanceof RestTemplateRemoteException) {
				log.debug("error:  "+e.getMessage());
				throw new RestTemplateRemoteException(((RestTemplateRemoteException)e).getStatusCode(),e.getMessage());
			}else {
				throw new RestTemplateRemoteException(HttpStatus.BAD_REQUEST,e.getMessage());
			}	
		}
	}

	/**
	 * Sends one file to the upload transaction named by perfios_transaction_id. The id is passed
	 * to the client, but only the request DTO is logged as the request side.
	 */
	@Override
	public ResponseDetails fileUpload(UploadFileDTO request, Map<String, String> headerMap,
			String perfios_transaction_id)
			throws NoSuchAlgorithmException, RestClientException, URISyntaxException, IOException {
	
		log.debug("Entering PerfiosGSTServiceImpl : fileUpload");
		Events event_obj =  EventEntityPopulator.createEntityRecord("GSTUploadFile", null, headerMap.get("workitemid"),"PERFIOS", headerMap.get("tenantId"));						
		ResponseDetails rd = new ResponseDetails();
		
		Events response_events = events_dao.save(event_obj);
		
		try {

			rd = gstClient.fileUpload(request, headerMap,perfios_transaction_id);

			CommonUtility.setResponseEvent(response_events,rd,"sync");				
			response_events.setTransactionStatus("completed");				
			events_dao.save(response_events);	
			reqResLog.saveReqRes(response_events,new ObjectMapper().writeValueAsString(request),new ObjectMapper().writeValueAsString(rd));
			log.debug("Exiting PerfiosGSTServiceImpl : fileUpload");
			return rd;

		}catch (Exception e) {
			e.printStackTrace();	
			
			CommonUtility.setErrorResponseEvent(response_events,e,"sync");			
			events_dao.save(response_events);	
			reqResLog.saveReqRes(response_events,new ObjectMapper().writeValueAsString(request),e.getMessage());	
			if (e instanceof RestTemplateRemoteException) {
				log.debug("error:  "+e.getMessage());
				throw new RestTemplateRemoteException(((RestTemplateRemoteException)e).getStatusCode(),e.getMessage());
			}else {
				throw new RestTemplateRemoteException(HttpStatus.BAD_REQUEST,e.getMessage());
			}	
		}
	}

	/**
	 * Asks Perfios to process the uploaded files. Like loginStartTransaction, it leaves its
	 * GstUploadProcessTxn event "inprogress" until uploadReterieveReport, uploadCallback or
	 * uploadCallbackJSON marks it completed.
	 */
	@Override
	public ResponseDetails uploadProcessTransaction(String perfios_transaction_id, Map<String, String> headerMap)
			throws IOException, NoSuchAlgorithmException, RestClientException, URISyntaxException {
		
		log.debug("Entering PerfiosGSTServiceImpl : uploadProcessTransaction");
		Events event_obj =  EventEntityPopulator.createEntityRecord("GstUploadProcessTxn", null, headerMap.get("workitemid"),"PERFIOS", headerMap.get("tenantId"));						
		ResponseDetails rd = new ResponseDetails();
		
		Events response_events = events_dao.save(event_obj);
		
		try {

			rd = gstClient.uploadProcessTransaction(perfios_transaction_id, headerMap);

			CommonUtility.setResponseEvent(response_events,rd,"async");				
			response_events.setTransactionStatus("inprogress");				
			events_dao.save(response_events);	
			// The transaction id stands in the request slot because this call sends no body of its
			// own.
			reqResLog.saveReqRes(response_events,perfios_transaction_id,new ObjectMapper().writeValueAsString(rd));
			log.debug("Exiting PerfiosGSTServiceImpl : uploadProcessTransaction");
			return rd;

		}catch (Exception e) {
			e.printStackTrace();	
			
			CommonUtility.setErrorResponseEvent(response_events,e,"async");			
			events_dao.save(response_events);	
			reqResLog.saveReqRes(response_events,perfios_transaction_id,e.getMessage());	
			if (e instanceof RestTemplateRemoteException) {
				log.debug("error:  "+e.getMessage());
				throw new RestTemplateRemoteException(((RestTemplateRemoteException)e).getStatusCode(),e.getMessage());
			}else {
				throw new RestTemplateRemoteException(HttpStatus.BAD_REQUEST,e.getMessage());
			}	
		}
	}

	/**
	 * Polls the status of an upload transaction. The poll's own event is completed whatever status
	 * Perfios reports, and the in-progress process event is left untouched.
	 */
	@Override
	public ResponseDetails uploadTransactionStatus(String perfios_transaction_id, Map<String, String> headerMap)
			throws IOException, NoSuchAlgorithmException, RestClientException, URISyntaxException {
		
		log.debug("Entering PerfiosGSTServiceImpl : uploadTransactionStatus");
		Events event_obj =  EventEntityPopulator.createEntityRecord("GSTUploadTxnStatus", null, headerMap.get("workitemid"),"PERFIOS", headerMap.get("tenantId"));						
		ResponseDetails rd = new ResponseDetails();
		
		Events response_events = events_dao.save(event_obj);
		
		try {

			rd = gstClient.uploadTransactionStatus(perfios_transaction_id,headerMap);

			CommonUtility.setResponseEvent(response_events,rd,"sync");				
			response_events.setTransactionStatus("completed");				
			events_dao.save(response_events);	
			reqResLog.saveReqRes(response_events,perfios_transaction_id,new ObjectMapper().writeValueAsString(rd));
			log.debug("Exiting PerfiosGSTServiceImpl : uploadTransactionStatus");
			return rd;

		}catch (Exception e) {
			e.printStackTrace();	
			
			CommonUtility.setErrorResponseEvent(response_events,e,"sync");			
			events_dao.save(response_events);	
			reqResLog.saveReqRes(response_events,perfios_transaction_id,e.getMessage());	
			if (e instanceof RestTemplateRemoteException) {
				log.debug("error:  "+e.getMessage());
				throw new RestTemplateRemoteException(((RestTemplateRemoteException)e).getStatusCode(),e.getMessage());
			}else {
				throw new RestTemplateRemoteException(HttpStatus.BAD_REQUEST,e.getMessage());
			}	
		}
	}

	/**
	 * Status poll for a login transaction. Each poll adds its own completed GSTLoginTxnStatus
	 * event and does not close the GstInitTxn event, even if the reported status is final.
	 */
	@Override
	public ResponseDetails loginTransactionStatus(String perfios_transaction_id, Map<String, String> headerMap)
			throws IOException, NoSuchAlgorithmException, RestClientException, URISyntaxException {
		
		log.debug("Entering PerfiosGSTServiceImpl : loginTransactionStatus");
		Events event_obj =  EventEntityPopulator.createEntityRecord("GSTLoginTxnStatus", null, headerMap.get("workitemid"),"PERFIOS", headerMap.get("tenantId"));						
		ResponseDetails rd = new ResponseDetails();
		
		Events response_events = events_dao.save(event_obj);
		
		try {

			rd = gstClient.loginTransactionStatus(perfios_transaction_id,headerMap);

			CommonUtility.setResponseEvent(response_events,rd,"sync");				
			response_events.setTransactionStatus("completed");				
			events_dao.save(response_events);	
			reqResLog.saveReqRes(response_events,perfios_transaction_id,new ObjectMapper().writeValueAsString(rd));
			log.debug("Exiting PerfiosGSTServiceImpl : loginTransactionStatus");
			return rd;

		}catch (Exception e) {
			e.printStackTrace();	
			
			CommonUtility.setErrorResponseEvent(response_events,e,"sync");			
			events_dao.save(response_events);	
			reqResLog.saveReqRes(response_events,perfios_transaction_id,e.getMessage());	
			if (e instanceof RestTemplateRemoteException) {
				log.debug("error:  "+e.getMessage());
				throw new RestTemplateRemoteException(((RestTemplateRemoteException)e).getStatusCode(),e.getMessage());
			}else {
				throw new RestTemplateRemoteException(HttpStatus.BAD_REQUEST,e.getMessage());
			}	
		}
	}
	
	/**
	 * Retrieves the report of a processed upload and closes the matching GstUploadProcessTxn
	 * event, the same closing step the two upload callbacks perform.
	 */
	@Override
	public ResponseDetails uploadReterieveReport(String perfios_transaction_id, Map<String, String> headerMap)
			throws IOException, NoSuchAlgorithmException, RestClientException, URISyntaxException {
		log.debug("Entering PerfiosGSTServiceImpl : uploadReterieveReport");		
		
				Events event_obj =  EventEntityPopulator.createEntityRecord("GSTUploadReterieveReport", null, headerMap.get("workitemid"),"PERFIOS", headerMap.get("tenantId"));						
				ResponseDetails rd = new ResponseDetails();
				
				Events response_events = events_dao.save(event_obj);
				
				try {

					rd = gstClient.uploadReterieveReport(perfios_transaction_id,headerMap);

					// Runs only after the client call has returned, so a failed retrieval leaves
					// the process event in progress and a retry can still close it.
					Events event =events_dao.findCompletedTransaction("GstUploadProcessTxn",perfios_transaction_id );
					if(event !=null) {
						event.setUpdatedAt(new Date().getTime());
						event.setTransactionStatus("completed");
						events_dao.save(event);	
					}
					// rd is the object returned below. Its body becomes "zip", so the response event
					// and the request/response log record "zip" rather than the report content; the
					// controller sends the report from file_content, which this leaves as it is.
					rd.setBody("zip");
					CommonUtility.setResponseEvent(response_events,rd,"sync");				
					response_events.setTransactionStatus("completed");				
					events_dao.save(response_events);	
					reqResLog.saveReqRes(response_events,perfios_transaction_id,null);
					log.debug("Exiting PerfiosGSTServiceImpl : uploadReterieveReport");
					return rd;

				}catch (Exception e) {
					e.printStackTrace();	
					
					CommonUtility.setErrorResponseEvent(response_events,e,"sync");			
					events_dao.save(response_events);	
					reqResLog.saveReqRes(response_events,perfios_transaction_id,e.getMessage());	
					if (e instanceof RestTemplateRemoteException) {
						log.debug("error:  "+e.getMessage());
						throw new RestTemplateRemoteException(((RestTemplateRemoteException)e).getStatusCode(),e.getMessage());
					}else {
						throw new RestTemplateRemoteException(HttpStatus.BAD_REQUEST,e.getMessage());
					}	
				}
	}

	/**
	 * Handles the upload callback. The client processes it first, then the GstUploadProcessTxn
	 * event for the id in the callback body is closed. Its own event shares the type
	 * PerfiosGSTUploadCallback with uploadCallbackJSON.
	 */
	@Override
	public ResponseDetails uploadCallback(GstUploadCallBackDTO body, Map<String, String> headerMap)
			throws JsonProcessingException, InvalidKeyException, RestClientException, URISyntaxException, UnsupportedEncodingException {
		
				log.debug("Entering PerfiosGSTServiceImpl : uploadCallback");
				Events event_obj =  EventEntityPopulator.createEntityRecord("PerfiosGSTUploadCallback", null, headerMap.get("workitemid"),"PERFIOS", headerMap.get("tenantId"));						
				ResponseDetails rd = new ResponseDetails();
				
				// Used only to turn the body's transaction id into text for the lookup below.
				ObjectMapper mapper=new ObjectMapper();	
				Events response_events = events_dao.save(event_obj);
				
				try {

					// The client call comes first, so a callback the client rejects leaves the
					// process event in progress and is recorded as an error.
					rd = gstClient.uploadCallback(body, headerMap);

					// strip the surrounding quotes of the JSON-serialized id
					String refId=mapper.writeValueAsString(body.getPerfiosTransactionId());
					// For a string id ABC123, the serialized form "ABC123" has length 8, and
					// substring(1, 7) returns ABC123. Characters that JSON escapes, such as a
					// backslash, keep their escape sequence in the result.
					refId=refId.substring(1, refId.length()-1);
					Events event =events_dao.findCompletedTransaction("GstUploadProcessTxn",refId);		
					if(event !=null) 
					{
						event.setUpdatedAt(new Date().getTime());
						event.setTransactionStatus("completed");
						events_dao.save(event);	
					}

					CommonUtility.setResponseEvent(response_events,rd,"sync");				
					response_events.setTransactionStatus("completed");				
					events_dao.save(response_events);	
					reqResLog.saveReqRes(response_events,new ObjectMapper().writeValueAsString(body),new ObjectMapper().writeValueAsString(rd));
					log.debug("Exiting PerfiosGSTServiceImpl : uploadCallback");
					return rd;

				}catch (Exception e) {
					e.printStackTrace();	
					
					CommonUtility.setErrorResponseEvent(response_events,e,"sync");			
					events_dao.save(response_events);	
					reqResLog.saveReqRes(response_events,new ObjectMapper().writeValueAsString(body),e.getMessage());	
					if (e instanceof RestTemplateRemoteException) {
						log.debug("error:  "+e.getMessage());
						throw new RestTemplateRemoteException(((RestTemplateRemoteException)e).getStatusCode(),e.getMessage());
					}else {
						throw new RestTemplateRemoteException(HttpStatus.BAD_REQUEST,e.getMessage());
					}	
				}
	}

	/**
	 * Same flow as uploadCallback, but through the client's JSON callback method. The event type,
	 * the id extraction and the process event it closes are the same.
	 */
	@Override
	public ResponseDetails uploadCallbackJSON(GstUploadCallBackDTO body, Map<String, String> headerMap)
			throws JsonProcessingException, InvalidKeyException, RestClientException, URISyntaxException, UnsupportedEncodingException {
		
		log.debug("Entering PerfiosGSTServiceImpl : uploadCallbackJSON");
		Events event_obj =  EventEntityPopulator.createEntityRecord("PerfiosGSTUploadCallback", null, headerMap.get("workitemid"),"PERFIOS", headerMap.get("tenantId"));						
		ResponseDetails rd = new ResponseDetails();
		
		ObjectMapper mapper=new ObjectMapper();			
		Events response_events = events_dao.save(event_obj);
		
		try {

			rd = gstClient.uploadCallbackJSON(body, headerMap);

			// strip the surrounding quotes of the JSON-serialized id
			String refId=mapper.writeValueAsString(body.getPerfiosTransactionId());
			refId=refId.substring(1, refId.length()-1);
			Events event =events_dao.findCompletedTransaction("GstUploadProcessTxn",refId);
			if(event !=null) 
			{
				event.setUpdatedAt(new Date().getTime());
				event.setTransactionStatus("completed");
				events_dao.save(event);	
			}

			CommonUtility.setResponseEvent(response_events,rd,"sync");				
			response_events.setTransactionStatus("completed");				
			events_dao.save(response_events);	
			reqResLog.saveReqRes(response_events,new ObjectMapper().writeValueAsString(body),new ObjectMapper().writeValueAsString(rd));
			log.debug("Exiting PerfiosGSTServiceImpl : uploadCallbackJSON");
			return rd;

		}catch (Exception e) {
			e.printStackTrace();	
			
			CommonUtility.setErrorResponseEvent(response_events,e,"sync");			
			events_dao.save(response_events);	
			reqResLog.saveReqRes(response_events,new ObjectMapper().writeValueAsString(body),e.getMessage());	
			if (e instanceof RestTemplateRemoteException) {
				log.debug("error:  "+e.getMessage());
				throw new RestTemplateRemoteException(((RestTemplateRemoteException)e).getStatusCode(),e.getMessage());
			}else {
				throw new RestTemplateRemoteException(HttpStatus.BAD_REQUEST,e.getMessage());
			}	
		}
	}

	/**
	 * Handles the login-side callback. After the client accepts it, the GstInitTxn event for the
	 * body's transaction id is completed, the same closing step retrieveReports performs.
	 */
	@Override
	public ResponseDetails gstCallback(GstCallbackDTO body, Map<String, String> headerMap)
			throws JsonProcessingException, InvalidKeyException, RestClientException, URISyntaxException, UnsupportedEncodingException {
		
		log.debug("Entering PerfiosGSTServiceImpl : gstCallback");
		Events event_obj =  EventEntityPopulator.createEntityRecord("PerfiosGSTCallback", null, headerMap.get("workitemid"),"PERFIOS", headerMap.get("tenantId"));						
		ResponseDetails rd = new ResponseDetails();
		
		Events response_events = events_dao.save(event_obj);
		
		try {

			rd = gstClient.gstCallback(body, headerMap);
			
			// The id from the body is passed directly, without the serialize-and-strip step the
			// upload callbacks use.
			Events event =events_dao.findCompletedTransaction("GstInitTxn",body.getPerfiosTransactionId());
			if(event !=null) 
			{
				event.setUpdatedAt(new Date().getTime());
				event.setTransactionStatus("completed");
				events_dao.save(event);	
			}
			
			CommonUtility.setResponseEvent(response_events,rd,"sync");				
			response_events.setTransactionStatus("completed");				
			events_dao.save(response_events);	
			// Both sides are logged as JSON, so the full callback payload is kept alongside its
			// event.
			reqResLog.saveReqRes(response_events,new ObjectMapper().writeValueAsString(body),new ObjectMapper().writeValueAsString(rd));
			log.debug("Exiting PerfiosGSTServiceImpl : gstCallback");
			
			return rd;

		}catch (Exception e) {
			e.printStackTrace();	
			
			CommonUtility.setErrorResponseEvent(response_events,e,"sync");			
			events_dao.save(response_events);	
			reqResLog.saveReqRes(response_events,new ObjectMapper().writeValueAsString(body),e.getMessage());	
			if (e instanceof RestTemplateRemoteException) {
				log.debug("error:  "+e.getMessage());
				throw new RestTemplateRemoteException(((RestTemplateRemoteException)e).getStatusCode(),e.getMessage());
			}else {
				throw new RestTemplateRemoteException(HttpStatus.BAD_REQUEST,e.getMessage());
			}	
		}
	
	}

}
