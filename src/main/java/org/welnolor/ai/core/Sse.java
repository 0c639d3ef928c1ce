package org.welnolor.ai.core;

import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

/**
 * Parses a Server-Sent-Events line stream into event payloads.
 *
 * <p>Only lines with the {@code data:} prefix are used, with or without the single
 * space that conventionally follows the colon; all other lines, including comment
 * lines beginning with {@code :}, are discarded. Multiple {@code data:} lines within
 * one event are joined with {@code '\n'}. An empty line dispatches the event. A
 * {@code [DONE]} payload ends the stream; an end of input without {@code [DONE]}
 * triggers a final flush.</p>
 */
public final class Sse {
    private static final String DATA_PREFIX = "data:";
    private static final String DONE = "[DONE]";

    private Sse() {}

    /**
     * The returned stream is lazy — it pulls from {@code lines} on demand and never
     * buffers the whole upstream. It does not close {@code lines}; the caller does.
     */
    public static Stream<String> events(Stream<String> lines) {
        Iterator<String> it = new SseEventIterator(lines.iterator());
        return StreamSupport.stream(Spliterators.spliteratorUnknownSize(it, Spliterator.ORDERED | Spliterator.NONNULL), false);
    }

    private static class SseEventIterator implements Iterator<String> {
        private final Iterator<String> lines;
        private final StringBuilder accumulator = new StringBuilder();
        private String pending;
        private boolean done;

        SseEventIterator(Iterator<String> lines) {
            this.lines = lines;
        }

        @Override
        public boolean hasNext() {
            // A ready event is returned without reading further lines, so repeated hasNext() calls
            // consume nothing.
            if (pending != null) return true;
            // After [DONE], the remaining upstream lines are left unread.
            while (lines.hasNext() && !done) {
                String line = lines.next();
                if (line.isEmpty()) {
                    flush();
                    // A blank line with nothing accumulated dispatches no event; keep reading.
                    if (pending != null) break;
                    continue;
                }
                if (line.startsWith(":")) continue;
                if (!line.startsWith(DATA_PREFIX)) continue;
                String payload = line.substring(DATA_PREFIX.length());
                // Only one space is stripped, so "data:  x" yields " x".
                if (payload.startsWith(" ")) payload = payload.substring(1);
                if (payload.equals(DONE)) {
                    done = true;
                    // Data lines seen before [DONE] in the same event are still emitted.
                    flush();
                    continue;
                }
                // Every line gets a trailing '\n' that flush removes once, so lines "a" and "b"
                // become "a\nb".
                accumulator.append(payload).append('\n');
            }
            // Input ended without a blank line or [DONE], so the partial event is emitted.
            if (!done && !lines.hasNext()) {
                done = true;
                flush();
            }
            return pending != null;
        }

        private void flush() {
            // Nothing accumulated means no event, and pending stays as it was. A single empty data
            // line still yields "".
            if (accumulator.length() == 0) return;
            accumulator.setLength(accumulator.length() - 1);
            pending = accumulator.toString();
            accumulator.setLength(0);
        }

        @Override
        public String next() {
            if (!hasNext()) throw new NoSuchElementException();
            String result = pending;
            pending = null;
            return result;
        }
    }
}
