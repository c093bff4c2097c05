package fi.valnotia.basics.spring.http;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * Settings of {@link HttpLoggerFilter} under {@code http-logger}.
 */
@Component
@ConfigurationProperties(prefix = "http-logger")
public class HttpLoggerFilterProperties {

    /**
     * Message type of an incoming request whose handler has no {@link MessageType}.
     */
    private String defaultMessageType = "IncomingRequest";

    public String getDefaultMessageType() {
        return defaultMessageType;
    }

    public void setDefaultMessageType(String defaultMessageType) {
        this.defaultMessageType = defaultMessageType;
    }
}
