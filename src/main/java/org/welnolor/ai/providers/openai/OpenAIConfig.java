/*
 * Holds the connection settings for a chat-completions style service. The base class keeps the
 * key, model, temperature, host, port, proxy, TLS flag, timeouts and extra headers, and this class
 * adds the endpoint path. The constructors chain from the one-argument form through the
 * ten-argument form, which supplies an empty header map, to the eleven-argument form that calls
 * the base constructor. Each with method builds a new instance from the current getter values with
 * the given value swapped in, so callers must keep the returned object.
 */
package org.welnolor.ai.providers.openai;

import java.time.Duration;
import java.util.Collections;
import java.util.Map;

import javax.annotation.Nullable;

import org.welnolor.ai.core.NetworkingProxy;
import org.welnolor.ai.providers.AbstractAIConfig;

public class OpenAIConfig extends AbstractAIConfig {
    /**
     * Stored as given; unlike the Gemini template, the default path has no placeholder, so the
     * model does not appear in it.
     */
    private final String endpoint;

    public OpenAIConfig(String apiKey) {
        // Defaults are TLS on port 443, no proxy, a ten-second connect timeout, a sixty-second
        // request timeout, temperature 0.7 and the model gpt-4o-mini.
        this(apiKey,
             "api.openai.com",
             443,
             true,
             "/v1/chat/completions",
             "gpt-4o-mini",
             0.7,
             null,
             Duration.ofSeconds(10),
             Duration.ofSeconds(60));
    }

    public OpenAIConfig(String apiKey,
                        String host,
                        int port,
                        boolean tls,
                        String endpoint,
                        String model,
                        double temperature,
                        @Nullable NetworkingProxy proxy,
                        Duration connectTimeout,
                        Duration requestTimeout) {
        this(apiKey, host, port, tls, endpoint, model, temperature, proxy, connectTimeout, requestTimeout, Collections.emptyMap());
    }

    public OpenAIConfig(String apiKey,
                        String host,
                        int port,
                        boolean tls,
                        String endpoint,
                        String model,
                        double temperature,
                        @Nullable NetworkingProxy proxy,
                        Duration connectTimeout,
                        Duration requestTimeout,
                        Map<String, String> headers) {
        // The base constructor takes its arguments in another order: model and temperature come
        // before host, and proxy comes before tls. Keep that order when editing this call.
        super(apiKey, model, temperature, host, port, proxy, tls, connectTimeout, requestTimeout, headers);
        this.endpoint = endpoint;
    }

    public String getEndpoint() {
        return endpoint;
    }

    public OpenAIConfig withModel(String model) {
        return new OpenAIConfig(getApiKey(), getHost(), getPort(), isTls(), endpoint, model,
            getTemperature(), getProxy(), getConnectTimeout(), getRequestTimeout(), getHeaders());
    }

    public OpenAIConfig withHost(String host) {
        return new OpenAIConfig(getApiKey(), host, getPort(), isTls(), endpoint, getModel(),
            getTemperature(), getProxy(), getConnectTimeout(), getRequestTimeout(), getHeaders());
    }

    public OpenAIConfig withPort(int port) {
        return new OpenAIConfig(getApiKey(), getHost(), port, isTls(), endpoint, getModel(),
            getTemperature(), getProxy(), getConnectTimeout(), getRequestTimeout(), getHeaders());
    }

    public OpenAIConfig withTls(boolean tls) {
        return new OpenAIConfig(getApiKey(), getHost(), getPort(), tls, endpoint, getModel(),
            getTemperature(), getProxy(), getConnectTimeout(), getRequestTimeout(), getHeaders());
    }

    public OpenAIConfig withEndpoint(String endpoint) {
        return new OpenAIConfig(getApiKey(), getHost(), getPort(), isTls(), endpoint, getModel(),
            getTemperature(), getProxy(), getConnectTimeout(), getRequestTimeout(), getHeaders());
    }

    public OpenAIConfig withTemperature(double temperature) {
        return new OpenAIConfig(getApiKey(), getHost(), getPort(), isTls(), endpoint, getModel(),
            temperature, getProxy(), getConnectTimeout(), getRequestTimeout(), getHeaders());
    }

    public OpenAIConfig withProxy(NetworkingProxy proxy) {
        return new OpenAIConfig(getApiKey(), getHost(), getPort(), isTls(), endpoint, getModel(),
            getTemperature(), proxy, getConnectTimeout(), getRequestTimeout(), getHeaders());
    }

    /**
     * Replaces both timeouts; pass the current getter value to keep one of them unchanged.
     */
    public OpenAIConfig withTimeouts(Duration connectTimeout, Duration requestTimeout) {
        return new OpenAIConfig(getApiKey(), getHost(), getPort(), isTls(), endpoint, getModel(),
            getTemperature(), getProxy(), connectTimeout, requestTimeout, getHeaders());
    }

    /**
     * The given map replaces the current headers; nothing from the old map is carried over.
     */
    public OpenAIConfig withHeaders(Map<String, String> headers) {
        return new OpenAIConfig(getApiKey(), getHost(), getPort(), isTls(), endpoint, getModel(),
            getTemperature(), getProxy(), getConnectTimeout(), getRequestTimeout(), headers);
    }
}
