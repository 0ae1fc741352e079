/*
 * Holds the string constants shared by the GST integration. Dotted keys under "perfios.gst" name
 * entries in the configuration map loaded from the database. The other constants are operation
 * names, HTTP header names and values, Java security algorithm names, key file names and
 * angle-bracket tokens. Each is a compile-time constant, so classes that use one copy its value in
 * and must be rebuilt when it changes.
 */
package com.ng.integrations.perfios.gst.constants;

public class PerfiosGSTConstants {
    public static final String PROVIDER = "PERFIOS";
    /**
     * The proxy host, enabled flag and port are three separate keys, each read on its own from the
     * configuration map.
     */
    public static final String PERFIOS_GST_ORGANIZATION = "perfios.gst.organization";
    public static final String PERFIOS_PROXY_HOST = "perfios.gst.proxy.host";
    public static final String PERFIOS_GST_PROXY = "perfios.gst.proxy.enabled";
    public static final String PERFIOS_PROXY_PORT = "perfios.gst.proxy.port";
    /**
     * These tokens can never be configuration rows, because the initializer only loads names that
     * begin with "perfios.gst".
     */
    public static final String CANONICAL_ORGANIZATION = "<organisationName>";
    public static final String CANONICAL_REPORT_FORMAT = "<reportFormat>";
    public static final String CANONICAL_PERFIOS_TXN_ID = "<perfiosTransactionId>";
    public static final String CANONICAL_PERFIOS_FILE_ID = "<fileId>";
    /**
     * Standard Java Signature algorithm name: an RSA signature with PSS padding and SHA-256 as the
     * digest.
     */
    public static final String ENCRYPTION_ALGO = "SHA256withRSA/PSS";
    /**
     * This is PERFIOS_HOST_HEADER, PERFIOS_CONTENT_SHA256_CONSTANT_L and PERFIOS_DATE_CONSTANT_L,
     * sorted and joined with ';' and no spaces. Keep it in step with those constants.
     */
    public static final String SIGNED_HEADER_CONSTANT = "host;x-perfios-content-sha256;x-perfios-date";
    public static final String PERFIOS_GST_HOST = "perfios.gst.host";
    /**
     * Same prefix the config initializer passes to findByNameStartsWith, so every key below that
     * begins with it ends up in the map.
     */
    public static final String PERFIOS_GST_CONFIG_BASE_NAME = "perfios.gst";
    /**
     * These are mixed-case header names. HTTP treats header names case-insensitively, and the
     * lowercase copies further down are the forms listed in SIGNED_HEADER_CONSTANT.
     */
    public static final String PERFIOS_ALGORITHM_CONSTANT = "X-Perfios-Algorithm";
    public static final String PERFIOS_ALGORITHM = "PERFIOS-RSA-SHA256";
    public static final String PERFIOS_CONTENT_SHA256_CONSTANT = "X-Perfios-Content-Sha256";
    public static final String PERFIOS_DATE_CONSTANT = "X-Perfios-Date";
    public static final String PERFIOS_SIGNATURE_CONSTANT = "X-Perfios-Signature";
    public static final String PERFIOS_SIGNED_HEADER_CONSTANT = "X-Perfios-Signed-Headers";
    /**
     * These are bare .pem file names, not configuration keys, unlike
     * PERFIOS_GST_PRIVATE_KEY_SIGN_NAME and PERFIOS_GST_PRIVATE_PII_KEY_NAME.
     */
    public static final String PERFIOS_PRIVATE_KEY_SIGN_NAME = "privateKey_sign_sampleLenderMSME.pem";
    public static final String PERFIOS_PRIVATE_KEY_PII_NAME = "privateKey_v1_sampleLenderMSME.pem";
    public static final String PERFIOS_GST_BASE_URL = "perfios.gst.base_url";
    public static final String PERFIOS_GST_UPLOAD_BASE_URL = "perfios.gst.upload.base.url";
    public static final String PERFIOS_GST_UPLOAD_START_TXN_URL = "perfios.gst.upload.starttxn.url";
    public static final String PERFIOS_GST_UPLOAD_TXN_STATUS_URL = "perfios.gst.upload.txnstatus.url";

    public static final String PERFIOS_GST_UPLOAD_FILE_URL = "perfios.gst.upload.file.url";
    /**
     * Operation names like this one are not configuration keys; the matching URL key and mock_flag
     * key share a stem, for example upload.file.url and upload.file.mock_flag.
     */
    public static final String PERFIOS_GST_UPLOAD_FILE = "GSTUploadFile";
    public static final String PERFIOS_GST_UPLOAD_FILE_MOCK_FLAG = "perfios.gst.upload.file.mock_flag";

    public static final String PERFIOS_GST_UPLOAD_TXN_STATUS = "GSTUploadTxnStatus";
    public static final String PERFIOS_GST_LOGIN_TXN_STATUS="GSTLoginTxnStatus";

    public static final String PERFIOS_GST_UPLOAD_TXN_STATUS_MOCK_FLAG="perfios.gst.upload.txnstatus.mock_flag";
    public static final String PERFIOS_GST_LOGIN_TXN_STATUS_MOCK_FLAG="perfios.gst.login.txnstatus.mock_flag";

    public static final String PERFIOS_GST_UPLOAD_START_TXN = "GstUploadTxn";
    /**
     * The init and process URL keys sit directly under perfios.gst, not under perfios.gst.upload,
     * even though the process operation is named GstUploadProcessTxn.
     */
    public static final String GST_INIT_TXN_URL = "perfios.gst.inittxn.url";
    public static final String GST_PROCESS_TXN_URL = "perfios.gst.processtxn.url";
    public static final String GST_UPLOAD_RETERIEVE_REPORT_TXN_URL = "perfios.gst.upload.reterievereport.url";
    /**
     * Its stem "login.tranx" differs from the "login.txnstatus" stem of its mock flag, so look
     * these up by constant and not by pattern.
     */
    public static final String PERFIOS_GST_LOGIN_TXN_STATUS_URL="perfios.gst.login.tranx.url";
    public static final String GST_UPLOAD_RETERIEVE_REPORT = "GSTUploadReterieveReport";

    public static final String GST_RETERIEVE_REPORT_MOCK_FLAG = "perfios.gst.reterievereport.mock_flag";
    public static final String GST_UPLOAD_CALLBACK_MOCK_FLAG = "perfios.gst.uploadcallback.mock_flag";
    public static final String GST_INIT_TXN = "GstInitTxn";
    public static final String GST_INIT_TXN_MOCK_FLAG = "perfios.gst.inittxn.mock_flag";
    public static final String GST_UPLOAD_PROCESS_TXN_MOCK_FLAG = "perfios.gst.processtxn.mock_flag";
    public static final String GST_UPLOAD_PROCESS_TXN = "GstUploadProcessTxn";
    public static final String GST_UPLOAD_START_TXN_MOCK_FLAG = "perfios.gst.upload.starttxn.mock_flag";
    /**
     * Standard Java Cipher transformation: RSA in ECB mode with PKCS#1 v1.5 padding, which is a
     * different scheme from the PSS signature in ENCRYPTION_ALGO.
     */
    public static final String PII_ENCRYPTION_ALGO = "RSA/ECB/PKCS1Padding";

    public static final String PERFIOS_GST_ONLINE_RETRIEVE_REPORT = "GSTOnlineRetrieveReport";

    public static final String PERFIOS_GST_RETRIEVE_REPORTS_URL = "perfios.gst.retrieveReports.url";
    public static final String PERFIOS_GST_RETRIEVE_REPORTS_MOCK_FLAG = "perfios.gst.retrieveReports.mock_flag";
    public static final String PERFIOS_GST_PRIVATE_KEY_SIGN_NAME = "perfios.gst.pvtkeysign";
    /**
     * "organisation_key", spelled with an s, is a different key from "perfios.gst.organization" in
     * PERFIOS_GST_ORGANIZATION.
     */
    public static final String PERFIOS_GST_ORGANISATION_KEY = "perfios.gst.organisation_key";
    public static final String PERFIOS_GST_BODY_KEY_SIGN_NAME = "perfios.gst.pvtbodykeysign";
    public static final String PERFIOS_GST_PRIVATE_PII_KEY_NAME = "perfios.gst.pvtpiiname";
    /**
     * An HMAC-SHA256 name, different from the RSA-based PERFIOS_ALGORITHM.
     */
    public static final String PERFIOS_GST_ENCRYPTION_ALGO = "PERFIOS-HMACSHA256";
    public static final String ACCEPT_HEADER = "Accept";
    public static final String ACCEPT_HEADER_JSON = "application/json";
    public static final String REQUEST_HEADER_PROCESSING_TYPE = "processingType";
    public static final String PERFIOS_HOST_HEADER = "host";
    /**
     * Lowercase forms of PERFIOS_CONTENT_SHA256_CONSTANT and PERFIOS_DATE_CONSTANT, as listed in
     * SIGNED_HEADER_CONSTANT.
     */
    public static final String PERFIOS_CONTENT_SHA256_CONSTANT_L = "x-perfios-content-sha256";
    public static final String PERFIOS_DATE_CONSTANT_L = "x-perfios-date";
    /**
     * Comma-separated with no spaces, so splitting on "," gives exactly two entries, "xlsx" and
     * "json".
     */
    public static final String PERFIOS_REPORT_TYPES = "xlsx,json";
    public static final String PERFIOS_GST_CALLBACK = "PerfiosGSTCallback";
    public static final String PERFIOS_GST_FILE_EMBEDDED_FLAG = "perfios.gst.fileembedded.flag";
    public static final String PERFIOS_GST_UPLOAD_CALLBACK = "PerfiosGSTUploadCallback";
    /**
     * Stored under perfios.gst like the other keys, so the initializer loads it into the same map.
     */
    public static final String PERFIOS_CALLBACK_URL="perfios.gst.los.url";
}
