/*
 * Immutable chat message pairing a role with text content, where the role is kept as a lowercase
 * string and each Role constant has its own static factory.
 */
package fi.valnotia.ai.spring.completion.prompt;

public class Message {

    public enum Role {
        SYSTEM, USER, ASSISTANT;
    }

    private final String role;

    private final String content;

    public Message(Role role, String content) {
        // The enum name is lowercased, so SYSTEM is stored as "system"; a null role throws here
        // because name() is called on it.
        this.role = role.name().toLowerCase();
        this.content = content;
    }

    public String getContent() {
        return this.content;
    }

    public String getRole() {
        return this.role;
    }

    @Override
    public String toString() {
        return "Message [role=" + this.role + ", content=" + this.content + "]";
    }

    public static Message system(String content) {
        return new Message(Role.SYSTEM, content);
    }

    public static Message assistant(String content) {
        return new Message(Role.ASSISTANT, content);
    }

    public static Message user(String content) {
        return new Message(Role.USER, content);
    }

}
