/*
 * Checked exception carrying a coarse error category plus the HTTP status behind it;
 * fromHttpStatus turns a failed status and response body into one, classifying the code and
 * bounding the message length.
 */
package org.welnolor.ai.core;

public class AIException extends Exception {
    public enum ErrorType {
        NETWORK, TIMEOUT, AUTH, RATE_LIMIT, INVALID_REQUEST, PARSE, API, UNKNOWN
    }

    private static final int BODY_LIMIT = 500;

    private final ErrorType type;
    /**
     * Holds 0 when the failure happened before any HTTP status was received, as the network,
     * timeout and interrupt paths pass it.
     */
    private final int httpStatusCode;

    public AIException(ErrorType type, String message, int httpStatusCode) {
        super(message);
        this.type = type;
        this.httpStatusCode = httpStatusCode;
    }

    public AIException(ErrorType type, String message, int httpStatusCode, Throwable cause) {
        super(message, cause);
        this.type = type;
        this.httpStatusCode = httpStatusCode;
    }

    public ErrorType getType() {
        return type;
    }

    public int getStatusCode() {
        return httpStatusCode;
    }

    /**
     * Build an {@link AIException} from an HTTP status code and response body,
     * with type + message derived by mapping the status code.
     *
     * <p>The body is truncated to 500 characters and appended to the message.</p>
     */
    public static AIException fromHttpStatus(int statusCode, String body) {
        ErrorType type;
        // Exact codes are matched first, so 408 becomes TIMEOUT instead of falling into the
        // generic 4xx INVALID_REQUEST range.
        switch (statusCode) {
            case 401:
            case 403:
                type = ErrorType.AUTH;
                break;
            case 429:
                type = ErrorType.RATE_LIMIT;
                break;
            case 408:
                type = ErrorType.TIMEOUT;
                break;
            default:
                if (statusCode >= 400 && statusCode < 500) {
                    type = ErrorType.INVALID_REQUEST;
                } else if (statusCode >= 500 && statusCode < 600) {
                    type = ErrorType.API;
                } else {
                    type = ErrorType.UNKNOWN;
                }
                break;
        }
        // A null body yields the message "HTTP 502: ", and a 700-character body keeps its first
        // 500 characters followed by "...".
        String truncated = body == null ? "" : body;
        if (truncated.length() > BODY_LIMIT) {
            truncated = truncated.substring(0, BODY_LIMIT) + "...";
        }
        return new AIException(type, "HTTP " + statusCode + ": " + truncated, statusCode);
    }
}
