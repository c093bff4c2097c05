/*
 * Per-target message built by MessagingService from MessageDetails; senders read its data as a
 * fresh stream and its properties through the target config.
 */
package fi.valnotia.basics.spring.messaging.entity;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Map;
import java.util.Optional;

/**
 * A message on its way to one target: its type, data and the properties given for it.
 */
public class Message {

    private final String messageType;
    private final byte[] data;
    private final MessageTargetConfig messageTargetConfig;

    public Message(String messageType, byte[] data, Map<String, String> properties) {
        this.messageType = messageType;
        // Null data becomes an empty array, so getDataStream always returns a readable, possibly
        // empty, stream.
        this.data = data != null ? data : new byte[0];
        this.messageTargetConfig = new MessageTargetConfig(properties);
    }

    public String getMessageType() {
        return messageType;
    }

    public MessageTargetConfig getMessageTargetConfig() {
        return messageTargetConfig;
    }

    /**
     * Each call returns a new stream from the start of the data, so several reads do not
     * interfere.
     */
    public InputStream getDataStream() {
        return new ByteArrayInputStream(data);
    }

    /**
     * Named properties a sender reads for the message.
     */
    public static class MessageTargetConfig {

        private final Map<String, String> properties;

        public MessageTargetConfig(Map<String, String> properties) {
            // Copied into an unmodifiable map; Map.copyOf throws on a null key or value.
            this.properties = properties != null ? Map.copyOf(properties) : Map.of();
        }

        public Optional<String> getProperty(String key) {
            return Optional.ofNullable(properties.get(key));
        }

        public Map<String, String> getProperties() {
            return properties;
        }
    }
}
