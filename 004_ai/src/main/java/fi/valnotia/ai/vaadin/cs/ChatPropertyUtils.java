package fi.valnotia.ai.vaadin.cs;

import fi.valnotia.ai.spring.property.IntProperty;
import fi.valnotia.ai.spring.property.StringProperty;

/**
 * Keys for chat properties. Renaming PROPERTY_FAVORITE's key also requires changing the 'favorite'
 * literal in ChatMessageCleaner's delete query. Otherwise favorited chats are no longer kept.
 */
public class ChatPropertyUtils {

    /**
     * Holds only constants, so it is never instantiated.
     */
    private ChatPropertyUtils() {
    }

    /**
     * Chat's summary.
     */
    public static final StringProperty PROPERTY_SUMMARY = new StringProperty("summary");

    /**
     * Chat's fallback summary, used when no summary is available.
     */
    public static final StringProperty PROPERTY_SUMMARY_FALLBACK = new StringProperty("summary_fallback");

    /**
     * Flag to hold if chat has been marked as favorite
     */
    public static final StringProperty PROPERTY_FAVORITE = new StringProperty("favorite");

    /**
     * Rating of the chat.
     */
    public static final IntProperty PROPERTY_RATING = new IntProperty("rating");

    /**
     * User-Agent of the client from which chat has been generated
     */
    public static final StringProperty PROPERTY_USER_AGENT = new StringProperty("user-agent");

    /**
     * Flag to indicate that the chat has been marked as deleted.
     */
    public static final StringProperty PROPERTY_DELETED = new StringProperty("deleted");
}
