/*
 * Persists one chat message with its role, send time, model name and token count, storing the text
 * gzip-compressed as UTF-8. The constructor stamps the time and compresses the text. It derives
 * the token count from the role. Messages load their `Prompt` eagerly and their `Chat` lazily.
 */
package fi.valnotia.ai.vaadin.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;

import fi.valnotia.ai.spring.Model;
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
public class ChatMessage
{
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private long id;
    
    @Column(name = "send_time")
    private LocalDateTime sendTime;

    @Enumerated(EnumType.STRING)
    @Column(name = "role")
    private ChatMessageRole role;

    /**
     * Gzip-compressed UTF-8 bytes of the text; `getMessage` unzips them on each call.
     */
    @Column(name = "message")
    private byte[] message;

    @Column(name = "model")
    private String model;

    /**
     * Nullable: it stays null for SYSTEM and ERROR messages, and also when the needed model or
     * prompt is missing. `setTokenCount` can overwrite it later.
     */
    @Column(name = "token_count")
    private Integer tokenCount;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "chat_id")
    private Chat chat;

    /**
     * Loaded eagerly with the message, while `chat` is lazy. This lets `getPrompt` and `toString`
     * read the prompt without a separate fetch.
     */
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "prompt_id")
    private Prompt prompt;

    public static enum ChatMessageRole
    {
        SYSTEM, USER, ASSISTANT, ERROR
    }

    public ChatMessage()
    {
    }

    public ChatMessage(ChatMessageRole role, String message, Prompt prompt, Model<?> model)
    {
        this.sendTime = LocalDateTime.now();
        this.role = role;
        this.message = compressData(message);
        this.prompt = prompt;
        // Only the model's `name()` is stored, not the model object itself.
        this.model = model != null ? model.name() : null;
        // The raw text is passed here, not the compressed field, so counting works on the original
        // string.
        this.tokenCount = calculateTokenCount(role, message, prompt, model);
    }
    
    public long getId()
    {
        return this.id;
    }

    public LocalDateTime getSendTime()
    {
        return this.sendTime;
    }

    public ChatMessageRole getRole()
    {
        return this.role;
    }
    
    public String getMessage()
    {
        return readCompressed(message);
    }

    public String getModel()
    {
        return this.model;
    }

    public Integer getTokenCount()
    {
        return this.tokenCount;
    }

    public void setTokenCount(Integer tokenCount)
    {
        this.tokenCount = tokenCount;
    }


    /**
     * Excluded from JSON so that serializing a message does not pull in the lazily loaded chat.
     */
    @JsonIgnore
    public Chat getChat()
    {
        return chat;
    }

    public void setChat(Chat chat)
    {
        this.chat = chat;
    }

    public Prompt getPrompt()
    {
        return this.prompt;
    }

    public void setPrompt(Prompt chatPrompt)
    {
        this.prompt = chatPrompt;
    }

    private static byte[] compressData(String textData)
    {
        return GzipUtils.zip(textData, StandardCharsets.UTF_8);
    }

    private static String readCompressed(byte[] data)
    {
        return GzipUtils.unzip(data, StandardCharsets.UTF_8);
    }

    @Override
    public String toString()
    {
        return "ChatMessage [id=" + id + ", sendTime=" + this.sendTime + ", role=" + this.role + ", message=" + this.getMessage()
                + ", model=" + this.model + ", tokenCount=" + this.tokenCount + ", chat=" + (this.chat != null ? this.chat.getId() : null) + ", prompt=" + this.prompt + "]";
    }

    /**
     * ASSISTANT text is counted with `TokenUtils` against the model. A USER message reuses the
     * count already stored on its prompt rather than counting its own text. Every other role, or a
     * missing model or prompt, gives null.
     */
    private static Integer calculateTokenCount(ChatMessageRole role, String message, Prompt prompt, Model<?> model)
    {
        return switch (role) {
            case ASSISTANT -> model != null ? TokenUtils.calculateTokens(message, model) : null;
            case USER -> prompt != null ? prompt.getTokenCount() : null;
            default -> null;
        };
    }
}
