package com.ng.integrations.commons.utilities;

import java.util.Map;

import org.springframework.http.HttpHeaders;
import org.springframework.util.LinkedCaseInsensitiveMap;

public class HeaderTransformer {

    /**
     * One value a header name, the first one given. Lookups ignore case, as header names do.
     */
    public static Map<String, String> transform(HttpHeaders httpHeaders) {
        Map<String, String> headerMap = new LinkedCaseInsensitiveMap<>();
        httpHeaders.forEach((name, values) -> headerMap.put(name, values.isEmpty() ? null : values.get(0)));
        return headerMap;
    }
}
