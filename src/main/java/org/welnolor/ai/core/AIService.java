package org.welnolor.ai.core;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ForkJoinPool;
import java.util.stream.Stream;

/**
 * processRequest is the only method an implementor must supply; the streaming and async defaults
 * are built on it.
 */
public interface AIService {
    AIResponse processRequest(AIRequest request) throws AIException;

    /**
     * Stream the response as incremental {@link AIResponse} chunks, in order.
     * A mid-stream failure is surfaced by throwing {@link AIStreamException}
     * (containing the underlying {@link AIException}) from the consumer.
     *
     * <p>The returned {@link Stream} <strong>must be closed</strong> (use
     * try-with-resources) to release the underlying connection.</p>
     *
     * <p>The default implementation streams a single item — the full
     * {@link #processRequest} result.</p>
     */
    default Stream<AIResponse> processStream(AIRequest request) throws AIException {
        // The request is sent eagerly, so failures throw from this call rather than from the
        // stream.
        return Stream.of(processRequest(request));
    }

    /**
     * Asynchronous variant of {@link #processRequest(AIRequest)} run on the common
     * fork-join pool. Completes exceptionally with a {@link CompletionException}
     * wrapping the {@link AIException}.
     */
    default CompletableFuture<AIResponse> processAsync(AIRequest request) {
        return processAsync(request, ForkJoinPool.commonPool());
    }

    /**
     * Asynchronous variant using a caller-supplied {@link Executor}.
     */
    default CompletableFuture<AIResponse> processAsync(AIRequest request, Executor executor) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                return processRequest(request);
            } catch (AIException e) {
                // The supplier cannot throw checked exceptions. Callers reach the AIException
                // through getCause().
                throw new CompletionException(e);
            }
        }, executor);
    }
}
