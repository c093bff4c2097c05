/*
 * Stores one question bubble of a tool in tool_question: a header, the content to send, an
 * optional own system message and an enabled flag. The short constructor makes an enabled question
 * without a system message; the no-argument one is for JPA. Only the owner link can change after
 * construction.
 */
package fi.valnotia.ai.vaadin.cs.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

/**
 * A question bubble of a tool: the header is shown, the content is sent, optionally with its own
 * system message. Only enabled questions are shown.
 */
@Entity
@Table(name = "tool_question")
public class ToolQuestion {

    /**
     * A primitive long, so an unsaved question reports 0 rather than null.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private long id;

    /**
     * Loaded lazily, so reading a question does not fetch its configuration.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "tool_configuration_id")
    private ToolConfiguration toolConfiguration;

    @Column(name = "header")
    private String header;

    @Column(name = "content", columnDefinition = "text")
    private String content;

    /**
     * Loaded eagerly with the question, so its system message is at hand without another fetch;
     * null means none.
     */
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "system_message_id")
    private SystemMessage systemMessage;

    /**
     * A primitive boolean, so a null in the column cannot be read as "not set".
     */
    @Column(name = "enabled")
    private boolean enabled;

    /**
     * For JPA loading; enabled starts as false and the references as null.
     */
    public ToolQuestion() {
    }

    /**
     * The common case: no system message of its own and enabled, so the question is shown.
     */
    public ToolQuestion(ToolConfiguration toolConfiguration, String header, String content) {
        this(toolConfiguration, header, content, null, true);
    }

    public ToolQuestion(ToolConfiguration toolConfiguration, String header, String content, SystemMessage systemMessage, boolean enabled) {
        this.toolConfiguration = toolConfiguration;
        this.header = header;
        this.content = content;
        this.systemMessage = systemMessage;
        this.enabled = enabled;
    }

    public long getId() {
        return id;
    }

    public ToolConfiguration getToolConfiguration() {
        return toolConfiguration;
    }

    /**
     * The only setter, used to attach a question to its configuration.
     */
    public void setToolConfiguration(ToolConfiguration toolConfiguration) {
        this.toolConfiguration = toolConfiguration;
    }

    public String getHeader() {
        return header;
    }

    public String getContent() {
        return content;
    }

    public SystemMessage getSystemMessage() {
        return systemMessage;
    }

    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public String toString() {
        // Omits the content, the system message and the lazy configuration.
        return "ToolQuestion [id=" + id + ", header=" + header + ", enabled=" + enabled + "]";
    }
}
