/*
 * Turns a list of chats into one downloadable text export, either a JSON dump of the chat objects
 * or a Markdown transcript for the given date range. The export type picks the branch: FULL_JSON
 * goes to the shared Jackson mapper, and every other type builds Markdown in one StringBuilder.
 * Only the FULL type adds per-prompt details under user messages. The class holds no mutable state
 * and has only static methods.
 */
package fi.valnotia.ai.vaadin.cs.admin;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.io.JsonStringEncoder;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import fi.valnotia.ai.vaadin.cs.component.i18n.VaadinTranslations;
import fi.valnotia.ai.vaadin.cs.entity.Chat;
import fi.valnotia.ai.vaadin.cs.entity.ChatMessage;
import fi.valnotia.ai.vaadin.cs.entity.Prompt;
import fi.valnotia.ai.vaadin.cs.view.AdminBaseView;
import fi.valnotia.utils.DateUtils;

import java.time.LocalDate;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChatExportGenerator {

    private static final Logger LOG = LoggerFactory.getLogger(ChatExportGenerator.class);
    /**
     * Built once and shared by all calls. Java time values are written as ISO text rather than
     * numeric timestamps, the JDK 8 module covers types such as Optional, and output is
     * pretty-printed.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .registerModule(new JavaTimeModule())
            .registerModule(new Jdk8Module())
            .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
            .enable(SerializationFeature.INDENT_OUTPUT);

    private ChatExportGenerator() {}

    /**
     * Callers pass translations only for the empty-list message. For non-JSON exports the two
     * dates appear only in the heading and are not used to filter the chats, so the list must
     * already be limited to the range.
     */
    public static String generateChatExport(List<Chat> chats, LocalDate startDate, LocalDate endDate,
            AdminBaseView.ExportType type, VaadinTranslations t) {
        if (type == AdminBaseView.ExportType.FULL_JSON) {
            return generateChatExportJson(chats);
        } else {
            StringBuilder builder = new StringBuilder()
                    .append("# Chats between: ")
                    .append(startDate.format(DateUtils.FORMAT_DATE_FI))
                    .append(" - ")
                    .append(endDate.format(DateUtils.FORMAT_DATE_FI))
                    .append("\n\n");

            if (chats.isEmpty()) {
                builder.append(t.getTranslation("view.admin.export.noChatsFound"));
            } else {
                builder.append("%d chats in total\n\n".formatted(chats.size()));

                // Chats are numbered from 1 in list order, so three chats become headings "Chat 1"
                // through "Chat 3".
                for (int i = 0; i < chats.size(); i++) {
                    Chat chat = chats.get(i);
                    builder.append("### Chat %d: ".formatted(i + 1))
                            .append(chat.getSummary() != null ? chat.getSummary() : "")
                            .append("\n\n");

                    for (ChatMessage chatMessage : chat.getChatMessages()) {
                        builder.append("**").append(chatMessage.getRole()).append("** (")
                                .append(chatMessage.getSendTime().format(DateUtils.FORMAT_DATE_TIME_FI))
                                .append("): ")
                                .append("\n")
                                .append(chatMessage.getMessage())
                                .append("\n");
                        // Prompt details appear only for FULL exports and only under USER messages
                        // that carry a prompt. Any other non-JSON type shows just role, time and
                        // text for each message.
                        if (type == AdminBaseView.ExportType.FULL
                                && chatMessage.getRole() == ChatMessage.ChatMessageRole.USER) {
                            Prompt prompt = chatMessage.getPrompt();
                            if (prompt != null) {
                                builder.append("\n")
                                        .append("**PROMPT**: ")
                                        .append(prompt.getPrompt())
                                        .append("\n\n")
                                        .append("Token count: ")
                                        .append(prompt.getTokenCount())
                                        .append("\n")
                                        .append("Chat rating: ")
                                        .append(Optional.ofNullable(chat.getChatRating())
                                                .map(r -> r.toString()).orElse("-"))
                                        .append("\n");
                            }
                        }
                        // Leaves a blank line after each message.
                        builder.append("\n");
                    }

                    // The horizontal rule closes each chat block.
                    builder.append("---\n");
                }
            }

            return builder.toString();
        }
    }

    /**
     * Serializes the whole list as one JSON array.
     */
    private static String generateChatExportJson(List<Chat> chats) {
        try {
            return MAPPER.writeValueAsString(chats);
        } catch (JsonProcessingException e) {
            LOG.error("Error generating JSON chat export", e);
            // On failure the caller still gets a JSON object. The message is escaped with
            // Jackson's string encoder so that quotes or backslashes inside it keep the document
            // valid, and a null message is written as the text "null".
            return "{\n\t\"error\": \"Error generating JSON chat export\",\n\t\"message\": \"%s\"\n}\n"
                    .formatted(new String(JsonStringEncoder.getInstance().quoteAsString(String.valueOf(e.getMessage()))));
        }
    }



}
