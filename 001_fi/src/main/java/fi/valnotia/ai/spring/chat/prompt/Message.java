package fi.valnotia.ai.spring.chat.prompt;

import com.fasterxml.jackson.annotation.JsonIgnore;

import fi.valnotia.ai.spring.chat.prompt.content.TextContent;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * One chat message: a role and its contents. The list given to the List constructor and factories
 * is kept as is, so getContents() returns that same instance.
 */
public class Message {

    public enum Role {
        SYSTEM("system"),
        USER("user"),
        ASSISTANT("assistant");

        private final String code;

        Role(String code) {
            this.code = code;
        }

        /**
         * The lowercase role name the providers take, e.g. "user".
         */
        public String getCode() {
            return code;
        }

        /**
         * The inverse of getCode(); an unknown code throws IllegalArgumentException.
         */
        public static Role of(String code) {
            for (Role role : values()) {
                if (role.code.equals(code)) {
                    return role;
                }
            }
            throw new IllegalArgumentException("Unknown message role: " + code);
        }
    }

    private final Role role;
    private final List<MessageContent> contents;

    public Message(Role role, String text) {
        this(role, new ArrayList<>(List.of(new TextContent(text))));
    }

    public Message(Role role, List<MessageContent> contents) {
        this.role = Objects.requireNonNull(role, "Message role is required");
        this.contents = Objects.requireNonNull(contents, "Message contents are required");
    }

    public static Message user(String text) {
        return new Message(Role.USER, text);
    }

    public static Message user(List<MessageContent> contents) {
        return new Message(Role.USER, contents);
    }

    public static Message user(MessageContent content) {
        return new Message(Role.USER, new ArrayList<>(List.of(content)));
    }

    public static Message system(String text) {
        return new Message(Role.SYSTEM, text);
    }

    public static Message assistant(String text) {
        return new Message(Role.ASSISTANT, text);
    }

    public static Message assistant(List<MessageContent> contents) {
        return new Message(Role.ASSISTANT, contents);
    }

    public static Message assistant(MessageContent content) {
        return new Message(Role.ASSISTANT, new ArrayList<>(List.of(content)));
    }

    public Role getRole() {
        return role;
    }

    @JsonIgnore
    public List<MessageContent> getContents() {
        return contents;
    }

    public <T extends MessageContent> List<T> getContents(Class<T> type) {
        return contents.stream().filter(type::isInstance).map(type::cast).toList();
    }

    /**
     * The message as plain text: its text contents joined with newlines, or null when it has
     * none.
     */
    public String getContent() {
        List<TextContent> texts = getContents(TextContent.class);
        if (texts.isEmpty()) {
            return null;
        }
        return texts.stream().map(TextContent::getText).collect(Collectors.joining("\n"));
    }

    /**
     * True when every content is of the given type, e.g. a text-only message for TextContent.
     */
    public boolean isContent(Class<? extends MessageContent> type) {
        return !contents.isEmpty() && contents.stream().allMatch(type::isInstance);
    }

    @JsonIgnore
    public boolean isUser() {
        return role == Role.USER;
    }

    @JsonIgnore
    public boolean isSystem() {
        return role == Role.SYSTEM;
    }

    @JsonIgnore
    public boolean isAssistant() {
        return role == Role.ASSISTANT;
    }

    @Override
    public String toString() {
        return "Message [role=" + role + ", contents=" + contents + "]";
    }
}
