/*
 * Persists prompt text gzip-compressed as UTF-8 bytes together with its token count, and
 * decompresses the text on each read through getPrompt.
 */
package fi.valnotia.ai.vaadin.cs.entity;

import fi.valnotia.utils.GzipUtils;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.nio.charset.StandardCharsets;

@Entity
@Table(name = "prompt")
public class Prompt {

    public Prompt() {
    }

    /**
     * A null prompt leaves both fields unset, so the given token count is dropped as well.
     */
    public Prompt(String prompt, Integer tokenCount) {
        if (prompt != null) {
            this.prompt = compressData(prompt);
            this.tokenCount = tokenCount;
        }
    }

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private long id;

    @Column(name = "prompt")
    private byte[] prompt;

    @Column(name = "token_count")
    private Integer tokenCount;

    public long getId() {
        return id;
    }

    public String getPrompt() {
        return readCompressed(prompt);
    }

    public Integer getTokenCount() {
        return tokenCount;
    }

    /**
     * Only the text can be changed later; tokenCount is not recalculated here.
     */
    public void setPrompt(String prompt) {
        this.prompt = compressData(prompt);
    }

    private static byte[] compressData(String textData) {
        return GzipUtils.zip(textData, StandardCharsets.UTF_8);
    }

    private static String readCompressed(byte[] data) {
        return GzipUtils.unzip(data, StandardCharsets.UTF_8);
    }

    @Override
    public String toString() {
        // Unlike ChatMessage, the full prompt text is decompressed and printed.
        return "Prompt [id=" + id + ", prompt=" + getPrompt() + ", tokenCount=" + tokenCount + "]";
    }
}
