package com.ng.integrations.commons.utilities;

import java.util.Map;

import lombok.Data;

/**
 * The settings of one provider, by row name of fintech_config.
 */
@Data
public class FintechConfigurationProperties {
    private Map<String, String> map;
}
