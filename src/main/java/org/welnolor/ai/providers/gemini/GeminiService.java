/*
 * Turns an AIRequest into one HTTP POST and turns the JSON reply back into an AIResponse, either
 * whole or as a stream of server-sent events. buildRequest fills the config's path, adds the API
 * key and streaming flag as query parameters, and serializes a GeminiRequestBody built from the
 * request history. parseResponse reads only the first candidate and trims its text, while
 * parseSseChunk merges every candidate in one event untrimmed. Both split parts into answer and
 * thought text, and GeminiResponse's getters return empty values for absent fields.
 */
package org.welnolor.ai.providers.gemini;

import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.welnolor.ai.core.AIException;
import org.welnolor.ai.core.AIHistory;
import org.welnolor.ai.core.AIRequest;
import org.welnolor.ai.core.AIResponse;
import org.welnolor.ai.providers.AbstractAIService;

public class GeminiService extends AbstractAIService<GeminiConfig> {
    public GeminiService(GeminiConfig config) {
        super(config);
    }

    /**
     * Serialized with Gson, so the field names become the JSON keys, with temperature nested under
     * generationConfig.
     */
    protected static class GeminiRequestBody {
        final List<AIHistory.Content> contents;
        final AIHistory.SystemInstruction systemInstruction;
        final Map<String, Object> generationConfig;

        GeminiRequestBody(List<AIHistory.Content> contents, AIHistory.SystemInstruction systemInstruction, double temperature) {
            this.contents = contents;
            this.systemInstruction = systemInstruction;
            this.generationConfig = new HashMap<>();
            this.generationConfig.put("temperature", temperature);
        }
    }

    /**
     * Drops SYSTEM-role entries and keeps the others in order, because the system text is sent in
     * the separate systemInstruction field. A history of three entries that includes one SYSTEM
     * entry yields two contents.
     */
    protected GeminiRequestBody buildGeminiRequestBody(AIRequest request) {
        AIHistory history = buildHistory(request);
        AIHistory filtered = new AIHistory();
        for (AIHistory.Content content : history.getContents()) {
            if (content.getRole() == AIHistory.Content.Role.SYSTEM) {
                continue;
            }
            filtered.getContents().add(content);
        }
        filtered.setSystemInstruction(history.getSystemInstruction());
        return new GeminiRequestBody(
            filtered.getContents(),
            filtered.getSystemInstruction(),
            resolveTemperature(request)
        );
    }



    @Override
    protected HttpRequest buildRequest(AIRequest request) {
        // With the default template and the model gemini-2.0-flash, a streaming request gets
        // /v1beta/models/gemini-2.0-flash:streamGenerateContent?alt=sse&key=… and a plain request
        // ends in :generateContent?key=…. The key is URL-encoded, so characters such as & cannot
        // split the query.
        String path = config.getEndpoint().replace("{model}", resolveModel(request));
        if (request.isStream()) {
            path = path.replace(":generateContent", ":streamGenerateContent");
        }
        String query = (request.isStream() ? "?alt=sse&" : "?")
            + "key=" + URLEncoder.encode(config.getApiKey(), StandardCharsets.UTF_8);
        path = path + query;
        GeminiRequestBody body = buildGeminiRequestBody(request);
        HttpRequest.Builder builder = HttpRequest.newBuilder(buildUri(path))
            .header("Content-Type", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString(gson.toJson(body), StandardCharsets.UTF_8));
        // Config headers are added after Content-Type through header(), which appends a value
        // rather than replacing one.
        config.getHeaders().forEach(builder::header);
        return builder.build();
    }

    @Override
    protected AIResponse parseResponse(AIRequest request, HttpResponse<String> response) throws AIException {
        String body = response.body();
        try {
            GeminiResponse responseObj = gson.fromJson(body, GeminiResponse.class);
            // Later candidates are ignored. An empty list throws here and, like the no-text case
            // below, is rethrown as a PARSE AIException.
            GeminiResponse.Candidate firstCandidate = responseObj.getCandidates().stream()
                .findFirst()
                .orElseThrow(() -> new RuntimeException("No candidates found"));
            StringBuilder text = new StringBuilder();
            StringBuilder think = new StringBuilder();
            for (GeminiResponse.Part part : firstCandidate.getContent().getParts()) {
                if (part.isThought()) {
                    think.append(part.getText());
                } else {
                    text.append(part.getText());
                }
            }
            if (text.length() == 0 && think.length() == 0) {
                throw new RuntimeException("No text parts found");
            }
            String thinkText = think.length() > 0 ? think.toString().trim() : null;
            // A reply with only thought parts gives empty answer text; thinkText is null when
            // there are no thought parts.
            return new AIResponse(text.toString().trim(), thinkText, body, 200);
        } catch (RuntimeException e) {
            throw new AIException(AIException.ErrorType.PARSE, "Response parsing error: " + e.getMessage(), 200, e);
        }
    }

    protected AIResponse parseSseChunk(String event) throws AIException {
        try {
            GeminiResponse responseObj = gson.fromJson(event, GeminiResponse.class);
            StringBuilder text = new StringBuilder();
            StringBuilder think = new StringBuilder();
            for (GeminiResponse.Candidate candidate : responseObj.getCandidates()) {
                for (GeminiResponse.Part part : candidate.getContent().getParts()) {
                    if (part.isThought()) {
                        think.append(part.getText());
                    } else {
                        text.append(part.getText());
                    }
                }
            }
            // An event without text returns null rather than an empty response. The text is left
            // untrimmed so the spacing between streamed fragments is kept.
            if (text.length() == 0 && think.length() == 0) {
                return null;
            }
            String thinkText = think.length() > 0 ? think.toString() : null;
            return new AIResponse(text.toString(), thinkText, event, 200);
        } catch (RuntimeException e) {
            throw new AIException(AIException.ErrorType.PARSE, "SSE chunk parsing error: " + e.getMessage(), 200, e);
        }
    }

    @Override
    public Stream<AIResponse> processStream(AIRequest request) throws AIException {
        // The URL takes the SSE form only when request.isStream() is true, because buildRequest
        // picks the path from that flag.
        return openSseStream(buildRequest(request), this::parseSseChunk);
    }

    public static class GeminiResponse {
        private List<Candidate> candidates;

        public List<Candidate> getCandidates() {
            return candidates != null ? candidates : Collections.emptyList();
        }

        public static class Candidate {
            private Content content;
            public Content getContent() {
                // Missing JSON fields come back as empty objects or lists, so a candidate without
                // content yields no parts instead of a NullPointerException.
                return content != null ? content : new Content();
            }
        }

        public static class Content {
            private List<Part> parts;
            public List<Part> getParts() {
                return parts != null ? parts : Collections.emptyList();
            }
        }

        public static class Part {
            private String text;
            /**
             * This is a primitive, so a part without the field counts as answer text.
             */
            private boolean thought;
            public String getText() {
                return text != null ? text : "";
            }

            public boolean isThought() {
                return thought;
            }
        }
    }
}
