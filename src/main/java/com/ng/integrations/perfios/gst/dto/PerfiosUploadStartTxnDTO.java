package com.ng.integrations.perfios.gst.dto;

import lombok.Data;

/**
 *
 *
 * "clientTransactionId": "345",
 * "gstNumber": "",
 * "periodFrom": "2023-01",
 * "periodTo": "2023-06",
 * "redirectUrl": "",
 * "transactionCompleteUrl": "",
 * "dataFetchMode": "LIVE",
 * "scanned": "true",
 * "productType": "GST_BASIC",
 * "username": "",
 * "additionalParams":{
 *      "branchCode": "",
 *      "referenceId": ""
 * }
 *
 *
 */
@Data
public class PerfiosUploadStartTxnDTO {
    public String clientTransactionId;
    public String gstNumber;
    /**
     * The periods are plain text, and nothing here checks their format.
     */
    public String periodFrom;
    public String periodTo;
    public String redirectUrl;
    public String transactionCompleteUrl;
    public String dataFetchMode;
    /**
     * This is a primitive boolean, so it is written as an unquoted true or false, and it is false
     * when never set.
     */
    public boolean scanned;
    public String productType;
    public String username;
    public AdditionalParams additionalParams;

    }
