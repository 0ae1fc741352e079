package com.ng.integrations.commons.rest;

import com.ng.integrations.commons.exception.RestTemplateRemoteException;
import com.ng.integrations.commons.utilities.FintechConfigurationProperties;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.nio.charset.StandardCharsets;

import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.http.HttpStatus;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.util.StreamUtils;
import org.springframework.web.client.DefaultResponseErrorHandler;
import org.springframework.web.client.RestTemplate;

/**
 * Makes the RestTemplates of one provider. The settings under the prefix say whether it goes
 * through a proxy; a 4xx or 5xx answer becomes a RestTemplateRemoteException with the remote status
 * and body.
 */
public class RestTemplateFactory {

    private final RestTemplateBuilder builder;
    private final FintechConfigurationProperties properties;

    public RestTemplateFactory(RestTemplateBuilder builder, FintechConfigurationProperties properties) {
        this.builder = builder;
        this.properties = properties;
    }

    public RestTemplate createRestTemplate(String prefix) {
        SimpleClientHttpRequestFactory requestFactory = new SimpleClientHttpRequestFactory();
        // A streamed body can't be sent again, so the JDK connection fails on a 401 answer instead
        // of handing it to the error handler.
        requestFactory.setOutputStreaming(false);
        if ("true".equals(properties.getMap().get(prefix + ".proxy.enabled"))) {
            String host = properties.getMap().get(prefix + ".proxy.host");
            int port = Integer.parseInt(properties.getMap().get(prefix + ".proxy.port"));
            requestFactory.setProxy(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(host, port)));
        }
        return builder.requestFactory(() -> requestFactory).errorHandler(new RemoteErrorHandler()).build();
    }

    private static class RemoteErrorHandler extends DefaultResponseErrorHandler {

        @Override
        public void handleError(ClientHttpResponse response) throws IOException {
            String body = StreamUtils.copyToString(response.getBody(), StandardCharsets.UTF_8);
            throw new RestTemplateRemoteException(HttpStatus.valueOf(response.getRawStatusCode()), body);
        }
    }
}
