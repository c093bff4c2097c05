package fi.valnotia.basics.spring.messaging.sender;

import fi.valnotia.basics.spring.messaging.SendResult;
import fi.valnotia.basics.spring.messaging.entity.Message;

import java.net.URI;
import java.util.Set;

/**
 * A transport for messages. {@link fi.valnotia.basics.spring.messaging.MessagingService} hands a
 * message to the sender whose protocols contain the scheme of the target URI.
 */
public interface Sender {

    SendResult send(Message message, URI uri);

    Set<String> getSupportedProtocols();
}
