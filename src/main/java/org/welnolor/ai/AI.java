/*
 * Static factory entry point that wraps a provider config in a new service and returns it through
 * the shared AIService interface, so callers never name the concrete class.
 */
package org.welnolor.ai;

import org.welnolor.ai.core.AIService;
import org.welnolor.ai.providers.gemini.GeminiConfig;
import org.welnolor.ai.providers.gemini.GeminiService;
import org.welnolor.ai.providers.openai.OpenAIConfig;
import org.welnolor.ai.providers.openai.OpenAIService;

public final class AI {
    private AI() {}

    public static AIService openai(OpenAIConfig config) {
        return new OpenAIService(config);
    }

    public static AIService gemini(GeminiConfig config) {
        return new GeminiService(config);
    }
}
