package fi.valnotia.basics.spring.messaging.model;

import java.util.Map;

/**
 * What to send: the data and named properties (such as Subject, Body, AttachmentName,
 * ContentType) that the senders read.
 */
public class MessageDetails {

    private final byte[] data;
    private final Map<String, String> properties;

    private MessageDetails(byte[] data, Map<String, String> properties) {
        this.data = data;
        this.properties = properties;
    }

    public static MessageDetails create(byte[] data, Map<String, String> properties) {
        return new MessageDetails(data, properties != null ? Map.copyOf(properties) : Map.of());
    }

    public byte[] getData() {
        return data;
    }

    public Map<String, String> getProperties() {
        return properties;
    }
}
