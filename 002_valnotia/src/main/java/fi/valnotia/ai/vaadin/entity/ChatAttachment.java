/*
 * Persists a binary attachment linked to a chat, storing the bytes gzip-compressed. The
 * constructor compresses the data, and `getData` decompresses it again. The creation time is
 * stamped when the object is built.
 */
package fi.valnotia.ai.vaadin.entity;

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

@Entity
@Table(name = "chat_attachment")
public class ChatAttachment
{
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private long id;
    
    @Column(name = "mime_type")
    private String mimeType;

    /**
     * Holds the gzip-compressed form, never the raw bytes; read it through `getData`.
     */
    @Column(name = "data")
    private byte[] data;

    @Column(name = "creation_time")
    private LocalDateTime creationTime;

    @Column(name = "provider")
    private String provider;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "chat_id")
    private Chat chat;
    
    public ChatAttachment()
    {
    }
    
    public ChatAttachment(String mimeType, byte[] data, String provider, Chat chat)
    {
        this.mimeType = mimeType;
        // Compression happens once, at construction, so the stored column always holds gzip data.
        this.data = compressData(data);
        this.creationTime = LocalDateTime.now();
        this.provider = provider;
        this.chat = chat;
    }

    /**
     * Decompresses on every call and returns a new array each time. Callers that need the bytes
     * repeatedly should keep the result.
     */
    public byte[] getData()
    {
        return decompressData(data);
    }

    public String getMimeType()
    {
        return mimeType;
    }
    
    private static byte[] compressData(byte[] data)
    {
        return GzipUtils.zip(data);
    }

    /**
     * Reads the gzip stream in 1024-byte chunks until `read` returns -1 and collects them into a
     * growing buffer. On an `IOException`, such as data that is not valid gzip, it prints the
     * stack trace and returns an empty array instead of throwing.
     */
    private static byte[] decompressData(byte[] data)
    {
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
        // Decompresses the full attachment to print every byte. The output therefore grows with
        // the attachment size.
        return "ChatAttachment [id=" + id + ", chat=" + chat.getChatId() + ", mimeType=" + mimeType + ", data=" + Arrays.toString(getData())
                + ", creationTime=" + creationTime + ", provider=" + provider + "]";
    }
}
