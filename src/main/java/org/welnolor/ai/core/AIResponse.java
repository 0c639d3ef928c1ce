/*
 * Result of one model call or one streamed chunk: the visible answer, optional reasoning text, the
 * raw provider payload and the HTTP status. The shorter constructors reuse the answer text as the
 * raw payload.
 */
package org.welnolor.ai.core;

import javax.annotation.Nullable;

public class AIResponse {
    private final String response;
    private final String think;
    private final String sourceResponse;
    private final int code;

    public AIResponse(String response, int code) {
        this(response, null, response, code);
    }

    public AIResponse(String response, @Nullable String think, int code) {
        this(response, think, response, code);
    }

    /**
     * @param response       extracted visible answer
     * @param think          extracted think/reasoning content ({@code null} when absent)
     * @param sourceResponse full original provider response string
     * @param code           HTTP status code
     */
    public AIResponse(String response, @Nullable String think, String sourceResponse, int code) {
        this.response = response;
        // Empty reasoning text is normalized to null, so getThink returns null and hasThink
        // returns false for both "" and null.
        this.think = (think == null || think.isEmpty()) ? null : think;
        this.sourceResponse = sourceResponse;
        this.code = code;
    }

    public boolean hasThink() {
        return think != null && !think.isEmpty();
    }

    @Nullable
    public String getThink() {
        return think;
    }

    public String getResponse() {
        return response;
    }

    public boolean isSuccess() {
        // Only exactly 200 counts as success; 201 or 204 report false.
        return code == 200;
    }

    public int getCode() {
        return code;
    }

    public String getSourceResponse() {
        return sourceResponse;
    }
}
