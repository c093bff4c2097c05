package fi.valnotia.basics.spring.log;

import fi.valnotia.basics.spring.log.entity.MessageLog;
import fi.valnotia.basics.spring.util.MessageChainUtils;
import fi.valnotia.utils.GzipUtils;

import java.time.OffsetDateTime;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Stores logged HTTP exchanges as {@link MessageLog} rows.
 */
@Service
public class MessageLogService {

    private static final Logger LOG = LoggerFactory.getLogger(MessageLogService.class);

    private final MessageLogRepository messageLogRepository;

    public MessageLogService(MessageLogRepository messageLogRepository) {
        this.messageLogRepository = messageLogRepository;
    }

    /**
     * Starts the log of an exchange in the current context: it takes the context's message chain
     * id and log metadata, over which the given metadata is put. Nothing is stored yet.
     */
    public MessageLog createLog(String messageType, Map<String, String> metadata, OffsetDateTime startTime, String uri, String respondingSystem) {
        MessageLog log = new MessageLog(messageType, MessageChainUtils.getMessageChainId(), startTime, uri, respondingSystem);
        Map<String, String> values = new LinkedHashMap<>(LogMetadataAttribute.listActiveValues());
        if (metadata != null) {
            values.putAll(metadata);
        }
        log.addMetadata(values);
        return log;
    }

    /**
     * Stores the log with its status and bodies, gzipping the bodies (null for a body not
     * logged or empty). A failure is only logged, so it never fails the exchange itself.
     */
    public void store(MessageLog log, Integer statusCode, byte[] requestBody, byte[] responseBody) {
        try {
            log.setStatusCode(statusCode);
            log.setRequestMessage(zip(requestBody));
            log.setResponseMessage(zip(responseBody));
            messageLogRepository.save(log);
        } catch (RuntimeException e) {
            LOG.warn("Failed storing message log of {} {}", log.getMessageType(), log.getUri(), e);
        }
    }

    private static byte[] zip(byte[] body) {
        return body != null && body.length > 0 ? GzipUtils.zip(body) : null;
    }
}
