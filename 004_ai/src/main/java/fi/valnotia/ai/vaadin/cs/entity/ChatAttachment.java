/*
 * JPA entity that holds a binary attachment of a chat, compressed with GzipUtils when constructed
 * and inflated with GZIPInputStream on each getData call. It links lazily to the imported Chat
 * entity, and the database removes its row when that chat's row is deleted.
 */
package fi.valnotia.ai.vaadin.cs.entity;

import fi.valnotia.ai.spring.chat.persistence.entity.Chat;
import fi.valnotia.utils.GzipUtils;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.zip.GZIPInputStream;

import org.hibernate.annotations.OnDelete;
import org.hibernate.annotations.OnDeleteAction;

@Entity
@Table(name = "chat_attachment")
public class ChatAttachment {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private long id;

    @Column(name = "mime_type")
    private String mimeType;

    @Column(name = "data")
    private byte[] data;

    @Column(name = "creation_time")
    private LocalDateTime creationTime;

    @Column(name = "provider")
    private String provider;

    /**
     * A lazy link: toString reads chat.getChatId, which loads the chat at that point, and chat
     * must not be null.
     */
    @ManyToOne(fetch=FetchType.LAZY)
    @JoinColumn(name="chat_id")
    @OnDelete(action = OnDeleteAction.CASCADE)
    private Chat chat;

    public ChatAttachment() {
    }

    /**
     * The given bytes are compressed at once, so data never holds the raw bytes.
     */
    public ChatAttachment(String mimeType, byte[] data, String provider, Chat chat) {
        this.mimeType = mimeType;
        this.data = compressData(data);
        this.creationTime = LocalDateTime.now();
        this.provider = provider;
        this.chat = chat;
    }

    public byte[] getData() {
        return decompressData(data);
    }

    public LocalDateTime getCreationTime() {
        return creationTime;
    }

    public String getMimeType() {
        return mimeType;
    }

    private static byte[] compressData(byte[] data) {
        return GzipUtils.zip(data);
    }

    /**
     * Inflates in reads of up to 1024 bytes until read returns -1. Any IOException, such as bytes
     * that are not gzip data, is printed and an empty array is returned, so callers cannot tell a
     * failed read from empty content.
     */
    private static byte[] decompressData(byte[] data) {
        try {
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(data);

            GZIPInputStream gzipInputStream = new GZIPInputStream(byteArrayInputStream);
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

            byte[] buffer = new byte[1024];
            int bytesRead;
            while ((bytesRead = gzipInputStream.read(buffer)) != -1) {
                byteArrayOutputStream.write(buffer, 0, bytesRead);
            }

            gzipInputStream.close();
            byteArrayOutputStream.close();

            return byteArrayOutputStream.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
            return new byte[0];
        }
    }

    @Override
    public String toString() {
        // Prints every decompressed byte as a list of numbers.
        return "ChatAttachment [id=" + id
                + ", chat=" + chat.getChatId()
                + ", mimeType=" + mimeType
                + ", data=" +  Arrays.toString(getData())
                + ", creationTime=" + creationTime
                + ", provider=" + provider + "]";
    }
}
