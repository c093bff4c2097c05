/*
 * Persists one chat message and keeps its text gzip-compressed as UTF-8 bytes, turning it back
 * into a string on every read. The main constructor stamps the send time, stores the model as a
 * plain name and provider string pair, and fills the token count according to the role. Jackson
 * serialises the text through getMessage and the model through getModel, while chat and prompt are
 * left out. The lazy many-to-one links tie each message to its chat and to the prompt it came
 * from.
 */
package fi.valnotia.ai.vaadin.cs.entity;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonSetter;

import fi.valnotia.ai.spring.Api;
import fi.valnotia.ai.spring.model.Model;
import fi.valnotia.ai.spring.util.TokenUtils;
import fi.valnotia.utils.GzipUtils;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;

@Entity
@Table(name = "chat_message")
public class ChatMessage {

    /**
     * The role decides how calculateTokenCount fills tokenCount; only USER and ASSISTANT messages
     * can get a count.
     */
    public enum ChatMessageRole {
        SYSTEM,
        USER,
        ASSISTANT,
        ERROR;
    }

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private long id;

    @Column(name = "send_time")
    private LocalDateTime sendTime;

    @Enumerated(EnumType.STRING)
    @Column(name = "role")
    private ChatMessageRole role;

    /**
     * Holds the gzip output of the text, never the plain string, so read and write it only through
     * getMessage and setMessage.
     */
    @Column(name = "message")
    private byte[] message;

    @Column(name = "model")
    @JsonIgnore
    private String model;

    @Column(name = "provider")
    @JsonIgnore
    private String provider;

    /**
     * Null when the role yields no count or when the prompt or model that the count needs was
     * missing.
     */
    @Column(name = "token_count")
    private Integer tokenCount;

    @ManyToOne(fetch =  FetchType.LAZY)
    @JoinColumn(name = "chat_id")
    private Chat chat;

    @ManyToOne(fetch =  FetchType.LAZY)
    @JoinColumn(name = "prompt_id")
    private Prompt prompt;

    @JsonCreator
    public ChatMessage() {
    }

    public ChatMessage(ChatMessageRole role, String message, Prompt prompt, Model<?> model) {
        this.sendTime = LocalDateTime.now();
        this.role = role;
        this.message = compressData(message);
        this.prompt = prompt;
        // Model and provider are stored as two strings so getModel can rebuild a Model. A null
        // model leaves both null, and an empty provider Optional stores null.
        this.model = model != null ? model.name() : null;
        this.provider = model != null ? model.provider().orElse(null) : null;
        this.tokenCount = calculateTokenCount(role, message, prompt, model);
    }

    public long getId() {
        return id;
    }

    public LocalDateTime getSendTime() {
        return sendTime;
    }

    public ChatMessageRole getRole() {
        return role;
    }

    public String getMessage() {
        return readCompressed(message);
    }

    public void setMessage(String message) {
        this.message = compressData(message);
    }

    /**
     * A new Model is built from the two stored strings on each call, so changes to the returned
     * object are not written back to this entity.
     */
    @JsonGetter("model")
    public <T extends Api> Model<T> getModel() {
        return new Model<>(model, provider);
    }

    @JsonSetter("model")
    public void setModel(Model<?> model) {
        this.model = model.name();
        // The null check covers a Model whose provider() itself returns null rather than an empty
        // Optional.
        this.provider = model.provider() == null ? null : model.provider().orElse(null);
    }

    public Integer getTokenCount() {
        return tokenCount;
    }

    public void setTokenCount(Integer tokenCount) {
        this.tokenCount = tokenCount;
    }

    @JsonIgnore
    public Chat getChat() {
        return chat;
    }

    public void setChat(Chat chat) {
        this.chat = chat;
    }

    @JsonIgnore
    public Prompt getPrompt() {
        return prompt;
    }

    public void setPrompt(Prompt chatPrompt) {
        this.prompt = chatPrompt;
    }

    private static byte[] compressData(String textData) {
        return GzipUtils.zip(textData, StandardCharsets.UTF_8);
    }

    private static String readCompressed(byte[] data) {
        return GzipUtils.unzip(data, StandardCharsets.UTF_8);
    }

    @Override
    public String toString() {
        // The chat id prints as null while chat is not set. Prompt text is masked, but the message
        // text is decompressed and printed in full.
        return "ChatMessage [id=" + id + ", sendTime=" + sendTime + ", role=" + role + ", message=" + getMessage() + ", model=" + model + ", tokenCount="
                + tokenCount + ", chat=" + (chat != null ? chat.getId() : null) + ", prompt=<PROMPT_HIDDEN>]";
    }

    /**
     * For USER the count is copied from the prompt, not computed from the text: a prompt created
     * with 42 tokens gives the message 42. For ASSISTANT it is computed from the text for the
     * given model. SYSTEM, ERROR, or a missing prompt or model give null.
     */
    private static Integer calculateTokenCount(ChatMessageRole role, String message, Prompt prompt, Model<?> model) {
        return switch (role) {
            case USER -> prompt != null ? prompt.getTokenCount() : null;
            case ASSISTANT -> model != null ? TokenUtils.calculateTokens(message, model) : null;
            default -> null;
        };
    }
}
