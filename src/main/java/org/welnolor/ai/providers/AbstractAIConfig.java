/*
 * Immutable connection and model settings shared by provider configs: credentials, default model
 * and temperature, endpoint host, port and TLS flag, optional proxy, timeouts and extra headers.
 * The shorter constructors chain into the full one, so the temperature check and header copying
 * apply however the config is built. The service reads these values once when it builds its HTTP
 * client and again per request for the URI, model, temperature and timeout.
 */
package org.welnolor.ai.providers;

import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import org.welnolor.ai.core.NetworkingProxy;

public abstract class AbstractAIConfig {
    private final String apiKey;
    private final String model;
    private final double temperature;
    private final String host;
    private final int port;
    /**
     * Null means connect directly; the service installs a proxy selector only when this is
     * non-null.
     */
    private final NetworkingProxy proxy;
    private final boolean tls;
    private final Duration connectTimeout;
    private final Duration requestTimeout;
    private final Map<String, String> headers;

    public AbstractAIConfig(String apiKey, String model, double temperature,
                             String host, int port, @Nullable NetworkingProxy proxy, boolean tls,
                             Duration connectTimeout, Duration requestTimeout) {
        // The no-headers form passes an empty map, which the full constructor turns into an empty
        // unmodifiable map.
        this(apiKey, model, temperature, host, port, proxy, tls,
                connectTimeout, requestTimeout, Collections.emptyMap());
    }

    /**
     * @param headers extra HTTP headers, or {@code null} for no extra headers
     */
    public AbstractAIConfig(String apiKey, String model, double temperature,
                             String host, int port, @Nullable NetworkingProxy proxy, boolean tls,
                             Duration connectTimeout, Duration requestTimeout,
                             Map<String, String> headers) {
        // Same inclusive 0 to 2 range as AIRequest, so the configured default and a per-request
        // override obey one rule; a value of 2.5 throws here at construction.
        if (temperature < 0 || temperature > 2) {
            throw new IllegalArgumentException(
                    "temperature must be between 0 and 2, got " + temperature);
        }
        this.apiKey = apiKey;
        this.model = model;
        this.temperature = temperature;
        this.host = host;
        this.port = port;
        this.proxy = proxy;
        this.tls = tls;
        this.connectTimeout = connectTimeout;
        this.requestTimeout = requestTimeout;
        // Copying before wrapping keeps later changes to the caller's map out of this config, and
        // a null argument becomes an empty map rather than null.
        this.headers = headers == null
                ? Collections.emptyMap()
                : Collections.unmodifiableMap(new HashMap<>(headers));
    }

    /** Applies default timeouts (10s connect, 60s request) and no proxy. */
    public AbstractAIConfig(String apiKey, String model, double temperature,
                             String host, int port, boolean tls) {
        this(apiKey, model, temperature, host, port, null, tls,
                Duration.ofSeconds(10), Duration.ofSeconds(60));
    }

    public String getApiKey() { return apiKey; }
    public String getModel() { return model; }
    public double getTemperature() { return temperature; }
    public String getHost() { return host; }
    public int getPort() { return port; }
    @Nullable
    public NetworkingProxy getProxy() { return proxy; }
    public boolean isTls() { return tls; }
    public Duration getConnectTimeout() { return connectTimeout; }
    public Duration getRequestTimeout() { return requestTimeout; }
    /** @return immutable map of extra headers, never null (empty when none) */
    public Map<String, String> getHeaders() { return headers; }
}
