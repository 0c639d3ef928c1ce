/*
 * Runs the same two calls through each provider by the AIService interface alone: a blocking
 * request with a query and a prompt, whose whole answer is printed on one line, then a streamed
 * request whose chunks are printed back to back and finished with one newline.
 */
package org.welnolor.ai;

import java.util.stream.Stream;

import org.welnolor.ai.core.AIException;
import org.welnolor.ai.core.AIRequest;
import org.welnolor.ai.core.AIResponse;
import org.welnolor.ai.core.AIService;
import org.welnolor.ai.providers.gemini.GeminiConfig;
import org.welnolor.ai.providers.openai.OpenAIConfig;

/**
 * The README example: one blocking and one streamed answer from each provider, pointed at the
 * stand-in server on localhost. Arguments: port and API key.
 */
public class Example {
    public static void main(String[] args) throws AIException {
        int port = Integer.parseInt(args[0]);
        String key = args[1];
        AIService openai = AI.openai(new OpenAIConfig(key).withHost("localhost").withPort(port).withTls(false));
        AIService gemini = AI.gemini(new GeminiConfig(key).withHost("localhost").withPort(port).withTls(false));

        for (AIService service : new AIService[] {openai, gemini}) {
            AIRequest request = new AIRequest.Builder().query("Hello").prompt("Be brief").build();
            System.out.println(service.processRequest(request).getResponse());

            AIRequest streamed = new AIRequest.Builder().query("Stream it").stream(true).build();
            // The stream sits in try-with-resources, so it is closed before the next provider
            // runs, even if forEach throws.
            try (Stream<AIResponse> chunks = service.processStream(streamed)) {
                chunks.forEach(chunk -> System.out.print(chunk.getResponse()));
            }
            System.out.println();
        }
    }
}
