/*
 * Turns an AIRequest into one chat-completions POST and reads the answer back, either whole or as
 * server-sent events. buildRequest gets its JSON from buildOpenAIRequestBody, which takes the
 * turns from buildHistory and the model and temperature from resolveModel and resolveTemperature,
 * all inherited from AbstractAIService along with the config and gson fields. A blocking reply
 * goes through parseResponse, while processStream hands the same built request to openSseStream
 * with parseSseChunk as the parser for each event. Both parsers turn any runtime failure into a
 * PARSE AIException with status 200.
 */
package org.welnolor.ai.providers.openai;

import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;

import org.welnolor.ai.core.AIException;
import org.welnolor.ai.core.AIHistory;
import org.welnolor.ai.core.AIRequest;
import org.welnolor.ai.core.AIResponse;
import org.welnolor.ai.providers.AbstractAIService;

/**
 * OpenAI chat-completions client. The history becomes the messages list, and both full and
 * streamed replies are read into AIResponse.
 */
public class OpenAIService extends AbstractAIService<OpenAIConfig> {
    public OpenAIService(OpenAIConfig config) {
        super(config);
    }

    /**
     * Gson writes and reads fields by name, so role and content are the JSON keys of each message;
     * the same class is reused for the message and delta objects of replies, where either field
     * may be null.
     */
    protected static class Message {
        final String role;
        final String content;

        Message(String role, String content) {
            this.role = role;
            this.content = content;
        }
    }

    /**
     * Field names are the wire keys. The stream flag is copied from the request, so whether the
     * server answers whole or in events follows the request, not which process method is called.
     */
    protected static class OpenAIRequestBody {
        final String model;
        final List<Message> messages;
        final double temperature;
        final boolean stream;

        OpenAIRequestBody(String model, List<Message> messages, double temperature, boolean stream) {
            this.model = model;
            this.messages = messages;
            this.temperature = temperature;
            this.stream = stream;
        }
    }

    /**
     * The system instruction goes first as a "system" message, then every content in order.
     */
    protected OpenAIRequestBody buildOpenAIRequestBody(AIRequest request) {
        // With a two-turn history, a prompt and a query, OpenAIServiceTest sees three non-system
        // turns (user, assistant, user), so the query reaches the loop below as the last USER
        // content of the history returned here.
        AIHistory history = buildHistory(request);
        List<Message> messages = new ArrayList<>();
        if (history.getSystemInstruction() != null) {
            messages.add(new Message("system", history.getSystemInstruction().getText()));
        }
        for (AIHistory.Content content : history.getContents()) {
            messages.add(new Message(roleName(content.getRole()), content.getText()));
        }
        return new OpenAIRequestBody(resolveModel(request), messages, resolveTemperature(request), request.isStream());
    }

    /**
     * USER and any role not named here fall to "user". A SYSTEM content keeps its own place in the
     * message order instead of joining the instruction sent first.
     */
    private static String roleName(AIHistory.Content.Role role) {
        switch (role) {
            case MODEL:
                return "assistant";
            case SYSTEM:
                return "system";
            default:
                return "user";
        }
    }

    @Override
    protected HttpRequest buildRequest(AIRequest request) {
        OpenAIRequestBody body = buildOpenAIRequestBody(request);
        // The key is sent in the Authorization header, and the JSON body is encoded as UTF-8.
        HttpRequest.Builder builder = HttpRequest.newBuilder(buildUri(config.getEndpoint()))
            .header("Content-Type", "application/json")
            .header("Authorization", "Bearer " + config.getApiKey())
            .POST(HttpRequest.BodyPublishers.ofString(gson.toJson(body), StandardCharsets.UTF_8));
        // Custom headers are appended after the fixed ones, as in GeminiService.
        config.getHeaders().forEach(builder::header);
        return builder.build();
    }

    @Override
    protected AIResponse parseResponse(AIRequest request, HttpResponse<String> response) throws AIException {
        String body = response.body();
        try {
            // As in GeminiService, an empty body, a syntax error or a missing field all end as PARSE.
            OpenAIResponse responseObj = gson.fromJson(body, OpenAIResponse.class);
            // Only the first choice is read. An absent choices key gives an empty list through
            // getChoices, which ends here as PARSE with "No choices found" in the message.
            OpenAIResponse.Choice firstChoice = responseObj.getChoices().stream()
                .findFirst()
                .orElseThrow(() -> new RuntimeException("No choices found"));
            // getMessage gives an empty Message when the field is absent, so a body without
            // message, such as a streamed chunk, reaches the null check below as missing content
            // instead of a NullPointerException.
            String content = firstChoice.getMessage().content;
            if (content == null) {
                throw new RuntimeException("No message content found");
            }
            // The think value is null, unlike Gemini replies whose thought part fills it, and the
            // raw body is kept for getSourceResponse.
            return new AIResponse(content, null, body, 200);
        } catch (RuntimeException e) {
            throw new AIException(AIException.ErrorType.PARSE, "Response parsing error: " + e.getMessage(), 200, e);
        }
    }

    /**
     * Delta text from all choices, untrimmed. A chunk with no text (the opening role-only delta,
     * the closing finish chunk) returns null and is skipped.
     */
    protected AIResponse parseSseChunk(String event) throws AIException {
        try {
            // Gson gives null for an empty event, and the getChoices call below then throws
            // NullPointerException, which the catch also reports as PARSE.
            OpenAIResponse responseObj = gson.fromJson(event, OpenAIResponse.class);
            StringBuilder text = new StringBuilder();
            // Texts of all choices are joined in choice order: choices with "Hel" and "lo" give
            // "Hello".
            for (OpenAIResponse.Choice choice : responseObj.getChoices()) {
                if (choice.getDelta().content != null) {
                    text.append(choice.getDelta().content);
                }
            }
            if (text.length() == 0) {
                return null;
            }
            return new AIResponse(text.toString(), null, event, 200);
        } catch (RuntimeException e) {
            throw new AIException(AIException.ErrorType.PARSE, "SSE chunk parsing error: " + e.getMessage(), 200, e);
        }
    }

    @Override
    public Stream<AIResponse> processStream(AIRequest request) throws AIException {
        // The same buildRequest is used, so headers, key and body match a blocking call;
        // openSseStream receives parseSseChunk as the function applied to each event.
        return openSseStream(buildRequest(request), this::parseSseChunk);
    }

    /**
     * A full reply carries message, a streamed chunk carries delta; the getters swap in empty
     * values for absent fields.
     */
    public static class OpenAIResponse {
        /**
         * Null when the reply has no choices key, such as an error object; getChoices covers that
         * case.
         */
        private List<Choice> choices;

        public List<Choice> getChoices() {
            return choices != null ? choices : Collections.emptyList();
        }

        public static class Choice {
            private Message message;
            private Message delta;

            public Message getMessage() {
                return message != null ? message : new Message(null, null);
            }

            public Message getDelta() {
                return delta != null ? delta : new Message(null, null);
            }
        }
    }
}
