/*
 * Checks GeminiService against a ProviderStandIn: the blocking answer with its thought text, that
 * streamed chunks add up to the blocking answer, how prompt, history and a model override reach
 * the request, and that extra headers are sent.
 */
package org.welnolor.ai.providers.gemini;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.http.HttpRequest;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.welnolor.ai.AI;
import org.welnolor.ai.core.AIHistory;
import org.welnolor.ai.core.AIRequest;
import org.welnolor.ai.core.AIResponse;
import org.welnolor.ai.core.AIService;
import org.welnolor.ai.stubs.ProviderStandIn;

class GeminiServiceTest {
    private static ProviderStandIn standIn;
    private static GeminiConfig config;

    @BeforeAll
    static void start() throws IOException {
        standIn = ProviderStandIn.start(0, "test-key");
        config = new GeminiConfig("test-key").withHost("localhost").withPort(standIn.getPort()).withTls(false);
    }

    @AfterAll
    static void stop() {
        standIn.stop();
    }

    @Test
    void blockingAndStreamedAnswersAgreeWithModelFromTemplate() throws Exception {
        AIService service = AI.gemini(config);
        // The model override travels in the URL path, where ProviderStandIn reads it, and the
        // temperature stays at the config's 0.7.
        AIResponse response = service.processRequest(new AIRequest.Builder().query("Hello").model("gemini-x").build());
        assertEquals("gemini-x at 0.7 heard 1 turns (user): Hello", response.getResponse());
        // The thought part becomes getThink and the other part getResponse; with one turn the
        // thought is just "Hello".
        assertEquals("Hello", response.getThink());
        assertEquals(200, response.getCode());
        assertTrue(response.getSourceResponse().contains("\"thought\":true"));

        List<AIResponse> chunks;
        try (Stream<AIResponse> stream = service.processStream(
                new AIRequest.Builder().query("Hello").model("gemini-x").stream(true).build())) {
            chunks = stream.collect(Collectors.toList());
        }
        // The first event holds only the thought and the next the first word, so chunk 0's
        // getResponse must be an empty string for the join below to equal the blocking answer.
        assertEquals("Hello", chunks.get(0).getThink());
        assertEquals("gemini-x", chunks.get(1).getResponse());
        assertNull(chunks.get(1).getThink());
        assertEquals(response.getResponse(),
                chunks.stream().map(AIResponse::getResponse).collect(Collectors.joining()));
    }

    @Test
    void promptAndHistoryTravelInOrderWithoutSystemContents() throws Exception {
        AIHistory history = new AIHistory();
        // This SYSTEM content is not sent: the server hears three turns, not four, and "Old rule"
        // is missing from the thought text "Hi / Hey / Hello".
        history.getContents().add(AIHistory.Content.create(AIHistory.Content.Role.SYSTEM, "Old rule"));
        history.getContents().add(AIHistory.Content.create(AIHistory.Content.Role.USER, "Hi"));
        history.getContents().add(AIHistory.Content.create(AIHistory.Content.Role.MODEL, "Hey"));
        AIRequest request = new AIRequest.Builder().query("Hello").prompt("Be brief").history(history)
                .temperature(0.2).build();

        AIResponse response = AI.gemini(config).processRequest(request);
        // The prompt arrives as the system instruction, shown as under "Be brief", and the model
        // falls back to gemini-2.0-flash from the config.
        assertEquals("gemini-2.0-flash at 0.2 heard 3 turns (user, model, user) under \"Be brief\": Hello",
                response.getResponse());
        assertEquals("Hi / Hey / Hello", response.getThink());
        // The caller's history keeps its three contents and no system instruction, so the query
        // and prompt were added elsewhere.
        assertEquals(3, history.getContents().size());
        assertNull(history.getSystemInstruction());
    }

    @Test
    void extraHeadersGoOut() {
        // buildRequest is protected and reachable because the test shares GeminiService's package;
        // no server is contacted.
        HttpRequest request = new GeminiService(config.withHeaders(Map.of("X-Trace", "t1")))
                .buildRequest(new AIRequest("Hello"));
        assertEquals(List.of("t1"), request.headers().allValues("X-Trace"));
    }
}
