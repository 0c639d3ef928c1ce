package org.welnolor.ai.core;

/**
 * Signals a mid-stream {@link AIException} from an {@code AIService#processStream}
 * call — a failure occurring after the stream was opened, while chunks were being
 * read or parsed. Thrown as an unchecked exception from the stream consumer
 * (the {@code Iterator}/{@code forEach} {@code AIService#processStream} returns).
 *
 * <p>The typed {@link AIException} is preserved: catch {@link AIStreamException}
 * and call {@link #getAIException()} to inspect its
 * {@link AIException.ErrorType} and HTTP status.</p>
 */
public class AIStreamException extends RuntimeException {
    private final AIException aiException;

    /**
     * aiException must not be null, because its message is read here. It is also kept as the
     * cause, so stack traces show it without unwrapping.
     */
    public AIStreamException(AIException aiException) {
        super(aiException.getMessage(), aiException);
        this.aiException = aiException;
    }

    public AIException getAIException() {
        return aiException;
    }
}
