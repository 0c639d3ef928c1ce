/*
 * Answers OpenAI chat-completions and Gemini generateContent requests on localhost with text built
 * from what the request carried rather than from a model. handle checks method, path and key,
 * parses the body, reads it through readOpenAI or readGemini into a Heard, and writes one JSON
 * reply or a list of server-sent events.
 */
package org.welnolor.ai.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the OpenAI chat-completions and Gemini generateContent HTTP APIs, for tests and the
 * README example on a machine with no internet. It is no language model: its answer names what
 * arrived (model, temperature, system instruction, turns and the last user text), e.g.
 * {@code gpt-x at 0.2 heard 3 turns (user, assistant, user) under "Be brief": Hello}. Gemini
 * answers also carry a thought part listing every turn's text in order.
 */
public final class ProviderStandIn {
    private static final Gson gson = new Gson();
    private static final String GEMINI_PREFIX = "/v1beta/models/";

    private final HttpServer server;
    private final String apiKey;

    private ProviderStandIn(int port, String apiKey) throws IOException {
        this.apiKey = apiKey;
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        // The JDK server routes by the URI's path, so proxy-form request lines are answered too.
        server.createContext("/", this::handle);
        server.start();
    }

    /** Port 0 picks a free one; see {@link #getPort()}. */
    public static ProviderStandIn start(int port, String apiKey) throws IOException {
        return new ProviderStandIn(port, apiKey);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        ProviderStandIn standIn = start(Integer.parseInt(args[0]), args[1]);
        System.out.println("Stand-in provider server on http://localhost:" + standIn.getPort());
    }

    /** What one request carried, read from either API's shape. */
    private static final class Heard {
        String model;
        String temperature = "default";
        String system;
        final List<String> roles = new ArrayList<>();
        final List<String> texts = new ArrayList<>();
        String lastUser;

        String answer() {
            return model + " at " + temperature + " heard " + roles.size() + " turns ("
                    + String.join(", ", roles) + ")"
                    + (system != null ? " under \"" + system + "\"" : "") + ": " + lastUser;
        }

        void turn(String role, String text) {
            roles.add(role);
            texts.add(text);
            if (role.equals("user")) {
                lastUser = text;
            }
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            boolean openai = path.equals("/v1/chat/completions");
            boolean gemini = path.startsWith(GEMINI_PREFIX)
                    && (path.endsWith(":generateContent") || path.endsWith(":streamGenerateContent"));
            if (!"POST".equals(exchange.getRequestMethod()) || !(openai || gemini)) {
                error(exchange, 404, "no such endpoint: " + path);
                return;
            }
            // Gemini keys are read only from the key query parameter; the real API also takes them
            // in an x-goog-api-key header, which gets 401 here.
            String key = openai ? bearer(exchange) : queryParam(exchange, "key");
            if (!apiKey.equals(key)) {
                error(exchange, 401, "invalid API key");
                return;
            }
            JsonObject body;
            try {
                body = JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8))
                        .getAsJsonObject();
            } catch (RuntimeException e) {
                error(exchange, 400, "body is not a JSON object");
                return;
            }
            Heard heard = openai ? readOpenAI(body) : readGemini(path, body);
            if (heard.lastUser == null) {
                error(exchange, 400, "no user text");
                return;
            }
            if (openai) {
                answerOpenAI(exchange, heard, body.has("stream") && body.get("stream").getAsBoolean());
            } else {
                // Streamed Gemini answers are always server-sent events here; the real
                // streamGenerateContent sends a JSON array unless alt=sse is given.
                answerGemini(exchange, heard, path.endsWith(":streamGenerateContent"));
            }
        } finally {
            exchange.close();
        }
    }

    private static Heard readOpenAI(JsonObject body) {
        Heard heard = new Heard();
        heard.model = string(body.get("model"));
        if (body.has("temperature")) {
            heard.temperature = body.get("temperature").getAsString();
        }
        for (JsonElement element : array(body, "messages")) {
            JsonObject message = element.getAsJsonObject();
            String role = string(message.get("role"));
            String content = string(message.get("content"));
            if ("system".equals(role)) {
                heard.system = heard.system == null ? content : heard.system + "; " + content;
            } else {
                heard.turn(role, content);
            }
        }
        return heard;
    }

    private static Heard readGemini(String path, JsonObject body) {
        Heard heard = new Heard();
        heard.model = path.substring(GEMINI_PREFIX.length(), path.lastIndexOf(':'));
        JsonObject generationConfig = body.getAsJsonObject("generationConfig");
        if (generationConfig != null && generationConfig.has("temperature")) {
            heard.temperature = generationConfig.get("temperature").getAsString();
        }
        if (body.has("systemInstruction")) {
            heard.system = partsText(body.getAsJsonObject("systemInstruction"));
        }
        for (JsonElement element : array(body, "contents")) {
            JsonObject content = element.getAsJsonObject();
            heard.turn(string(content.get("role")), partsText(content));
        }
        return heard;
    }

    private static void answerOpenAI(HttpExchange exchange, Heard heard, boolean stream) throws IOException {
        if (!stream) {
            JsonObject message = new JsonObject();
            message.addProperty("role", "assistant");
            message.addProperty("content", heard.answer());
            JsonObject choice = new JsonObject();
            choice.addProperty("index", 0);
            choice.add("message", message);
            choice.addProperty("finish_reason", "stop");
            json(exchange, 200, openAIEnvelope(heard, "chat.completion", choice));
            return;
        }
        List<String> events = new ArrayList<>();
        // A role-only opening delta, one delta per word, then an empty finishing delta.
        events.add(openAIChunk(heard, "role", "assistant", null));
        for (String word : words(heard.answer())) {
            events.add(openAIChunk(heard, "content", word, null));
        }
        events.add(openAIChunk(heard, null, null, "stop"));
        events.add("[DONE]");
        sse(exchange, events);
    }

    private static String openAIChunk(Heard heard, String field, String value, String finishReason) {
        JsonObject delta = new JsonObject();
        if (field != null) {
            delta.addProperty(field, value);
        }
        JsonObject choice = new JsonObject();
        choice.addProperty("index", 0);
        choice.add("delta", delta);
        choice.addProperty("finish_reason", finishReason);
        return gson.toJson(openAIEnvelope(heard, "chat.completion.chunk", choice));
    }

    private static JsonObject openAIEnvelope(Heard heard, String object, JsonObject choice) {
        JsonObject envelope = new JsonObject();
        // The id is fixed, while the real API gives each completion its own id.
        envelope.addProperty("id", "chatcmpl-standin");
        envelope.addProperty("object", object);
        envelope.addProperty("model", heard.model);
        JsonArray choices = new JsonArray();
        choices.add(choice);
        envelope.add("choices", choices);
        return envelope;
    }

    private static void answerGemini(HttpExchange exchange, Heard heard, boolean stream) throws IOException {
        // A thought part is always sent, while the real Gemini API returns thought parts only when
        // they are asked for in the thinking config.
        JsonObject thought = geminiPart(String.join(" / ", heard.texts), true);
        if (!stream) {
            json(exchange, 200, geminiEnvelope(thought, geminiPart(heard.answer(), false)));
            return;
        }
        List<String> events = new ArrayList<>();
        events.add(gson.toJson(geminiEnvelope(thought)));
        for (String word : words(heard.answer())) {
            events.add(gson.toJson(geminiEnvelope(geminiPart(word, false))));
        }
        sse(exchange, events);
    }

    private static JsonObject geminiPart(String text, boolean thought) {
        JsonObject part = new JsonObject();
        part.addProperty("text", text);
        if (thought) {
            part.addProperty("thought", true);
        }
        return part;
    }

    private static JsonObject geminiEnvelope(JsonObject... parts) {
        JsonArray partArray = new JsonArray();
        for (JsonObject part : parts) {
            partArray.add(part);
        }
        JsonObject content = new JsonObject();
        content.addProperty("role", "model");
        content.add("parts", partArray);
        JsonObject candidate = new JsonObject();
        candidate.add("content", content);
        JsonArray candidates = new JsonArray();
        candidates.add(candidate);
        JsonObject envelope = new JsonObject();
        envelope.add("candidates", candidates);
        return envelope;
    }

    /** The answer cut before each space, so the pieces join back to the whole. */
    private static List<String> words(String answer) {
        List<String> words = new ArrayList<>();
        int start = 0;
        for (int i = 1; i < answer.length(); i++) {
            if (answer.charAt(i) == ' ') {
                words.add(answer.substring(start, i));
                start = i;
            }
        }
        words.add(answer.substring(start));
        return words;
    }

    private static String partsText(JsonObject holder) {
        StringBuilder text = new StringBuilder();
        for (JsonElement part : array(holder, "parts")) {
            text.append(string(part.getAsJsonObject().get("text")));
        }
        return text.toString();
    }

    private static JsonArray array(JsonObject holder, String name) {
        JsonElement element = holder.get(name);
        return element != null && element.isJsonArray() ? element.getAsJsonArray() : new JsonArray();
    }

    private static String string(JsonElement element) {
        return element == null || element.isJsonNull() ? null : element.getAsString();
    }

    private static String bearer(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        return header != null && header.startsWith("Bearer ") ? header.substring(7) : null;
    }

    private static String queryParam(HttpExchange exchange, String name) {
        String query = exchange.getRequestURI().getRawQuery();
        if (query == null) {
            return null;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(name)) {
                return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    private static void error(HttpExchange exchange, int status, String message) throws IOException {
        JsonObject error = new JsonObject();
        // The error body holds only code and message; real Gemini errors also carry a status name
        // such as INVALID_ARGUMENT.
        error.addProperty("code", status);
        error.addProperty("message", message);
        JsonObject body = new JsonObject();
        body.add("error", error);
        json(exchange, status, body);
    }

    private static void json(HttpExchange exchange, int status, JsonObject body) throws IOException {
        byte[] bytes = gson.toJson(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    private static void sse(HttpExchange exchange, List<String> events) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "text/event-stream");
        exchange.sendResponseHeaders(200, 0);
        OutputStream out = exchange.getResponseBody();
        for (String event : events) {
            out.write(("data: " + event + "\n\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
        }
    }
}
