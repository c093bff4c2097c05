/*
 * Exports chats from a time range as Markdown, as a JSON array or as a two-sheet Excel report, and
 * exports token usage logs as an Excel sheet. The public generate methods pick a generator by
 * export type, and each generator pulls a stream of chats from fetchChats, walks it once with an
 * iterator and writes straight to the caller's OutputStream. The Excel paths share CellFormat
 * styles made once per workbook: generateHeaderRow fills row 0, and createContentCells fills later
 * rows, choosing the cell type from each value's Java type. The report writes one row per chat and
 * at the same time folds each chat into a per-view AggregatedAnalyticsData; only after the chat
 * sheet is finished does it write the analytics sheet. The repository streams are read inside the
 * read-only transaction opened by the public methods and are closed with try-with-resources.
 */
package fi.valnotia.ai.vaadin.cs.admin;

import fi.valnotia.ai.spring.chat.event.AssistantEvent;
import fi.valnotia.ai.spring.chat.event.ChatEvent;
import fi.valnotia.ai.spring.chat.event.ChatEventWrapper;
import fi.valnotia.ai.spring.chat.event.ConversationEvent;
import fi.valnotia.ai.spring.chat.event.SimpleUserEvent;
import fi.valnotia.ai.spring.chat.persistence.ChatRepository;
import fi.valnotia.ai.spring.chat.persistence.entity.Chat;
import fi.valnotia.ai.spring.chat.persistence.entity.ChatTurn;
import fi.valnotia.ai.spring.chat.persistence.entity.UserIdentity;
import fi.valnotia.ai.spring.log.entity.TokenLogRequest;
import fi.valnotia.ai.vaadin.cs.ChatPropertyUtils;
import fi.valnotia.ai.vaadin.cs.CustomTokenLogRepository;
import fi.valnotia.ai.vaadin.cs.component.i18n.VaadinTranslations;
import fi.valnotia.ai.vaadin.cs.util.ChatUtils;
import fi.valnotia.ai.vaadin.cs.view.AdminBaseView;
import fi.valnotia.utils.DateUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.SerializationFeature;
import tools.jackson.databind.cfg.DateTimeFeature;
import tools.jackson.databind.json.JsonMapper;

/**
 * Service for creating chat exports using Apache POI streaming workbooks.
 */
@Service
public class ChatExportService {

    /**
     * Only the JSON and Markdown paths log here, when serialization or writing fails.
     */
    private static final Logger LOG = LoggerFactory.getLogger(ChatExportService.class);

    /**
     * Dates are written as text rather than numeric timestamps, and output is indented. The mapper
     * is built once and shared by every JSON export, one writeValueAsString call per chat.
     */
    private static final JsonMapper MAPPER = JsonMapper.builder()
            .disable(DateTimeFeature.WRITE_DATES_AS_TIMESTAMPS)
            .enable(SerializationFeature.INDENT_OUTPUT)
            .build();

    /**
     * Column order must match the list returned by generateChatRowData. generateExcelExport also
     * reads positions 8 and 9 of that list as the user and assistant message counts. Widths are in
     * characters.
     */
    private static final List<HeaderConfig> EXPORT_HEADERS = List.of(
            new HeaderConfig("Chat date time", 20),
            new HeaderConfig("App version", 20),
            new HeaderConfig("First user message", 30),
            new HeaderConfig("First assistant response", 30),
            new HeaderConfig("Summary", 30),
            new HeaderConfig("View", 20),
            new HeaderConfig("LLM model", 14),
            new HeaderConfig("Chat messages", 30),
            new HeaderConfig("User message count", 14),
            new HeaderConfig("Assistant message count", 14),
            new HeaderConfig("Total message count", 14),
            new HeaderConfig("Chat rating", 14),
            new HeaderConfig("User-agent", 14),
            new HeaderConfig("Is deleted", 14)
    );

    /**
     * Column order must match the ten values written for each view in
     * generateStreamingAnalyticsSheet.
     */
    private static final List<HeaderConfig> ANALYTICS_HEADERS = List.of(
            new HeaderConfig("Start date", 20),
            new HeaderConfig("End date", 20),
            new HeaderConfig("View", 20),
            new HeaderConfig("LLM model", 14),
            new HeaderConfig("Chat count", 14),
            new HeaderConfig("Distinct users", 14),
            new HeaderConfig("Average user message count", 14),
            new HeaderConfig("Average assistant message count", 14),
            new HeaderConfig("Average total message count", 14),
            new HeaderConfig("Average chat rating", 14)
    );

    /**
     * Column order must match the nine values added for each token log in exportTokenUsage.
     */
    private static final List<HeaderConfig> TOKEN_EXPORT_HEADERS = List.of(
            new HeaderConfig("Timestamp", 20),
            new HeaderConfig("Message chain id", 20),
            new HeaderConfig("Model name", 20),
            new HeaderConfig("Provider", 20),
            new HeaderConfig("Modality", 20),
            new HeaderConfig("Direction", 20),
            new HeaderConfig("Token type", 20),
            new HeaderConfig("Token type detail", 20),
            new HeaderConfig("Token count", 20)
    );

    /**
     * The lookup uses the exact runtime class, so any other ConversationEvent class gets no role
     * and is counted in neither message total.
     */
    private static final Map<Class<? extends ChatEvent>, String> EVENT_TO_ROLE =
            Map.of(SimpleUserEvent.class, "USER", AssistantEvent.class, "ASSISTANT");

    private final ChatRepository chatRepository;
    private final CustomTokenLogRepository tokenLogRepository;

    @Autowired
    public ChatExportService(final ChatRepository chatRepository,
                             final CustomTokenLogRepository tokenLogRepository) {
        this.chatRepository = chatRepository;
        this.tokenLogRepository = tokenLogRepository;
    }

    /**
     * Passes null chat types, which fetchChats treats as no tool filter.
     */
    @Transactional(readOnly = true)
    public void generate(final LocalDateTime startTime,
                         final LocalDateTime endTime,
                         final AdminBaseView.ExportType type,
                         final VaadinTranslations t,
                         final OutputStream out) throws IOException {
        generate(startTime, endTime, type, t, out, null);
    }

    /**
     * A null or empty chatTypes list exports chats of every tool; otherwise only chats whose tool
     * is in the list are exported.
     */
    @Transactional(readOnly = true)
    public void generate(final LocalDateTime startTime,
                         final LocalDateTime endTime,
                         final AdminBaseView.ExportType type,
                         final VaadinTranslations t,
                         final OutputStream out,
                         final List<String> chatTypes) throws IOException {
        switch (type) {
            case MARKDOWN -> generateMarkdownExport(out, startTime, endTime, t, chatTypes);
            case FULL_JSON -> generateJsonExport(out, startTime, endTime, chatTypes);
            case REPORT -> generateExcelExport(out, startTime, endTime, chatTypes);
            // Any other export type fails before anything is written to out.
            default -> throw new IllegalArgumentException("Unsupported export type: %s".formatted(type));
        }
    }

    /**
     * Writes one row per token log entry rather than one per request, so the request's timestamp,
     * chain id and model repeat on each of its rows. An IOException is rethrown unchecked.
     */
    @Transactional(readOnly = true)
    public void exportTokenUsage(final OutputStream out,
                                 final OffsetDateTime startTime,
                                 final OffsetDateTime endTime) {
        // The streaming workbook keeps a window of 100 rows in memory and flushes older rows to
        // temporary storage. The log stream is closed along with it.
        try (final SXSSFWorkbook workbook = new SXSSFWorkbook(100);
             final Stream<TokenLogRequest> logs = tokenLogRepository
                     .findByTimestampBetweenOrderByTimestampAsc(startTime, endTime)) {
            final var exportSheet = workbook.createSheet("Token usage");
            final var cellFormat = new CellFormat(workbook);
            generateHeaderRow(TOKEN_EXPORT_HEADERS, exportSheet, cellFormat.headerStyle());
            // An AtomicInteger is used because the lambdas cannot change a local int. It starts at
            // 1 because the header takes row 0: a request with three logs followed by one with two
            // fills rows 1 to 5.
            final AtomicInteger row = new AtomicInteger(1);
            logs.forEach(req -> req.getTokenLogs()
                    .forEach(log -> {
                        final List<Object> rowData = new ArrayList<>(9);
                        // The timestamp is written as formatted text, so it lands in a text cell,
                        // not a date-typed cell as in the chat export.
                        rowData.add(req.getTimestamp().format(DateUtils.FORMAT_DATE_TIME_FI));
                        rowData.add(req.getMessageChainId());
                        rowData.add(req.getModel().name());
                        // Models without a provider get an empty Provider cell.
                        rowData.add(req.getModel().provider().orElse(""));
                        rowData.add(log.getModality().name());
                        rowData.add(log.getDirection().name());
                        rowData.add(log.getTokenType().name());
                        rowData.add(log.getTokenTypeDetail());
                        rowData.add(log.getTokenCount());

                        createContentCells(exportSheet.createRow(row.getAndIncrement()), rowData, cellFormat);
                    }));
            // Written only after every row has been created, because the streaming workbook
            // produces the file in one pass.
            workbook.write(out);
        } catch (IOException e) {
            throw new RuntimeException("Error exporting token usage", e);
        }
    }

    /**
     * Builds the report workbook: first the "Chat export" sheet, one row per chat, then the "Chat
     * analytics" sheet built from the totals gathered during that single pass.
     */
    private void generateExcelExport(final OutputStream out,
                                   final LocalDateTime startTime,
                                   final LocalDateTime endTime,
                                   final List<String> chatTypes) throws IOException {

        try (final SXSSFWorkbook workbook = new SXSSFWorkbook(100);
             final Stream<Chat> chats = fetchChats(startTime, endTime, chatTypes)) {
            // Streaming aggregators to avoid buffering all chats. A TreeMap keeps analytics rows sorted by view.
            final Map<String, AggregatedAnalyticsData> analyticsData = new TreeMap<>();
            final CellFormat cellFormat = new CellFormat(workbook);

            final var exportSheet = workbook.createSheet("Chat export");
            generateHeaderRow(EXPORT_HEADERS, exportSheet, cellFormat.headerStyle());

            // Counts the data rows written so far. Each row goes to rowIndex + 1 because the
            // header takes row 0.
            int rowIndex = 0;
            // Stream chats
            final Iterator<Chat> chatIterator = chats.iterator();

            while (chatIterator.hasNext()) {
                final Chat chat = chatIterator.next();

                // The same list fills the sheet row and supplies the message counts for the
                // analytics below, so the events are walked only once per chat.
                final List<Object> rowData = generateChatRowData(chat);

                createContentCells(exportSheet.createRow(rowIndex + 1), rowData, cellFormat);

                rowIndex++;

                // Collect analytics data from rowData and the chat
                final String chatType = Optional.ofNullable(chat.getTool()).orElse("Unknown");
                // The Long casts depend on positions 8 and 9 of generateChatRowData's list.
                // Reordering that list breaks these casts. The rating is passed only when present,
                // so unrated chats do not lower the average.
                analyticsData.computeIfAbsent(chatType, k -> new AggregatedAnalyticsData())
                        .addChat(
                                getLlmModel(chat),
                                Optional.ofNullable(chat.getUserIdentity())
                                        .map(UserIdentity::getId)
                                        .orElse(null),
                                (Long) rowData.get(8),  // User message count
                                (Long) rowData.get(9),  // Assistant message count
                                chat.getMetadata(ChatPropertyUtils.PROPERTY_RATING).orElse(null)  // Rating
                        );
            }

            // Runs after the loop because it needs every chat aggregated. It also makes the
            // analytics sheet the second tab.
            generateStreamingAnalyticsSheet(analyticsData, startTime, endTime, workbook, cellFormat);

            // Write the workbook
            workbook.write(out);
        }
    }

    /**
     * Writes one row per view, in the TreeMap's sorted key order. An empty map leaves only the
     * header row. The total average is the sum of two rounded averages: user 1.5 rounds to 2 and
     * assistant 2.5 rounds to 3, giving 5 where the unrounded total is 4.
     */
    private static void generateStreamingAnalyticsSheet(final Map<String, AggregatedAnalyticsData> analyticsData,
                                                  final LocalDateTime startTime,
                                                  final LocalDateTime endTime,
                                                  final Workbook workbook,
                                                  final CellFormat cellFormat) {
        final Sheet sheet = workbook.createSheet("Chat analytics");
        generateHeaderRow(ANALYTICS_HEADERS, sheet, cellFormat.headerStyle());

        int rowIndex = 0;
        for (Map.Entry<String, AggregatedAnalyticsData> entry : analyticsData.entrySet()) {
            final String chatType = entry.getKey();
            final AggregatedAnalyticsData data = entry.getValue();

            createContentCells(sheet.createRow(rowIndex + 1), List.of(
                    startTime.toLocalDate(),
                    endTime.toLocalDate(),
                    chatType,
                    data.getModelInformation(),
                    data.getChatCount(),
                    data.getDistinctUserCount(),
                    data.getAverageUserMessageCount(),
                    data.getAverageAssistantMessageCount(),
                    data.getAverageUserMessageCount() + data.getAverageAssistantMessageCount(),
                    data.getAverageRating()
            ), cellFormat);
            rowIndex++;
        }
    }

    /**
     * Walks the chat's conversation events once. It keeps the first user and first assistant
     * messages, builds a "ROLE: text" transcript with blank lines between entries, and counts each
     * role. Null messages are treated as empty. The returned 14 values follow EXPORT_HEADERS.
     */
    private static List<Object> generateChatRowData(final Chat chat) {
        String firstUserMessage = "";
        String firstAssistantResponse = "";
        final StringBuilder allMessagesBuilder = new StringBuilder();
        long userMessageCount = 0;
        long assistantMessageCount = 0;
        boolean foundFirstUser = false;
        boolean foundFirstAssistant = false;

        // Events are handled in the order listEvents returns them, which decides which message
        // counts as first.
        for (final ConversationEvent chatEvent : chat.listEvents(ConversationEvent.class)) {
            final String role = EVENT_TO_ROLE.get(chatEvent.getClass());
            final String message = chatEvent.message();
            final String safeMessage = message != null ? message : "";

            // First user message
            if (!foundFirstUser && "USER".equals(role)) {
                firstUserMessage = safeMessage;
                foundFirstUser = true;
            }

            // First assistant response
            if (!foundFirstAssistant && "ASSISTANT".equals(role)) {
                firstAssistantResponse = safeMessage;
                foundFirstAssistant = true;
            }

            // All messages
            if (!allMessagesBuilder.isEmpty()) {
                allMessagesBuilder.append("\n\n");
            }

            // Each message is cut separately: a 12,000-character message keeps its first 10,000
            // characters plus "... [truncated]". cleanTextValue later limits the whole cell to
            // 32,767 characters.
            final String truncatedMessage = safeMessage.length() > 10000
                    ? safeMessage.substring(0, 10000) + "... [truncated]"
                    : safeMessage;
            allMessagesBuilder.append(role).append(": ").append(truncatedMessage);

            // Message counts
            if ("USER".equals(role)) {
                userMessageCount++;
            } else if ("ASSISTANT".equals(role)) {
                assistantMessageCount++;
            }
        }

        // A missing rating shows as 0 here, while the analytics sheet skips unrated chats. A chat
        // with no ratings shows 0 on this sheet but does not change the average rating.
        return List.of(
                chat.getCreationTime(),
                getAppVersion(chat).orElse(""),
                firstUserMessage,
                firstAssistantResponse,
                chat.getMetadata(ChatPropertyUtils.PROPERTY_SUMMARY).orElse(""),
                Optional.ofNullable(chat.getTool()).orElse("Unknown"),
                getLlmModel(chat),
                allMessagesBuilder.toString(),
                userMessageCount,
                assistantMessageCount,
                userMessageCount + assistantMessageCount,
                chat.getMetadata(ChatPropertyUtils.PROPERTY_RATING).orElse(0),
                chat.getMetadata(ChatPropertyUtils.PROPERTY_USER_AGENT).orElse(""),
                chat.getMetadata(ChatPropertyUtils.PROPERTY_DELETED).orElse("")
        );
    }

    /**
     * Takes the app version of the first chat turn. A chat with no turns gives an empty Optional,
     * which the caller turns into "".
     */
    private static Optional<String> getAppVersion(final Chat chat) {
        return chat.getChatTurns().stream()
                .map(ChatTurn::getAppVersion)
                .findFirst();
    }

    /**
     * Labels each turn's model as "name (provider)", or just the name when there is no provider,
     * and skips turns without a model. No labels gives "", one distinct label gives that label,
     * and more gives "multiple". For example, three turns on the same model and provider produce
     * one label.
     */
    private static String getLlmModel(final Chat chat) {
        final Set<String> models = chat.getChatTurns().stream()
                .map(ChatTurn::getModel)
                .filter(Objects::nonNull)
                .map(m -> m
                        .provider()
                        .map(p -> "%s (%s)".formatted(m.name(), p))
                        .orElse(m.name()))
                .collect(Collectors.toSet());
        if (models.isEmpty()) {
            return "";
        }
        if (models.size() == 1) {
            return models.iterator().next();
        }
        return "multiple";
    }

    /**
     * Cell i gets data.get(i), so the column order is the list order.
     */
    private static void createContentCells(final Row row,
                                         final List<Object> data,
                                         final CellFormat cellFormat) {
        for (int i = 0; i < data.size(); i++) {
            createContentCell(row, data.get(i), i, cellFormat);
        }

    }

    /**
     * The cell is created first. An Optional is unwrapped by recursing with its value at the same
     * index, which creates the cell again; an empty Optional leaves the blank cell. Dates and
     * date-times get the date styles, and everything else gets the content style.
     */
    private static void createContentCell(final Row row,
                                   final Object value,
                                   final int contentCellIndex,
                                         final CellFormat cellFormat) {

        final Cell cell = row.createCell(contentCellIndex);
        if (value instanceof final Optional<?> optionalValue) {
            optionalValue.ifPresent(val -> createContentCell(row, val, contentCellIndex, cellFormat));
        } else if (value instanceof final LocalDate date) {
            cell.setCellValue(date);
            cell.setCellStyle(cellFormat.dateStyle());
        }else if (value instanceof final LocalDateTime dateTime) {
            cell.setCellValue(dateTime);
            cell.setCellStyle(cellFormat.dateTimeStyle());
        } else {
            // Integer and Long are widened to double because numeric cells store doubles. Other
            // types, such as Boolean or strings, fall through to text.
            if (value instanceof final Integer intValue) {
                cell.setCellValue(Double.valueOf(intValue));
            } else if (value instanceof final Long longValue) {
                cell.setCellValue(Double.valueOf(longValue));
            } else if (value instanceof final Double doubleValue) {
                cell.setCellValue(doubleValue);
            } else {
                cell.setCellValue(cleanTextValue(value));
            }
            cell.setCellStyle(cellFormat.contentStyle());
        }
    }

    /**
     * Turns a value into text no longer than 32,767 characters, the most an Excel cell holds. A
     * null value is passed on as null.
     */
    private static String cleanTextValue(final Object value) {
        if (value == null) {
            return null;
        }
        final String text = String.valueOf(value);
        return text.substring(0, Math.min(text.length(), 32767));
    }

    /**
     * Writes the headers into row 0 with the given style. Widths are multiplied by 256 because POI
     * measures column width in 1/256 of a character. A null width keeps the default width.
     */
    private static void generateHeaderRow(final List<HeaderConfig> headers,
                                          final Sheet sheet,
                                          final CellStyle cellStyle) {
        final Row header = sheet.createRow(0);
        for (int i = 0; i < headers.size(); i++) {
            final Cell headerCell = header.createCell(i);
            headerCell.setCellValue(headers.get(i).header());
            headerCell.setCellStyle(cellStyle);

            final HeaderConfig config = headers.get(i);
            if (config.width() != null) {
                sheet.setColumnWidth(i, config.width() * 256);  // Width in characters
            }
        }
    }

    /**
     * Writes a JSON array by hand, one serialized chat per element, so the chats are never all
     * held in memory. No chats gives "[]". A chat that fails to serialize is replaced by an error
     * object, so the array stays well-formed and the export goes on. Closing the writer also
     * closes out.
     */
    private void generateJsonExport(final OutputStream out,
                                    final LocalDateTime startTime,
                                    final LocalDateTime endTime,
                                    final List<String> chatTypes) throws IOException {
        // Resources close in reverse order: the chat stream first, then the writer, whose close
        // flushes its buffered text to out.
        try (var writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
             final Stream<Chat> chats = fetchChats(startTime, endTime, chatTypes)) {
            writer.write("[");
            // Stream chats for JSON export
            final Iterator<Chat> chatIterator = chats.iterator();
            int count = 0;

            while (chatIterator.hasNext()) {
                final Chat chat = chatIterator.next();

                // The comma goes before every element except the first, so there is no trailing
                // comma.
                if (count > 0) {
                    writer.write(",\n");
                }

                try {
                    writer.write(MAPPER.writeValueAsString(chat));
                } catch (JacksonException e) {
                    LOG.error("Error serializing chat to JSON", e);
                    writer.write("{\"error\": \"Failed to serialize chat\"}");
                }

                count++;
            }

            writer.write("]");
        }
    }

    /**
     * Writes a heading with the date range, then either a translated "no chats" message or each
     * chat numbered from 1. An IOException is only logged, so the caller gets whatever was written
     * and no exception.
     */
    private void generateMarkdownExport(final OutputStream out,
                                        final LocalDateTime startTime,
                                        final LocalDateTime endTime,
                                        final VaadinTranslations t,
                                        final List<String> chatTypes) {
        try (var writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
             final Stream<Chat> chatStream = fetchChats(startTime, endTime, chatTypes)) {
            writer.write("# Chats between: %s - %s\n\n".formatted(
                    startTime.toLocalDate().format(DateUtils.FORMAT_DATE_FI),
                    endTime.toLocalDate().format(DateUtils.FORMAT_DATE_FI)
            ));

            int chatCounter = 1;

            final Iterator<Chat> chatIterator = chatStream.iterator();

            // Returning inside the try still closes the writer, which flushes the heading and the
            // message.
            if (!chatIterator.hasNext()) {
                writer.write(t.getTranslation("view.admin.export.noChatsFound"));
                return;
            }

            while (chatIterator.hasNext()) {
                final Chat chat = chatIterator.next();
                writeChatMarkdown(writer, chat, chatCounter);
                chatCounter++;
            }
        } catch (IOException e) {
            LOG.error("Error generating markdown export", e);
        }
    }

    /**
     * Writes one chat as a level-3 heading with its number, a deleted marker and its summary, then
     * the rating or "-", then each user or assistant event with its bold role and timestamp, and
     * ends with a "---" rule.
     */
    private static void writeChatMarkdown(final Writer writer,
                               final Chat chat,
                               final int chatNumber) throws IOException {
        // Boolean.parseBoolean makes only "true", in any letter case, mark the chat as deleted. A
        // missing or other value counts as not deleted.
        final boolean isDeleted = chat.getMetadata(ChatPropertyUtils.PROPERTY_DELETED).map(Boolean::parseBoolean).orElse(false);
        writer.write("### Chat %d%s: ".formatted(chatNumber, isDeleted ? " (deleted)" : ""));
        writer.write(chat.getMetadata(ChatPropertyUtils.PROPERTY_SUMMARY).orElse(""));
        writer.write("\nChat rating: ");
        writer.write(chat.getMetadata(ChatPropertyUtils.PROPERTY_RATING).map(Objects::toString).orElse("-"));
        writer.write("\n");
        writer.write("\n");

        for (final ChatEventWrapper chatEvent : chat.listEventWrappers(ChatUtils.IS_USER_OR_ASSISTANT)) {
            writer.write("**");
            writer.write(EVENT_TO_ROLE.get(chatEvent.event().getClass()));
            writer.write("** (");
            writer.write(chatEvent.timestamp().format(DateUtils.FORMAT_DATE_TIME_FI));
            writer.write("): \n");

            String message = getMessage(chatEvent);
            if (message == null) {
                message = "";
            }
            // A 12,345-character message writes its first 10,000 characters, then a note giving
            // the original length of 12345.
            if (message.length() > 10_000) {
                writer.write(message.substring(0, 10_000));
                writer.write("\n... [message truncated, original length: ");
                writer.write(String.valueOf(message.length()));
                writer.write(" characters]\n");
            } else {
                writer.write(message);
                writer.write("\n");
            }

            writer.write("\n");
        }

        writer.write("---\n");
    }

    /**
     * The times are read as UTC by attaching a zero offset before querying. Both queries return
     * chats ordered by creation time, oldest first.
     */
    private Stream<Chat> fetchChats(final LocalDateTime startTime,
                                    final LocalDateTime endTime,
                                    final List<String> chatTypes) {
        if (chatTypes == null || chatTypes.isEmpty()) {
            return chatRepository.findAllByCreationTimeBetweenOrderByCreationTimeAsc(
                    startTime.atOffset(ZoneOffset.UTC),
                    endTime.atOffset(ZoneOffset.UTC)
            );
        }

        return chatRepository.findAllByCreationTimeBetweenAndToolInOrderByCreationTimeAsc(
                startTime.atOffset(ZoneOffset.UTC),
                endTime.atOffset(ZoneOffset.UTC),
                chatTypes
        );
    }

    /**
     * Returns the message text for the two known event classes and "" for any other event.
     */
    private static String getMessage(final ChatEventWrapper eventWrapper) {
        final ChatEvent event = eventWrapper.event();
        if (event instanceof final SimpleUserEvent ue) {
            return ue.message();
        }
        if (event instanceof final AssistantEvent ae) {
            return ae.message();
        }
        return "";
    }

    /**
     * The four styles are made once per workbook and shared by every cell, instead of a new style
     * per cell, because a workbook holds a limited number of styles.
     */
    private record CellFormat(
            CellStyle headerStyle,
            CellStyle contentStyle,
            CellStyle dateStyle,
            CellStyle dateTimeStyle) {

        /**
         * These are Excel format codes: "mm" means month in "yyyy-mm-dd" and minutes when it
         * follows "hh".
         */
        public CellFormat(final Workbook workbook) {
            this(createHeaderStyle(workbook),
                    createContentStyle(workbook),
                    createDateStyle(workbook, "yyyy-mm-dd"),
                    createDateStyle(workbook, "yyyy-mm-dd hh:mm:ss"));
        }

        /**
         * Wrapping and top alignment match the content style, so date cells line up with wrapped
         * text in the same row.
         */
        private static CellStyle createDateStyle(final Workbook workbook, final String format) {
            final CreationHelper creationHelper = workbook.getCreationHelper();

            final CellStyle dateStyle = workbook.createCellStyle();
            dateStyle.setWrapText(true);
            dateStyle.setVerticalAlignment(VerticalAlignment.TOP);
            dateStyle.setDataFormat(creationHelper.createDataFormat().getFormat(format));
            return dateStyle;
        }

        private static CellStyle createContentStyle(final Workbook workbook) {
            final CellStyle contentStyle = workbook.createCellStyle();
            contentStyle.setWrapText(true);
            contentStyle.setVerticalAlignment(VerticalAlignment.TOP);
            return contentStyle;
        }

        /**
         * Bold 13-point Arial, without the wrapping or alignment of the content styles.
         */
        private static CellStyle createHeaderStyle(final Workbook workbook) {
            final Font font = workbook.createFont();
            font.setFontName("Arial");
            font.setFontHeightInPoints((short) 13);
            font.setBold(true);

            final CellStyle headerStyle = workbook.createCellStyle();
            headerStyle.setFont(font);

            return headerStyle;
        }

    }

    /**
     * A column title with its width in characters. A null width keeps the sheet's default width.
     */
    private record HeaderConfig(
            String header,
            Integer width) {
    }

    /**
     * Helper class to aggregate analytics data in a streaming fashion.
     */
    private static class AggregatedAnalyticsData {
        /**
         * Counts every chat in the view. It is the divisor for both message averages, while the
         * rating average uses ratingCount.
         */
        private int chatCount = 0;
        /**
         * Chats without a user identity add nothing here, so the distinct count can be smaller
         * than the chat count.
         */
        private final Set<Long> distinctUserIds = new HashSet<>();
        /**
         * Holds per-chat model labels. A chat labelled "multiple" adds that literal string as a
         * label.
         */
        private final Set<String> models = new HashSet<>();
        private long totalUserMessages = 0;
        private long totalAssistantMessages = 0;
        private double totalRating = 0.0;
        private int ratingCount = 0;

        /**
         * Called once per exported chat. It adds to the chat count and message totals every time,
         * but adds the user, model and rating only when they are present and non-empty.
         */
        public void addChat(final String model,
                            final Long userId,
                            final long userMessages,
                            final long assistantMessages,
                            final Integer rating) {
            chatCount++;
            if (userId != null) {
                distinctUserIds.add(userId);
            }
            if (model != null && !model.isEmpty()) {
                models.add(model);
            }
            totalUserMessages += userMessages;
            totalAssistantMessages += assistantMessages;
            if (rating != null) {
                totalRating += rating;
                ratingCount++;
            }
        }

        public int getChatCount() {
            return chatCount;
        }

        public long getDistinctUserCount() {
            return distinctUserIds.size();
        }

        /**
         * Rounds to the nearest whole number: 7 user messages over 2 chats is 3.5, which becomes
         * 4. Zero chats gives 0.
         */
        public int getAverageUserMessageCount() {
            return chatCount > 0 ? (int) Math.round((double) totalUserMessages / chatCount) : 0;
        }

        public int getAverageAssistantMessageCount() {
            return chatCount > 0 ? (int) Math.round((double) totalAssistantMessages / chatCount) : 0;
        }

        /**
         * Not rounded, and unrated chats are left out: ratings 4 and 5 plus one unrated chat give
         * 4.5. With no ratings the result is 0.0.
         */
        public double getAverageRating() {
            return ratingCount > 0 ? totalRating / ratingCount : 0.0;
        }

        /**
         * Follows the same rule as getLlmModel, but across chats: no labels gives "", one gives
         * that label, and more than one gives "multiple".
         */
        public String getModelInformation() {
            if (models.isEmpty()) {
                return "";
            }
            return models.size() > 1 ? "multiple" : models.iterator().next();
        }
    }

}
