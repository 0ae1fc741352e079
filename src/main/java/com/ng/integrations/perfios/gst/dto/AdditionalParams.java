/*
 * Holds a branch code and reference id, with Lombok-generated accessors.
 */
package com.ng.integrations.perfios.gst.dto;

import lombok.Data;

@Data
public class AdditionalParams {
    public String branchCode;
    public String referenceId;
}
