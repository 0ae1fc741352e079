/*
 * Models a request body listing GST numbers, a data-fetch mode, completion and redirect URLs, a
 * product type and extra parameters. Jackson serializes it with keys in a fixed order, and Lombok
 * supplies the getters, equals, hashCode and toString.
 */
package com.ng.integrations.perfios.gst.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import lombok.Data;

import java.util.List;

/**
 * Fixes the order of all seven keys in the serialized JSON to this sequence. For example,
 * additionalParams is written last even if fields are reordered.
 */
@Data
@JsonPropertyOrder({
        "clientTransactionId",
        "gstNumberList",
        "dataFetchMode",
        "transactionCompleteUrl",
        "redirectUrl",
        "productType",
        "additionalParams"
})
public class PerfiosInitiateGSTRequestDTO {

    @JsonProperty("clientTransactionId")
    private String clientTransactionId;
    // Jackson writes the list as a JSON array in its iteration order. Under default settings, a
    // list that was never set is written as null.
    @JsonProperty("gstNumberList")
    private List<String> gstNumberList;
    @JsonProperty("dataFetchMode")
    private String dataFetchMode;
    @JsonProperty("transactionCompleteUrl")
    private String transactionCompleteUrl;
    @JsonProperty("redirectUrl")
    private String redirectUrl;
    @JsonProperty("productType")
    private String productType;
    // Unlike the AdditionalParams object used elsewhere, this is a plain String, so Jackson writes
    // whatever text is set as a quoted JSON value, not a nested object.
    @JsonProperty("additionalParams")
    private String additionalParams;

    @JsonProperty("clientTransactionId")
    public void setClientTransactionId(final String clientTransactionId) {
        this.clientTransactionId = clientTransactionId;
    }

    @JsonProperty("gstNumberList")
    public void setGstNumberList(final List<String> gstNumberList) {
        this.gstNumberList = gstNumberList;
    }

    @JsonProperty("dataFetchMode")
    public void setDataFetchMode(final String dataFetchMode) {
        this.dataFetchMode = dataFetchMode;
    }

    @JsonProperty("transactionCompleteUrl")
    public void setTransactionCompleteUrl(final String transactionCompleteUrl) {
        this.transactionCompleteUrl = transactionCompleteUrl;
    }

    @JsonProperty("redirectUrl")
    public void setRedirectUrl(final String redirectUrl) {
        this.redirectUrl = redirectUrl;
    }

    @JsonProperty("productType")
    public void setProductType(final String productType) {
        this.productType = productType;
    }

    @JsonProperty("additionalParams")
    public void setAdditionalParams(final String additionalParams) {
        this.additionalParams = additionalParams;
    }
}
