/*
 * Builds the GST integration's configuration beans from database rows. It loads every
 * configuration row whose name starts with "perfios.gst" into a name-to-value map, wrapped in
 * FintechConfigurationProperties. It then passes that properties bean and the injected
 * RestTemplateBuilder to a RestTemplateFactory bean.
 */
package com.ng.integrations.perfios.gst.config;

import com.ng.integrations.commons.rest.RestTemplateFactory;
import com.ng.integrations.commons.utilities.FintechConfigurationProperties;
import com.ng.integrations.event.model.FintechConfig;
import com.ng.integrations.event.repo.FintechConfigurationRepository;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class FintechPerfiosGSTConfigInitializerImpl {
    private static final Logger log = LoggerFactory.getLogger(FintechPerfiosGSTConfigInitializerImpl.class);

    @Autowired
    private FintechConfigurationRepository repository;

    @Autowired
    private RestTemplateBuilder builder;

    @Bean(name = "FintechPerfiosGSTConfigurationProperties")
    public FintechConfigurationProperties setFintechPerfiosGSTConfigurationProperties() {
        FintechConfigurationProperties configProperties = new FintechConfigurationProperties();
        // Spring Data derives a prefix match from the method name, so a name such as
        // "perfios.gstx" would be loaded as well.
        List<FintechConfig> list = repository.findByNameStartsWith("perfios.gst");
        log.debug("data returned from the select query for perfios.gst is " + list.size());

        Map<String, String> map = new HashMap<>();
        // If two rows share a name, the later row's value replaces the earlier one in the HashMap.
        for (FintechConfig item : list) {
            map.put(item.getName(), item.getValue());
        }
        configProperties.setMap(map);

        return configProperties;
    }

    @Bean(name = "RestTemplateFactoryPerfiosGST")
    public RestTemplateFactory getRestTemplateFactory() {
        // Inside a @Configuration class, Spring intercepts this call and returns the existing
        // properties bean, so the rows are not queried a second time.
        return new RestTemplateFactory(builder, setFintechPerfiosGSTConfigurationProperties());
    }

}
