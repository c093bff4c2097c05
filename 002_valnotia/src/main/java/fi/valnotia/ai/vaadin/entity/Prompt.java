/*
 * Persists prompt text gzip-compressed as UTF-8, together with an optional token count. The text
 * is compressed once in the constructor and decompressed on each `getPrompt` call.
 */
package fi.valnotia.ai.vaadin.entity;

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
public class Prompt
{
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private long id;

    @Column(name = "prompt")
    private byte[] prompt;

    @Column(name = "token_count")
    private Integer tokenCount;

    public Prompt()
    {
    }

    public Prompt(String prompt, Integer tokenCount)
    {
        // With a null prompt, both fields stay unset, and any given token count is dropped as
        // well.
        if (prompt != null) {
            this.prompt = compressData(prompt);
            this.tokenCount = tokenCount;
        }
    }

    public long getId()
    {
        return this.id;
    }

    public String getPrompt()
    {
        // Decompresses on every call; repeated reads repeat the work.
        return readCompressed(this.prompt);
    }

    public Integer getTokenCount()
    {
        return this.tokenCount;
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
        return "Prompt [id=" + id + ", prompt=" + this.getPrompt() + ", tokenCount=" + this.tokenCount + "]";
    }
}
