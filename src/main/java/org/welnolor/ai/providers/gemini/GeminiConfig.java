/*
 * Holds the settings for one provider connection. The base class keeps the key, model,
 * temperature, host, port, TLS flag, proxy, timeouts and extra headers, and this class adds only
 * an endpoint path template. The constructors chain from fewest to most arguments, so every
 * instance is finally built by the eleven-argument form. The with methods assign no fields: each
 * reads the current values through the getters and builds a new instance with one value, or two
 * for timeouts, swapped in, so callers must keep the returned object.
 */
package org.welnolor.ai.providers.gemini;

import java.time.Duration;
import java.util.Collections;
import java.util.Map;

import javax.annotation.Nullable;

import org.welnolor.ai.core.NetworkingProxy;
import org.welnolor.ai.providers.AbstractAIConfig;

public class GeminiConfig extends AbstractAIConfig {
    /**
     * Path template that GeminiService fills in: every "{model}" is replaced by the model, and for
     * streaming ":generateContent" becomes ":streamGenerateContent", so a custom template lacking
     * either marker is sent as written.
     */
    private final String endpoint;

    public GeminiConfig(String apiKey) {
        // Defaults are TLS on port 443, no proxy, a ten-second connect timeout, a sixty-second
        // request timeout and temperature 0.7; the next constructor adds an empty header map.
        this(apiKey,
             "generativelanguage.googleapis.com",
             443,
             true,
             "/v1beta/models/{model}:generateContent",
             "gemini-2.0-flash",
             0.7,
             null,
             Duration.ofSeconds(10),
             Duration.ofSeconds(60));
    }

    public GeminiConfig(String apiKey,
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

    public GeminiConfig(String apiKey,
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

    public GeminiConfig withModel(String model) {
        return new GeminiConfig(getApiKey(), getHost(), getPort(), isTls(), endpoint, model,
            getTemperature(), getProxy(), getConnectTimeout(), getRequestTimeout(), getHeaders());
    }

    public GeminiConfig withHost(String host) {
        return new GeminiConfig(getApiKey(), host, getPort(), isTls(), endpoint, getModel(),
            getTemperature(), getProxy(), getConnectTimeout(), getRequestTimeout(), getHeaders());
    }

    public GeminiConfig withPort(int port) {
        return new GeminiConfig(getApiKey(), getHost(), port, isTls(), endpoint, getModel(),
            getTemperature(), getProxy(), getConnectTimeout(), getRequestTimeout(), getHeaders());
    }

    public GeminiConfig withTls(boolean tls) {
        return new GeminiConfig(getApiKey(), getHost(), getPort(), tls, endpoint, getModel(),
            getTemperature(), getProxy(), getConnectTimeout(), getRequestTimeout(), getHeaders());
    }

    public GeminiConfig withEndpoint(String endpoint) {
        return new GeminiConfig(getApiKey(), getHost(), getPort(), isTls(), endpoint, getModel(),
            getTemperature(), getProxy(), getConnectTimeout(), getRequestTimeout(), getHeaders());
    }

    public GeminiConfig withTemperature(double temperature) {
        return new GeminiConfig(getApiKey(), getHost(), getPort(), isTls(), endpoint, getModel(),
            temperature, getProxy(), getConnectTimeout(), getRequestTimeout(), getHeaders());
    }

    public GeminiConfig withProxy(NetworkingProxy proxy) {
        return new GeminiConfig(getApiKey(), getHost(), getPort(), isTls(), endpoint, getModel(),
            getTemperature(), proxy, getConnectTimeout(), getRequestTimeout(), getHeaders());
    }

    /**
     * Both timeouts are replaced together; to change only one, pass the current getter value for
     * the other.
     */
    public GeminiConfig withTimeouts(Duration connectTimeout, Duration requestTimeout) {
        return new GeminiConfig(getApiKey(), getHost(), getPort(), isTls(), endpoint, getModel(),
            getTemperature(), getProxy(), connectTimeout, requestTimeout, getHeaders());
    }

    /**
     * The given map replaces the current headers; nothing from the old map is carried over.
     */
    public GeminiConfig withHeaders(Map<String, String> headers) {
        return new GeminiConfig(getApiKey(), getHost(), getPort(), isTls(), endpoint, getModel(),
            getTemperature(), getProxy(), getConnectTimeout(), getRequestTimeout(), headers);
    }
}
