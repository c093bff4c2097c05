/*
 * Builds an xlsx workbook from a list of chats and writes it to a caller-supplied stream.
 * generateChatReport creates one workbook and one set of shared cell styles, then fills the
 * per-chat "Chat export" sheet, then the grouped "Chat analytics" sheet, and only then writes.
 * Each sheet first gets its header row from a header list; data rows follow from row 1. Each data
 * value goes through createContentCells and createContentCell, which choose the cell type and
 * style from the value's Java type. Column meaning comes only from position, so each header list
 * must stay in step with the value list built for its sheet.
 */
package fi.valnotia.ai.vaadin.admin;

import fi.valnotia.ai.vaadin.entity.Chat;
import fi.valnotia.ai.vaadin.entity.ChatMessage;

import java.io.IOException;
import java.io.OutputStream;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Utility to generate a chat report as an xlsx file.
 * <p>
 * It may be used in the format
 * {@code ChatReportGenerator.generateChatReport(chats, startDate, endDate,
 * response.getOutputStream())} from e.g. a {@code Servlet} with the xlsx mime
 * type {@code application/vnd.openxmlformats-officedocument.spreadsheetml.sheet}
 * </p>
 */
public class ChatReportGenerator {

    /**
     * Columns of the export sheet, in the same order as the value list built in
     * generateChatExportSheet; a width is in characters, and a header without one is auto-sized.
     */
    private static final List<HeaderConfig> EXPORT_HEADERS = List.of(
        // Metadata
        new HeaderConfig("Chat date time"),
        new HeaderConfig("First user message", 30),
        new HeaderConfig("First assistant response", 30),
        new HeaderConfig("Summary", 30),
        new HeaderConfig("View", 20),
        new HeaderConfig("LLM model", 14),
        // Message data
        new HeaderConfig("Chat messages", 30),
        new HeaderConfig("User message count"),
        new HeaderConfig("Assistant message count"),
        new HeaderConfig("Total message count"),
        // Token count
        new HeaderConfig("Token count"),
        // Chat rating
        new HeaderConfig("Chat rating"));

    /**
     * Columns of the analytics sheet, matching by position the value list built in
     * generateChatAnalyticsSheet.
     */
    private static final List<HeaderConfig> ANALYTICS_HEADERS = List.of(
        new HeaderConfig("Start date", 20),
        new HeaderConfig("End date", 20),
        new HeaderConfig("View", 20),
        new HeaderConfig("LLM model", 14),
        new HeaderConfig("Chat count"),
        new HeaderConfig("Distinct users"),
        new HeaderConfig("Average user message count"),
        new HeaderConfig("Average assistant message count"),
        new HeaderConfig("Average total message count"),
        new HeaderConfig("Total token count"),
        new HeaderConfig("Average chat rating"));

    private ChatReportGenerator () {

    }

    public static void generateChatReport (List<Chat> chats, 
                                           LocalDate startDate,
                                           LocalDate endDate,
                                           OutputStream out) throws IOException {
        // try-with-resources closes the workbook even when building a sheet or writing throws.
        try (Workbook workbook = new XSSFWorkbook()) {
            // Styles are built once and shared by every cell, so the workbook holds the same four
            // styles however many rows are written.
            CellFormat cellFormat = new CellFormat(workbook);

            // First sheet
            generateChatExportSheet(chats, workbook, cellFormat);

            // Second sheet
            generateChatAnalyticsSheet(chats, startDate, endDate, workbook, cellFormat);

            // Writing happens only after both sheets are complete; the export sheet was created
            // first, so it is the first tab.
            workbook.write(out);
        }
    }

    private static void generateChatAnalyticsSheet (List<Chat> chats,
                                                    LocalDate startDate,
                                                    LocalDate endDate,
                                                    Workbook workbook,
                                                    CellFormat cellFormat) {
        Sheet sheet = workbook.createSheet("Chat analytics");
        generateHeaderRow(ANALYTICS_HEADERS, sheet, cellFormat.headerStyle());
        // Groups chats by type, then by model; the TreeMap sorts the types alphabetically, but the
        // models within a type come in the inner map's unspecified order. Collectors.groupingBy
        // throws NullPointerException for a null key, so every chat needs a non-null type;
        // getLlmModel never returns null.
        TreeMap<String, Map<String, List<Chat>>> chatsByTypeAndModel = new TreeMap<>(
            chats
                    .stream()
                    .collect(
                        Collectors.groupingBy(
                            Chat::getChatType,
                            Collectors.groupingBy(ChatReportGenerator::getLlmModel))));
        // Counts data rows only, since row 0 holds the headers; each group is written to row
        // rowIndex + 1.
        int rowIndex = 0;
        for (String type : chatsByTypeAndModel.keySet()) {
            for (String model : chatsByTypeAndModel.get(type).keySet()) {
                List<Chat> chatEntries = chatsByTypeAndModel
                        .get(type)
                        .get(model);
                // Both averages are already rounded, and the total column adds the rounded values.
                // For averages of 1.5 and 2.5, that gives 2 + 3 = 5 rather than the true 4.
                int averageUserMessageCount = calculateAverageMessageCount(
                    chatEntries,
                    ChatMessage.ChatMessageRole.USER);
                int averageAssistantMessageCount = calculateAverageMessageCount(
                    chatEntries,
                    ChatMessage.ChatMessageRole.ASSISTANT);
                // Distinct users is the size of the set of usernames in the group, so repeat chats
                // by one user count once. The dates get the date style through createContentCell.
                createContentCells(
                    sheet.createRow(rowIndex + 1),
                    List.of(
                        startDate,
                        endDate,
                        type,
                        model,
                        chatEntries.size(),
                        chatEntries
                                .stream()
                                .map(Chat::getUsername)
                                .collect(Collectors.toSet())
                                .size(),
                        averageUserMessageCount,
                        averageAssistantMessageCount,
                        averageUserMessageCount + averageAssistantMessageCount,
                        calculateTotalTokenCount(chatEntries),
                        calculateAverageChatRating(chatEntries)),
                    cellFormat);
                ++rowIndex;
            }
        }
    }

    /**
     * Adds up token counts of USER and ASSISTANT messages in every chat of the group, treating a
     * null count as 0; SYSTEM and ERROR messages are left out.
     */
    private static int calculateTotalTokenCount (List<Chat> chats) {
        return chats
            .stream()
            .map(
                chat -> chat.getChatMessages()
                        .stream()
                        .filter(
                            cm -> cm.getRole() == ChatMessage.ChatMessageRole.USER || cm.getRole() == ChatMessage.ChatMessageRole.ASSISTANT)
                        .toList())
            .flatMap(Collection::stream)
            .mapToInt(
                cm -> cm.getTokenCount() != null
                        ? cm.getTokenCount()
                        : 0)
            .sum();
    }

    /**
     * Counts each chat's messages with the given role, averages the counts across chats and rounds
     * half up. Counts 1 and 2 average 1.5, which gives 2. An empty list gives 0.
     */
    private static int calculateAverageMessageCount (List<Chat> chats, ChatMessage.ChatMessageRole role) {
        return (int) Math
                .round(
                    chats.stream()
                            .map(
                                chat -> chat.getChatMessages()
                                        .stream()
                                        .filter(cm -> cm.getRole() == role)
                                        .count())
                            .mapToDouble(Long::doubleValue)
                            .average()
                            .orElse(0d));
    }

    /**
     * Takes the model of the chat's first USER message. Returns "" when there is no user message,
     * and also when that model is null, because Optional.map turns a null result into an empty
     * Optional.
     */
    private static String getLlmModel (Chat chat) {
        return chat
                .getChatMessages()
                .stream()
                .filter(cm -> cm.getRole() == ChatMessage.ChatMessageRole.USER)
                .findFirst()
                .map(ChatMessage::getModel)
                .orElse("");
    }

    /**
     * Chats without a rating are skipped, so the average covers only rated chats: ratings 4, null
     * and 5 give 4.5. It is 0.0 when no chat is rated.
     */
    private static double calculateAverageChatRating (List<Chat> chats) {
        return chats
            .stream()
            .map(Chat::getChatRating)
            .filter(Objects::nonNull)
            .mapToDouble(Integer::doubleValue)
            .average()
            .orElse(0d);
    }

    /**
     * Writes one row per chat in list order; chat i goes to row i + 1 below the header.
     */
    private static void generateChatExportSheet (List<Chat> chats, Workbook workbook, CellFormat cellFormat) {
        Sheet sheet = workbook.createSheet("Chat export");
        generateHeaderRow(EXPORT_HEADERS, sheet, cellFormat.headerStyle());
        for (int i = 0; i < chats.size(); ++i) {
            Chat chat = chats.get(i);
            Row row = sheet.createRow(i + 1);
            // A fixed height of 30 points keeps long wrapped text from making rows very tall.
            row.setHeightInPoints(30);

            // The role-filtered lists are built once and reused for the first-message columns, the
            // counts and the token total.
            List<ChatMessage> userMessages = chat
                    .getChatMessages()
                    .stream()
                    .filter(cm -> cm.getRole() == ChatMessage.ChatMessageRole.USER)
                    .collect(Collectors.toList());
            List<ChatMessage> assistantMessages = chat
                    .getChatMessages()
                    .stream()
                    .filter(cm -> cm.getRole() == ChatMessage.ChatMessageRole.ASSISTANT)
                    .collect(Collectors.toList());

            // Empty strings stand in for values a chat lacks and produce empty text cells. The
            // rating is wrapped in Optional so that a missing rating leaves a blank cell instead
            // of the text "null".
            createContentCells(
                row,
                List.of(
                    // Metadata
                    !userMessages.isEmpty()
                            ? userMessages.get(0).getSendTime()
                            : "",
                    !userMessages.isEmpty()
                            ? userMessages.get(0).getMessage()
                            : "",
                    !assistantMessages.isEmpty()
                            ? assistantMessages.get(0).getMessage()
                            : "",
                    chat.getSummary(),
                    chat.getChatType(),
                    !userMessages.isEmpty()
                            ? Optional.ofNullable(userMessages.get(0).getModel()).orElse("")
                            : "",
                    // Message data
                    printChatMessages(chat),
                    userMessages.size(),
                    assistantMessages.size(),
                    userMessages.size() + assistantMessages.size(),
                    // Token count
                    calculateTokenCount(userMessages, assistantMessages),
                    // Chat rating
                    Optional.ofNullable(chat.getChatRating())),
                cellFormat);
        }
    }

    /**
     * A value's list index becomes its column index, which is what ties each value to its header.
     */
    private static void createContentCells (Row row, 
                                            List<Object> data,
                                            CellFormat cellFormat) {
        for (int i = 0; i < data.size(); ++i) {
            createContentCell(row, data.get(i), i, cellFormat);
        }
    }

    /**
     * Joins every message in stored order as a role marker line followed by its text, with a blank
     * line between messages. A message with a role outside the four known ones makes getRoleHeader
     * throw, which aborts the whole report.
     */
    private static String printChatMessages (Chat chat) {
        return chat
                .getChatMessages()
                .stream()
                .map(cm -> "%s\n%s".formatted(getRoleHeader(cm.getRole()), cm.getMessage()))
                .collect(Collectors.joining("\n\n"));
    }

    private static String getRoleHeader (ChatMessage.ChatMessageRole role) {
        // The default branch only covers role values beyond the four listed; any such value throws
        // instead of producing a marker.
        return switch (role) {
            case ASSISTANT -> "***ASSISTANT_MESSAGE***";
            case SYSTEM -> "***SYSTEM_MESSAGE***";
            case USER -> "***USER_MESSAGE***";
            case ERROR -> "***ERROR_MESSAGE***";
            default -> throw new IllegalArgumentException("Unknown ChatMessageRole role: %s".formatted(role));
        };
    }

    /**
     * Unlike calculateTotalTokenCount, this works on lists that are already filtered to user and
     * assistant messages of one chat, and skips null counts.
     */
    private static int calculateTokenCount (List<ChatMessage> userMessages, List<ChatMessage> assistantMessages) {
        return Stream
            .concat(userMessages.stream(), assistantMessages.stream())
            .filter(cm -> cm.getTokenCount() != null)
            .mapToInt(ChatMessage::getTokenCount)
            .sum();
    }

    /**
     * Values are dispatched in this order: Optional, LocalDate, LocalDateTime, Integer, Long,
     * Double, and then text for everything else. Only the two date types get a date format; all
     * the other values get the content style.
     */
    private static void createContentCell (Row row, Object value, int contentCellIndex, CellFormat cellFormat) {
        Cell cell = row.createCell(contentCellIndex);
        // The cell was created above, so an empty Optional leaves a blank, unstyled cell. A
        // present value is written by a recursive call that creates the same column again.
        if (value instanceof Optional<?> optionalValue) {
            optionalValue.ifPresent(val -> createContentCell(row, val, contentCellIndex, cellFormat));
            return;
        }
        if (value instanceof LocalDate) {
            cell.setCellValue((LocalDate) value);
            cell.setCellStyle(cellFormat.dateStyle());
            return;
        }
        if (value instanceof LocalDateTime) {
            cell.setCellValue((LocalDateTime) value);
            cell.setCellStyle(cellFormat.dateTimeStyle());
            return;
        }
        if (value instanceof Integer) {
            cell.setCellValue((int) value);
        } else if (value instanceof Long) {
            cell.setCellValue((long) value);
        } else if (value instanceof Double) {
            cell.setCellValue((double) value);
        } else {
            cell.setCellValue(cleanTextValue(value));
        }
        cell.setCellStyle(cellFormat.contentStyle());
    }

    /**
     * Null stays null; any other value becomes its string form cut to 32767 characters, the
     * longest text an Excel cell accepts. A 40000-character transcript keeps its first 32767
     * characters.
     */
    private static String cleanTextValue (Object value) {
        if (value == null) {
            return null;
        }
        String text = String.valueOf(value);
        return text.substring(0, Math.min(text.length(), 32767));
    }

    /**
     * Column widths are set here, before any data row exists, so autoSizeColumn sizes a column to
     * its header text alone. POI measures column width in 1/256 of a character, so the configured
     * width is multiplied by 256 (30 becomes 7680).
     */
    private static void generateHeaderRow (List<HeaderConfig> headers, Sheet sheet, CellStyle cellStyle) {
        Row header = sheet.createRow(0);
        for (int i = 0; i < headers.size(); ++i) {
            Cell headerCell = header.createCell(i);
            headerCell.setCellValue(headers.get(i).header());
            headerCell.setCellStyle(cellStyle);
            HeaderConfig config = headers.get(i);
            if (config.width() != null) {
                sheet.setColumnWidth(i, config.width() * 256);
            } else {
                sheet.autoSizeColumn(i);
            }
        }
    }

    /**
     * Holds the four styles shared by every cell of both sheets; the constructor builds them all
     * from one workbook, since a style belongs to the workbook that created it.
     */
    private record CellFormat(CellStyle headerStyle,
                              CellStyle contentStyle,
                              CellStyle dateStyle,
                              CellStyle dateTimeStyle) {
        public CellFormat (Workbook workbook) {
            this(
                createHeaderStyle(workbook),
                createContentStyle(workbook),
                createDateStyle(workbook, "yyyy-mm-dd"),
                createDateStyle(workbook, "yyyy-mm-dd hh:mm:ss"));
        }

        /**
         * Both date styles wrap text and align to the top, like the content style. In the Excel
         * format codes "mm" means month after "yyyy-" and minutes after "hh:".
         */
        private static CellStyle createDateStyle (Workbook workbook, String format) {
            CreationHelper creationHelper = workbook.getCreationHelper();
            CellStyle dateStyle = workbook.createCellStyle();
            dateStyle.setWrapText(true);
            dateStyle.setVerticalAlignment(VerticalAlignment.TOP);
            dateStyle.setDataFormat(creationHelper.createDataFormat().getFormat(format));
            return dateStyle;
        }

        private static CellStyle createContentStyle (Workbook workbook) {
            CellStyle contentStyle = workbook.createCellStyle();
            contentStyle.setWrapText(true);
            contentStyle.setVerticalAlignment(VerticalAlignment.TOP);
            return contentStyle;
        }

        private static CellStyle createHeaderStyle (Workbook workbook) {
            // Casts to XSSFWorkbook, which holds because generateChatReport always creates one.
            XSSFFont font = ((XSSFWorkbook) workbook).createFont();
            font.setFontName("Arial");
            font.setFontHeightInPoints((short) 13);
            font.setBold(true);
            CellStyle headerStyle = workbook.createCellStyle();
            headerStyle.setFont(font);
            return headerStyle;
        }
    }

    /**
     * A null width means the column is auto-sized in generateHeaderRow.
     */
    private record HeaderConfig(String header, Integer width) {
        public HeaderConfig (String header) {
            this(header, null);
        }
    }
}
