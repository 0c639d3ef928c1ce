/*
 * Immutable description of one model call: the required user query plus an optional system prompt,
 * prior conversation, model and temperature overrides, and a streaming flag. Both the Builder and
 * the short constructor funnel into the full constructor, so a bad query or temperature fails when
 * the request is built rather than when it is sent. A null model or temperature falls back to the
 * service's configured value.
 */
package org.welnolor.ai.core;

import javax.annotation.Nullable;

public class AIRequest {
    private final String query;
    @Nullable
    private final String prompt;
    @Nullable
    private final AIHistory history;
    @Nullable
    private final String model;
    @Nullable
    private final Double temperature;
    private final boolean stream;

    public AIRequest(String query) {
        // Sends only the query, with no overrides and streaming off.
        this(query, null, null, null, null, false);
    }

    public AIRequest(String query, @Nullable String prompt, @Nullable AIHistory history, @Nullable String model, @Nullable Double temperature, boolean stream) {
        // Blank covers whitespace-only text, so a query of "  " is rejected just like null or
        // empty.
        if (query == null || query.isBlank()) {
            throw new IllegalArgumentException("query cannot be null or blank");
        }
        // Bounds are inclusive: 0.0 and 2.0 pass, 2.1 throws, and a null temperature skips the
        // check.
        if (temperature != null && (temperature < 0.0 || temperature > 2.0)) {
            throw new IllegalArgumentException("temperature must be between 0 and 2, got " + temperature);
        }
        this.query = query;
        this.prompt = prompt;
        this.history = history;
        this.model = model;
        this.temperature = temperature;
        this.stream = stream;
    }

    public String getQuery() {
        return query;
    }

    @Nullable
    public String getPrompt() {
        return prompt;
    }

    @Nullable
    public AIHistory getHistory() {
        return history;
    }

    @Nullable
    public String getModel() {
        return model;
    }

    @Nullable
    public Double getTemperature() {
        return temperature;
    }

    public boolean isStream() {
        return stream;
    }

    /**
     * Fields start null or false, so calling build() without query() throws
     * IllegalArgumentException from the constructor.
     */
    public static class Builder {
        private String query;
        private String prompt;
        private AIHistory history;
        private String model;
        private Double temperature;
        private boolean stream;

        public Builder query(String query) {
            this.query = query;
            return this;
        }

        public Builder prompt(String prompt) {
            this.prompt = prompt;
            return this;
        }

        public Builder history(AIHistory history) {
            this.history = history;
            return this;
        }

        public Builder model(String model) {
            this.model = model;
            return this;
        }

        /**
         * Takes a primitive, so once set the temperature cannot be cleared back to null through
         * the builder.
         */
        public Builder temperature(double temperature) {
            this.temperature = temperature;
            return this;
        }

        public Builder stream(boolean stream) {
            this.stream = stream;
            return this;
        }

        public AIRequest build() {
            return new AIRequest(query, prompt, history, model, temperature, stream);
        }
    }
}
