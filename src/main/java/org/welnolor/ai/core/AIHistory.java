package org.welnolor.ai.core;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

/**
 * Earlier turns of a conversation plus an optional system instruction. Contents and system
 * instruction are sent through Gson as they are, so their fields follow Gemini's wire shape.
 */
public class AIHistory {
    private final List<Content> contents;
    @Nullable
    private SystemInstruction systemInstruction;

    public AIHistory() {
        this.contents = new ArrayList<>();
    }

    /**
     * The live list: turns added to it become part of this history.
     */
    public List<Content> getContents() {
        return contents;
    }

    @Nullable
    public SystemInstruction getSystemInstruction() {
        return systemInstruction;
    }

    public void setSystemInstruction(@Nullable SystemInstruction systemInstruction) {
        this.systemInstruction = systemInstruction;
    }

    /**
     * The copy has its own list, so turns added to it never reach this history. Contents and the
     * system instruction are immutable and shared.
     */
    public AIHistory copy() {
        AIHistory copy = new AIHistory();
        copy.contents.addAll(contents);
        copy.systemInstruction = systemInstruction;
        return copy;
    }

    private static class Part {
        private final String text;

        Part(String text) {
            this.text = text;
        }
    }

    private static String joinText(List<Part> parts) {
        return parts.stream().map(part -> part.text).collect(Collectors.joining());
    }

    public static class Content {
        /**
         * Sent lowercase. MODEL is the model's own earlier reply ("assistant" for OpenAI).
         */
        public enum Role {
            @SerializedName("user") USER,
            @SerializedName("model") MODEL,
            @SerializedName("system") SYSTEM
        }

        private final Role role;
        private final List<Part> parts;

        private Content(Role role, List<Part> parts) {
            this.role = role;
            this.parts = parts;
        }

        public static Content create(Role role, String text) {
            return new Content(role, Collections.singletonList(new Part(text)));
        }

        public Role getRole() {
            return role;
        }

        public String getText() {
            return joinText(parts);
        }
    }

    public static class SystemInstruction {
        private final List<Part> parts;

        private SystemInstruction(List<Part> parts) {
            this.parts = parts;
        }

        public static SystemInstruction ofText(String text) {
            return new SystemInstruction(Collections.singletonList(new Part(text)));
        }

        public String getText() {
            return joinText(parts);
        }
    }
}
