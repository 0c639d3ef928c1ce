package org.welnolor.ai.providers;

import com.google.gson.Gson;

import java.io.UncheckedIOException;
import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.ProxySelector;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.welnolor.ai.core.AIException;
import org.welnolor.ai.core.AIHistory;
import org.welnolor.ai.core.AIRequest;
import org.welnolor.ai.core.AIResponse;
import org.welnolor.ai.core.AIService;
import org.welnolor.ai.core.AIStreamException;
import org.welnolor.ai.core.NetworkingProxy;
import org.welnolor.ai.core.Sse;

/**
 * Base for HTTP providers. Subclasses supply buildRequest and parseResponse; this class owns the
 * client, the timeouts, the status mapping and the SSE plumbing.
 */
public abstract class AbstractAIService<T extends AbstractAIConfig> implements AIService {
    protected final T config;
    /**
     * Gson is thread-safe, so a single instance is shared by every service.
     */
    protected static final Gson gson = new Gson();
    /**
     * Built once per service, with the connect timeout and proxy fixed at construction.
     */
    protected final HttpClient httpClient;

    public AbstractAIService(T config) {
        this.config = config;
        HttpClient.Builder builder = HttpClient.newBuilder()
                .connectTimeout(config.getConnectTimeout());

        NetworkingProxy proxy = config.getProxy();
        if (proxy != null) {
            // Every request from this client goes through this one proxy address.
            builder.proxy(ProxySelector.of(new InetSocketAddress(proxy.getIp(), proxy.getPort())));
            if (proxy.hasAuth()) {
                builder.authenticator(new Authenticator() {
                    @Override
                    protected PasswordAuthentication getPasswordAuthentication() {
                        // The proxy's credentials answer only the proxy's challenge, not the server's.
                        if (getRequestorType() != RequestorType.PROXY) {
                            return null;
                        }
                        return new PasswordAuthentication(
                                proxy.getUsername(),
                                proxy.getPassword().toCharArray()
                        );
                    }
                });
            }
        }

        this.httpClient = builder.build();
    }

    /**
     * Build URI: {scheme}://{host}:{port}{path}
     */
    protected URI buildUri(String path) {
        String scheme = config.isTls() ? "https" : "http";
        return URI.create(scheme + "://" + config.getHost() + ":" + config.getPort() + path);
    }

    /**
     * Build the working history for a request: copy the caller's history, expose
     * {@code prompt} as the system instruction, and append {@code query} as the
     * newest user turn.
     */
    protected AIHistory buildHistory(AIRequest request) {
        AIHistory history;
        if (request.getHistory() != null) {
            // The user turn below is added to the copy, not to the object the request holds.
            history = request.getHistory().copy();
        } else {
            history = new AIHistory();
        }
        if (request.getPrompt() != null) {
            // When a prompt is given, it becomes the system instruction of the working history.
            history.setSystemInstruction(AIHistory.SystemInstruction.ofText(request.getPrompt()));
        }
        // The query is always the newest turn.
        history.getContents().add(AIHistory.Content.create(AIHistory.Content.Role.USER, request.getQuery()));
        return history;
    }

    protected String resolveModel(AIRequest request) {
        // A request value overrides the config default; the same applies to temperature below.
        return request.getModel() != null ? request.getModel() : config.getModel();
    }

    protected double resolveTemperature(AIRequest request) {
        return request.getTemperature() != null ? request.getTemperature() : config.getTemperature();
    }

    @Override
    public AIResponse processRequest(AIRequest request) throws AIException {
        try {
            HttpRequest httpRequest = buildRequest(request);
            CompletableFuture<HttpResponse<String>> future = httpClient.sendAsync(
                    httpRequest, HttpResponse.BodyHandlers.ofString());

            // ofString completes only after the full body is read, so this timeout bounds the
            // whole exchange. When it expires, a TimeoutException arrives wrapped in
            // ExecutionException.
            HttpResponse<String> response = future
                    .orTimeout(config.getRequestTimeout().toMillis(), TimeUnit.MILLISECONDS)
                    .get();
            return handleResponse(request, response);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers further up can still see it.
            Thread.currentThread().interrupt();
            throw new AIException(AIException.ErrorType.UNKNOWN, "Request interrupted", 0, e);
        } catch (ExecutionException e) {
            throw mapExecutionException(e);
        }
    }

    private AIResponse handleResponse(AIRequest request, HttpResponse<String> response) throws AIException {
        int status = response.statusCode();
        // Only 200 counts as success; any other 2xx status also throws.
        if (status != 200) {
            throw AIException.fromHttpStatus(status, response.body());
        }
        return parseResponse(request, response);
    }

    /** Map an {@link ExecutionException} cause to a typed {@link AIException}. */
    protected AIException mapExecutionException(ExecutionException e) {
        Throwable cause = e.getCause();
        // TimeoutException comes from orTimeout, and HttpTimeoutException comes from the client
        // itself. Both map to TIMEOUT with status 0.
        if (cause instanceof TimeoutException || cause instanceof HttpTimeoutException) {
            return new AIException(AIException.ErrorType.TIMEOUT,
                    "Request timeout after " + config.getRequestTimeout().getSeconds() + "s",
                    0, e);
        }
        // Failures with no HTTP response are reported as NETWORK with status 0.
        return new AIException(AIException.ErrorType.NETWORK,
                cause != null ? cause.getMessage() : e.getMessage(), 0, e);
    }

    /**
     * Send a streaming request and return the raw body as a line stream, after the
     * response arrives with status 200. Blocks on headers up to the request timeout.
     * Any other status throws {@link AIException} with up to 50 lines of the error
     * body.
     */
    protected Stream<String> openSseLines(HttpRequest request) throws AIException {
        CompletableFuture<HttpResponse<Stream<String>>> future = httpClient.sendAsync(
                request, HttpResponse.BodyHandlers.ofLines());
        HttpResponse<Stream<String>> response;
        try {
            // ofLines completes once headers arrive, so this timeout covers only the headers. The
            // body is read later, without this limit, as the stream is consumed. The timeout acts on
            // a copy, so a response that arrives after it still reaches the handler below.
            response = future.copy()
                    .orTimeout(config.getRequestTimeout().toMillis(), TimeUnit.MILLISECONDS)
                    .get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new AIException(AIException.ErrorType.UNKNOWN, "Request interrupted", 0, e);
        } catch (ExecutionException e) {
            // A response that arrives too late is closed at once, which releases its connection.
            future.thenAccept(late -> late.body().close());
            throw mapExecutionException(e);
        }
        if (response.statusCode() != 200) {
            String errorBody;
            // The body is closed here because it is not returned. At most 50 lines are read, so a
            // long error body is not drained.
            try (Stream<String> body = response.body()) {
                errorBody = body.limit(50).collect(Collectors.joining("\n"));
            }
            throw AIException.fromHttpStatus(response.statusCode(), errorBody);
        }
        // The open body passes to the caller, who must close it to release the connection.
        return response.body();
    }

    protected abstract HttpRequest buildRequest(AIRequest request);

    protected abstract AIResponse parseResponse(AIRequest request, HttpResponse<String> response)
            throws AIException;

    /**
     * Functional callback that turns one complete SSE event payload (the {@code data:}
     * lines already joined with {@code '\n'}, excluding the terminal {@code [DONE]}
     * sentinel) into zero or one {@link AIResponse}. Returning {@code null} skips the
     * event.
     */
    @FunctionalInterface
    protected interface ChunkParser {
        AIResponse parse(String event) throws AIException;
    }

    /**
     * Open a streaming request and parse its SSE events into an {@link AIResponse}
     * stream using the supplied {@link ChunkParser}. Non-200 responses throw at
     * open time. An {@link AIException} raised while consuming the stream (network
     * error, parse failure) throws an unchecked {@link AIStreamException} — wrapping
     * the typed {@link AIException} — from the consumer; {@code close()} releases the
     * connection and then throws it again.
     *
     * <p>The returned stream <strong>must be closed</strong> to release the connection.</p>
     */
    protected Stream<AIResponse> openSseStream(HttpRequest request, ChunkParser parser) throws AIException {
        Stream<String> lines = openSseLines(request);
        // Sse.events never closes lines; the onClose handler below does.
        Iterator<String> events = Sse.events(lines).iterator();
        // Remember a mid-stream failure so close() can rethrow it.
        AtomicReference<AIException> errorRef = new AtomicReference<>();
        // Pull-based: each hasNext() reads only up to the next non-null chunk.
        Iterator<AIResponse> it = new Iterator<>() {
            private AIResponse next;
            private boolean done;

            @Override
            public boolean hasNext() {
                // Once exhausted, later calls return false without touching the event iterator.
                if (done) return false;
                if (next != null) return true;
                while (events.hasNext()) {
                    String event;
                    try {
                        event = events.next();
                    } catch (UncheckedIOException e) {
                        throw fail(new AIException(AIException.ErrorType.NETWORK,
                                "Stream read error: " + e.getMessage(), 0, e));
                    }
                    // An event made only of empty data lines arrives as "" and is skipped without
                    // reaching the parser.
                    if (event == null || event.isEmpty()) continue;
                    try {
                        AIResponse chunk = parser.parse(event);
                        // A null chunk means the parser chose to skip this event; keep reading.
                        if (chunk == null) continue;
                        next = chunk;
                        return true;
                    } catch (AIException e) {
                        throw fail(e);
                    }
                }
                done = true;
                return false;
            }

            private AIStreamException fail(AIException e) {
                // Recorded so close() throws the failure again even if the consumer swallowed the
                // first throw.
                errorRef.set(e);
                return new AIStreamException(e);
            }

            @Override
            public AIResponse next() {
                if (!hasNext()) throw new NoSuchElementException();
                AIResponse result = next;
                next = null;
                return result;
            }
        };
        // Sequential and ordered, so chunks are seen in arrival order.
        Stream<AIResponse> stream = StreamSupport.stream(Spliterators.spliteratorUnknownSize(it, Spliterator.ORDERED | Spliterator.NONNULL), false);
        return stream.onClose(() -> {
            // Closing lines releases the connection. It runs before the rethrow, so the connection
            // is released even after a failure.
            lines.close();
            if (errorRef.get() != null) {
                throw new AIStreamException(errorRef.get());
            }
        });
    }
}
