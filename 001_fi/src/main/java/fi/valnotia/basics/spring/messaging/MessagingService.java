package fi.valnotia.basics.spring.messaging;

import fi.valnotia.basics.spring.messaging.entity.Message;
import fi.valnotia.basics.spring.messaging.model.MessageDetails;
import fi.valnotia.basics.spring.messaging.sender.Sender;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.context.properties.bind.Bindable;
import org.springframework.boot.context.properties.bind.Binder;
import org.springframework.core.ResolvableType;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Service;

/**
 * Sends messages by type. The targets of a message type are URIs listed in the settings, e.g.
 * <pre>
 * messaging:
 *   targets:
 *     ChatReport:
 *       - azure-mailto:a@example.com,b@example.com?subject=Report
 * </pre>
 * Each target goes through the {@link Sender} bean whose protocols contain the URI's scheme.
 */
@Service
public class MessagingService {

    private static final Logger LOG = LoggerFactory.getLogger(MessagingService.class);

    private static final String TARGETS_PROPERTY = "messaging.targets";
    private static final Bindable<Map<String, List<String>>> TARGETS_TYPE = Bindable.of(ResolvableType.forClassWithGenerics(Map.class,
            ResolvableType.forClass(String.class), ResolvableType.forClassWithGenerics(List.class, String.class)));

    private final ObjectProvider<Sender> senders;
    private final Environment environment;

    public MessagingService(ObjectProvider<Sender> senders, Environment environment) {
        this.senders = senders;
        this.environment = environment;
    }

    /**
     * Sends the message to every target configured for the type. The result is a success only
     * when every target succeeded; it is an error when the type has no targets.
     */
    public SendResult send(String messageType, MessageDetails details) {
        List<String> targets = Binder.get(environment).bind(TARGETS_PROPERTY, TARGETS_TYPE)
                .map(m -> m.get(messageType))
                .orElse(null);
        if (targets == null || targets.isEmpty()) {
            LOG.warn("No targets configured for message type {} ({}.{})", messageType, TARGETS_PROPERTY, messageType);
            return SendResult.error("No targets configured for message type %s", messageType);
        }

        List<String> errors = new ArrayList<>();
        for (String target : targets) {
            URI uri = URI.create(target.trim());
            Sender sender = senders.orderedStream()
                    .filter(s -> s.getSupportedProtocols().contains(uri.getScheme()))
                    .findFirst()
                    .orElse(null);
            SendResult result = sender != null
                    ? sender.send(new Message(messageType, details.getData(), details.getProperties()), uri)
                    : SendResult.error("No sender for protocol %s", uri.getScheme());
            if (!result.isSuccess()) {
                LOG.warn("Sending {} to {} failed: {}", messageType, uri.getScheme(), result.getMessage());
                errors.add(result.getMessage());
            }
        }
        return errors.isEmpty() ? SendResult.success() : SendResult.error(String.join("; ", errors));
    }
}
