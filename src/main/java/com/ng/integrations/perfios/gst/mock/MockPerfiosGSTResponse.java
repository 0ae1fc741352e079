/*
 * Serves fixed response content from classpath resources in place of live results. It returns JSON
 * as text and PDF or ZIP files as raw bytes. Text methods open a fixed name or the api name plus
 * ".json", read it line by line and join the lines with no separator, so line breaks are dropped.
 * Binary methods copy the resource stream into a byte array unchanged. The logger is the only
 * shared state, so the methods can be called in any order.
 */
package com.ng.integrations.perfios.gst.mock;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MockPerfiosGSTResponse {

	private static final  Logger log = LoggerFactory.getLogger(MockPerfiosGSTResponse.class);
	
	/**
	 * Returns "" instead of throwing on failure. A missing resource gives a null stream, the
	 * InputStreamReader constructor throws NullPointerException, and the catch prints the trace
	 * and keeps the empty default.
	 */
	public String getMockResponse(String api_name) {
		String DATA_Perfios = "";
		
		log.debug("api name "+api_name);
        if(DATA_Perfios.equals("")) {
            try {
                	try(InputStream in = getClass().getClassLoader().getResourceAsStream(api_name + ".json")) {
                	StringBuilder sb = new StringBuilder();
					// Decodes with the platform default charset. A file with the lines "{" and
					// "\"a\":1}" comes back as "{\"a\":1}".
					try (BufferedReader reader = new BufferedReader(new InputStreamReader(in), 65728)) {
						String line = null;
						while ((line = reader.readLine()) != null) {
							sb.append(line);
						}
					}
                	DATA_Perfios = sb.toString();
                }
                            } catch (Exception e) {
                e.printStackTrace();
            }
        }
		return DATA_Perfios;
	}

	/**
	 * Unlike getMockResponse, a missing resource or read error reaches the caller, as
	 * NullPointerException or IOException.
	 */
	public String uploadBankStatementMock() throws IOException {
		String mock = null;			
		try (InputStream in = getClass().getClassLoader().getResourceAsStream("BSAUploadResponse.json")){
			StringBuilder sb = new StringBuilder();
			try(BufferedReader reader = new BufferedReader(new InputStreamReader(in),65728)){
				String line = null;
				while((line = reader.readLine()) != null) {
					sb.append(line);
				}
			}
			mock = sb.toString();
		}
		return mock;
	}

	public String getBSAReport() throws IOException {
		String mock = null;			
		try (InputStream in = getClass().getClassLoader().getResourceAsStream("BSA_Report_retail.json")){
			StringBuilder sb = new StringBuilder();
			try(BufferedReader reader = new BufferedReader(new InputStreamReader(in),65728)){
				String line = null;
				while((line = reader.readLine()) != null) {
					sb.append(line);
				}
			}
			mock = sb.toString();
		}
		return mock;
	}
	
	public String getMockReferenceId() throws IOException {
		String mock = null;			
		try (InputStream in = getClass().getClassLoader().getResourceAsStream("BSAReferenceId.json")){
			StringBuilder sb = new StringBuilder();
			try(BufferedReader reader = new BufferedReader(new InputStreamReader(in),65728)){
				String line = null;
				while((line = reader.readLine()) != null) {
					sb.append(line);
				}
			}
			mock = sb.toString();
		}
		return mock;
	}
	
	/**
	 * Uses the same lookup as getMockResponse, but failures propagate instead of yielding "".
	 */
	public String getMockPerfiosResponse(String api_name) throws IOException {
		String mock = null;			
		try (InputStream in = getClass().getClassLoader().getResourceAsStream(api_name + ".json")){
			StringBuilder sb = new StringBuilder();
			try(BufferedReader reader = new BufferedReader(new InputStreamReader(in),65728)){
				String line = null;
				while((line = reader.readLine()) != null) {
					sb.append(line);
				}
			}
			mock = sb.toString();
		}
		return mock;
	}
	
	public byte[] getMockPDF(String api_name) throws IOException {
		log.debug("api_name  " + api_name);		
		// Returns the exact bytes of api_name + ".pdf", with no charset decoding.
		try(InputStream input = getClass().getClassLoader().getResourceAsStream(api_name+".pdf")){
			try (ByteArrayOutputStream os = new ByteArrayOutputStream()) {
			    byte[] buffer = new byte[0xFFFF];
			    // Writes only len bytes per read, so a 70000-byte file is copied as 65535 bytes
			    // and then 4465 bytes, with no padding from the 0xFFFF buffer.
			    for (int len = input.read(buffer); len != -1; len = input.read(buffer)) {
			        os.write(buffer, 0, len);
			    }
			    return os.toByteArray();
			}
		}
	}
	

	    /**
	     * Reads a file-system path, not a classpath resource, and decodes it with the platform
	     * default charset.
	     */
	    private static String readFileAsString(String file)throws Exception  {
	        return new String(Files.readAllBytes(Paths.get(file)));
	    }

		/**
		 * Runs the same copy loop as getMockPDF on api_name + ".zip".
		 */
		public byte[] getMockZip(String api_name) throws IOException {
			log.debug("api_name  " + api_name);		
			try(InputStream input = getClass().getClassLoader().getResourceAsStream(api_name+".zip")){
				try (ByteArrayOutputStream os = new ByteArrayOutputStream()) {
				    byte[] buffer = new byte[0xFFFF];
				    for (int len = input.read(buffer); len != -1; len = input.read(buffer)) {
				        os.write(buffer, 0, len);
				    }
				    return os.toByteArray();
				}
			}
		}
	}
