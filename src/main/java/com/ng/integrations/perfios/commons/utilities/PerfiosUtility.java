/*
 * Supplies the parts of the two signing schemes used for Perfios requests. For the RSA scheme the
 * parts fit together like this: Date() gives the timestamp, getCanonicalUri fills in the path,
 * getCanonicalQueryString sorts the query, createCanonicalRequest joins them,
 * EmbeddedFlagUtility.getSignature signs the result, and generateCanonicalRequestHeaders carries
 * the signature. The date and payload passed to the headers must be the same ones that went into
 * the canonical request, or the hash and date headers will not match what was signed. For the HMAC
 * scheme, generateGSTSignature signs the JSON body and generateGSTHeaders carries that signature.
 * Both header sets are built by signedHeaders.
 */
package com.ng.integrations.perfios.commons.utilities;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ng.integrations.perfios.gst.constants.PerfiosGSTConstants;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.HexFormat;
import java.util.Map;
import java.util.StringJoiner;
import java.util.TimeZone;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;

/**
 * Builds the pieces of a signed request: the date, the canonical request and the headers.
 */
public class PerfiosUtility {

    /**
     * The request time in UTC, as yyyyMMdd'T'HHmmss'Z'.
     */
    public static String Date() {
        // SimpleDateFormat keeps mutable state, so a new one is made on each call instead of one
        // being shared between threads; the quoted T and Z are literal characters.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
        // Without this line the JVM default zone would be used, while the Z suffix would still
        // claim UTC.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new java.util.Date());
    }

    /**
     * The configured path with its tokens replaced; a null value leaves its token as it is.
     */
    public static String getCanonicalUri(String url, String organization, String perfiosTransactionId, String fileId) {
        String uri = url;
        // Each token is replaced only when its value is non-null, because String.replace throws on
        // a null replacement; a token that is present is replaced at every place it occurs.
        if (organization != null) {
            uri = uri.replace(PerfiosGSTConstants.CANONICAL_ORGANIZATION, organization);
        }
        if (perfiosTransactionId != null) {
            uri = uri.replace(PerfiosGSTConstants.CANONICAL_PERFIOS_TXN_ID, perfiosTransactionId);
        }
        if (fileId != null) {
            uri = uri.replace(PerfiosGSTConstants.CANONICAL_PERFIOS_FILE_ID, fileId);
        }
        // The values go in without URL-encoding, so an id with reserved characters enters the
        // signed path exactly as given.
        return uri;
    }

    /**
     * The parameters sorted by name and URL-encoded, as a=1&b=2.
     */
    public static String getCanonicalQueryString(Map<String, String> queryParams) throws UnsupportedEncodingException {
        StringJoiner query = new StringJoiner("&");
        // The TreeMap sorts names in case-sensitive String order, so B comes before a. Each name
        // and value is then encoded, with a space becoming +; for example {b=2, a=x y} gives
        // a=x+y&b=2. A null name or value throws, and an empty map gives the empty string.
        for (Map.Entry<String, String> param : new TreeMap<>(queryParams).entrySet()) {
            query.add(URLEncoder.encode(param.getKey(), "UTF-8") + "=" + URLEncoder.encode(param.getValue(), "UTF-8"));
        }
        return query.toString();
    }

    public static String createCanonicalRequest(String httpMethod, String canonicalUri, String canonicalQueryString,
                                                String perfiosDate, String payload, String host) throws NoSuchAlgorithmException {
        // The hash is computed once and used twice: in the content-hash header line and as the
        // last line. An empty payload still gets a hash, the SHA-256 of no bytes.
        String payloadHash = sha256Hex(payload);
        // Eight lines joined by newlines with no trailing newline: method, path, query (an empty
        // line when there are no parameters), host, content hash and date as name:value lines, the
        // signed-header list, and the payload hash.
        return httpMethod + "\n"
                + canonicalUri + "\n"
                + canonicalQueryString + "\n"
                + PerfiosGSTConstants.PERFIOS_HOST_HEADER + ":" + host + "\n"
                + PerfiosGSTConstants.PERFIOS_CONTENT_SHA256_CONSTANT_L + ":" + payloadHash + "\n"
                + PerfiosGSTConstants.PERFIOS_DATE_CONSTANT_L + ":" + perfiosDate + "\n"
                + PerfiosGSTConstants.SIGNED_HEADER_CONSTANT + "\n"
                + payloadHash;
    }

    public static HttpHeaders generateCanonicalRequestHeaders(String host, String perfiosDate, String signature, String payload) throws NoSuchAlgorithmException {
        HttpHeaders headers = signedHeaders(host, PerfiosGSTConstants.PERFIOS_ALGORITHM, perfiosDate, signature, payload);
        // The list of signed headers comes from the same SIGNED_HEADER_CONSTANT as the list line
        // inside the canonical request, so the two agree.
        headers.set(PerfiosGSTConstants.PERFIOS_SIGNED_HEADER_CONSTANT, PerfiosGSTConstants.SIGNED_HEADER_CONSTANT);
        return headers;
    }

    /**
     * Hex HMAC-SHA256 of the JSON body with the organisation key.
     */
    public static String generateGSTSignature(String jsonBody, String organisationKey) throws NoSuchAlgorithmException, InvalidKeyException {
        Mac mac = Mac.getInstance("HmacSHA256");
        // The key text is used as raw UTF-8 bytes, not decoded, and the MAC covers the exact body
        // bytes; the request must therefore send that same string byte for byte.
        mac.init(new SecretKeySpec(organisationKey.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        return HexFormat.of().formatHex(mac.doFinal(jsonBody.getBytes(StandardCharsets.UTF_8)));
    }

    public static HttpHeaders generateGSTHeaders(String host, String perfiosDate, String signature, String payload) throws NoSuchAlgorithmException {
        // Sets the HMAC algorithm name instead of PERFIOS_ALGORITHM. Unlike the RSA headers, it
        // adds a JSON content type and Accept header but no signed-header list.
        HttpHeaders headers = signedHeaders(host, PerfiosGSTConstants.PERFIOS_GST_ENCRYPTION_ALGO, perfiosDate, signature, payload);
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.set(PerfiosGSTConstants.ACCEPT_HEADER, PerfiosGSTConstants.ACCEPT_HEADER_JSON);
        return headers;
    }

    public static String getPerfiosTrxId(ResponseEntity<String> response) throws JsonProcessingException {
        // path returns a missing node instead of null, so an absent or JSON-null field gives null
        // and no exception; a null body throws while it is being parsed.
        return new ObjectMapper().readTree(response.getBody()).path("perfiosTransactionId").asText(null);
    }

    /**
     * Package-private so that EmbeddedFlagUtility, in the same package, can hash the canonical
     * request; the output is always 64 lowercase hex characters.
     */
    static String sha256Hex(String text) throws NoSuchAlgorithmException {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
    }

    private static HttpHeaders signedHeaders(String host, String algorithm, String perfiosDate, String signature, String payload) throws NoSuchAlgorithmException {
        HttpHeaders headers = new HttpHeaders();
        headers.set(PerfiosGSTConstants.PERFIOS_HOST_HEADER, host);
        headers.set(PerfiosGSTConstants.PERFIOS_ALGORITHM_CONSTANT, algorithm);
        // The payload is hashed with the same sha256Hex that createCanonicalRequest uses, so for
        // the same payload string this header equals the hash line that was signed.
        headers.set(PerfiosGSTConstants.PERFIOS_CONTENT_SHA256_CONSTANT, sha256Hex(payload));
        headers.set(PerfiosGSTConstants.PERFIOS_DATE_CONSTANT, perfiosDate);
        headers.set(PerfiosGSTConstants.PERFIOS_SIGNATURE_CONSTANT, signature);
        return headers;
    }
}
