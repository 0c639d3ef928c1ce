/*
 * Checks OpenAIService against a ProviderStandIn: config defaults in blocking and streamed
 * answers, how history, prompt and overrides become the messages list, that a wrong key gives AUTH
 * on both paths, and that extra headers sit beside the Bearer key.
 */
package org.welnolor.ai.providers.openai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.http.HttpRequest;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.welnolor.ai.AI;
import org.welnolor.ai.core.AIException;
import org.welnolor.ai.core.AIHistory;
import org.welnolor.ai.core.AIRequest;
import org.welnolor.ai.core.AIResponse;
import org.welnolor.ai.core.AIService;
import org.welnolor.ai.stubs.ProviderStandIn;

class OpenAIServiceTest {
    private static ProviderStandIn standIn;
    private static OpenAIConfig config;

    @BeforeAll
    static void start() throws IOException {
        standIn = ProviderStandIn.start(0, "test-key");
        config = new OpenAIConfig("test-key").withHost("localhost").withPort(standIn.getPort()).withTls(false);
    }

    @AfterAll
    static void stop() {
        standIn.stop();
    }

    @Test
    void blockingAndStreamedAnswersAgreeAndUseConfigDefaults() throws Exception {
        AIService service = AI.openai(config);
        // The request names no model or temperature, so the answer shows the config's gpt-4o-mini
        // and 0.7.
        AIResponse response = service.processRequest(new AIRequest("Hello"));
        assertEquals("gpt-4o-mini at 0.7 heard 1 turns (user): Hello", response.getResponse());
        assertEquals(200, response.getCode());
        // getSourceResponse keeps the raw JSON, including fields such as object that
        // OpenAIResponse does not map.
        assertTrue(response.getSourceResponse().contains("\"object\":\"chat.completion\""));

        List<String> chunks;
        try (Stream<AIResponse> stream = service.processStream(new AIRequest.Builder().query("Hello").stream(true).build())) {
            chunks = stream.map(AIResponse::getResponse).collect(Collectors.toList());
        }
        // The role-only opening delta and the finishing delta yield no chunks, so the first chunk
        // is the first word, and the words rejoin without separators into the blocking answer.
        assertEquals("gpt-4o-mini", chunks.get(0));
        assertEquals(response.getResponse(), String.join("", chunks));
    }

    @Test
    void promptHistoryAndOverridesTravelInOrder() throws Exception {
        AIHistory history = new AIHistory();
        history.getContents().add(AIHistory.Content.create(AIHistory.Content.Role.USER, "Hi"));
        history.getContents().add(AIHistory.Content.create(AIHistory.Content.Role.MODEL, "Hey"));
        AIRequest request = new AIRequest.Builder().query("Hello").prompt("Be brief").history(history)
                .model("gpt-x").temperature(0.2).build();

        // MODEL goes out as assistant, the prompt as a system message shown as under "Be brief",
        // and the request's gpt-x and 0.2 replace the config defaults.
        assertEquals("gpt-x at 0.2 heard 3 turns (user, assistant, user) under \"Be brief\": Hello",
                AI.openai(config).processRequest(request).getResponse());
        // The caller's history still has its two turns after the call.
        assertEquals(2, history.getContents().size());
    }

    @Test
    void wrongKeyIsAuthForBlockingAndStreaming() {
        // The path given is /v1/chat/completions, the one ProviderStandIn accepts; any other path
        // would get 404 before the key is checked.
        AIService service = AI.openai(new OpenAIConfig("wrong-key", "localhost", standIn.getPort(), false,
                "/v1/chat/completions", "gpt-4o-mini", 0.7, null, Duration.ofSeconds(5), Duration.ofSeconds(5)));
        AIException blocking = assertThrows(AIException.class, () -> service.processRequest(new AIRequest("Hello")));
        AIException streaming = assertThrows(AIException.class,
                () -> service.processStream(new AIRequest.Builder().query("Hello").stream(true).build()));
        for (AIException e : List.of(blocking, streaming)) {
            assertEquals(AIException.ErrorType.AUTH, e.getType());
            // The HTTP status 401 stays on both exceptions.
            assertEquals(401, e.getStatusCode());
        }
    }

    @Test
    void extraHeadersGoOutBesideTheKey() {
        HttpRequest request = new OpenAIService(config.withHeaders(Map.of("X-Trace", "t1")))
                .buildRequest(new AIRequest("Hello"));
        assertEquals(List.of("t1"), request.headers().allValues("X-Trace"));
        // The custom header does not displace the Authorization header built from the key.
        assertEquals("Bearer test-key", request.headers().firstValue("Authorization").orElseThrow());
    }
}
