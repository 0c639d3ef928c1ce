/*
 * Checks rules that hold without any provider: how an HTTP status becomes an error type and
 * message, the refusal of blank queries and out-of-range temperatures, and how Sse.events cuts
 * lines into events.
 */
package org.welnolor.ai.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.welnolor.ai.providers.gemini.GeminiConfig;
import org.welnolor.ai.providers.openai.OpenAIConfig;

class CoreRulesTest {
    @Test
    void httpStatusMapsToTypeAndBodyIsCut() {
        // Statuses and types pair by index; the status code stays on the exception whatever type
        // it maps to.
        int[] statuses = {401, 403, 408, 429, 404, 503, 302};
        AIException.ErrorType[] types = {AIException.ErrorType.AUTH, AIException.ErrorType.AUTH,
                AIException.ErrorType.TIMEOUT, AIException.ErrorType.RATE_LIMIT,
                AIException.ErrorType.INVALID_REQUEST, AIException.ErrorType.API, AIException.ErrorType.UNKNOWN};
        for (int i = 0; i < statuses.length; i++) {
            AIException e = AIException.fromHttpStatus(statuses[i], "body");
            assertEquals(types[i], e.getType(), "status " + statuses[i]);
            assertEquals(statuses[i], e.getStatusCode());
        }
        // A 600-character body is cut to its first 500 characters plus "...", and a null body
        // leaves nothing after "HTTP 503: ".
        String longBody = "x".repeat(600);
        assertEquals("HTTP 500: " + "x".repeat(500) + "...", AIException.fromHttpStatus(500, longBody).getMessage());
        assertEquals("HTTP 503: ", AIException.fromHttpStatus(503, null).getMessage());
    }

    @Test
    void blankQueryAndOutOfRangeTemperatureAreRefused() {
        assertThrows(IllegalArgumentException.class, () -> new AIRequest(" "));
        assertThrows(IllegalArgumentException.class, () -> new AIRequest.Builder().build());
        assertThrows(IllegalArgumentException.class,
                () -> new AIRequest.Builder().query("Hello").temperature(2.5).build());
        assertThrows(IllegalArgumentException.class, () -> new OpenAIConfig("key").withTemperature(-0.1));
        assertThrows(IllegalArgumentException.class, () -> new GeminiConfig("key").withTemperature(2.1));
    }

    private static List<String> events(String... lines) {
        return Sse.events(Stream.of(lines)).collect(Collectors.toList());
    }

    @Test
    void sseJoinsDataLinesSkipsOtherLinesAndStopsAtDone() {
        // Traced: the comment, event and id lines are dropped; "data: a" and "data:b" join with a
        // newline, so the space after the colon is optional; the second blank line yields no empty
        // event; [DONE] ends the stream, so "never" is not returned.
        assertEquals(List.of("a\nb", "c"),
                events(": comment", "event: message", "data: a", "data:b", "", "", "id: 7", "data: c", "",
                        "data: [DONE]", "", "data: never", ""));
        // Input that ends without a blank line still yields its last event.
        assertEquals(List.of("first", "last"), events("data: first", "", "data: last"));
    }
}
