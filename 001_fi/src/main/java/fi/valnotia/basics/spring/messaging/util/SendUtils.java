package fi.valnotia.basics.spring.messaging.util;

import fi.valnotia.basics.spring.messaging.entity.Message;
import fi.valnotia.utils.TagUtils;
import fi.valnotia.utils.TagUtils.Tag;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Helpers for senders.
 */
public final class SendUtils {

    private SendUtils() {
    }

    /**
     * Replaces ${Timestamp}, ${MessageType} and ${Name} of each message property in the text.
     */
    public static String replaceTags(String text, Message message) {
        List<Tag> tags = new ArrayList<>();
        tags.add(TagUtils.TIMESTAMP);
        tags.add(TagUtils.tag("MessageType", message.getMessageType()));
        message.getMessageTargetConfig().getProperties().forEach((name, value) -> tags.add(TagUtils.tag(name, value)));
        return TagUtils.replaceTags(text, tags.toArray(Tag[]::new));
    }

    /**
     * A new stream of the message data.
     */
    public static InputStream createDataStream(Message message) {
        return message.getDataStream();
    }
}
