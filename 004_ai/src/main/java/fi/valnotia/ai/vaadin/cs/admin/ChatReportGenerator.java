/*
 * Writes chats to an XLSX workbook with two sheets, a per-chat export row sheet followed by an
 * analytics sheet with one row per chat type and LLM model pair. Both sheets share the same steps:
 * a header row from a fixed HeaderConfig list at row 0, then data rows from row 1, each built as
 * an ordered list of values that createContentCells maps to columns by position. createContentCell
 * picks the cell value and style from each value's runtime type, using one CellFormat whose styles
 * are made once per workbook and shared by every cell. The model label and the message and token
 * counts are derived from each chat's messages.
 */
package fi.valnotia.ai.vaadin.cs.admin;

import static fi.valnotia.ai.vaadin.cs.entity.ChatMessage.ChatMessageRole.ASSISTANT;
import static fi.valnotia.ai.vaadin.cs.entity.ChatMessage.ChatMessageRole.USER;

import fi.valnotia.ai.vaadin.cs.entity.Chat;
import fi.valnotia.ai.vaadin.cs.entity.ChatMessage;
import fi.valnotia.ai.vaadin.cs.entity.ChatMessage.ChatMessageRole;
import fi.valnotia.ai.vaadin.cs.entity.UserProfile;
import fi.valnotia.utils.NullSafetyUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.poi.ss.SpreadsheetVersion;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class ChatReportGenerator {

    /**
     * Column order here must match the 14-element content list in generateChatExportSheet, since
     * values are placed by index. A width is in characters, and headers without one are
     * auto-sized.
     */
    private static final List<HeaderConfig> EXPORT_HEADERS = List.of(
            new HeaderConfig("Chat date time"),
            new HeaderConfig("App version"),
            new HeaderConfig("First user message", 30),
            new HeaderConfig("First assistant response", 30),
            new HeaderConfig("Summary", 30),
            new HeaderConfig("View", 20),
            new HeaderConfig("LLM model", 14),
            new HeaderConfig("Chat messages", 30),
            new HeaderConfig("User message count"),
            new HeaderConfig("Assistant message count"),
            new HeaderConfig("Total message count"),
            new HeaderConfig("Token count"),
            new HeaderConfig("Chat rating"),
            new HeaderConfig("User-agent")
    );

    /**
     * Positionally paired with the 11 values built per row in generateChatAnalyticsSheet.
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
            new HeaderConfig("Average chat rating")
    );

    private ChatReportGenerator() {}

    /**
     * The export sheet is created before the analytics sheet, so it opens first. The workbook is
     * closed by try-with-resources after writing, while the stream itself is left open for the
     * caller.
     */
    public static void generateChatReport(List<Chat> chats, LocalDate startDate, LocalDate endDate, OutputStream out)
            throws IOException {
        try (Workbook workbook = new XSSFWorkbook()) { // new XSSFWorkbook for XLSX format!
            CellFormat cellFormat = new CellFormat(workbook);

            generateChatExportSheet(chats, workbook, cellFormat);
            generateChatAnalyticsSheet(chats, startDate, endDate, workbook, cellFormat);

            workbook.write(out);
        }
    }

    private static void generateChatAnalyticsSheet(List<Chat> chats, LocalDate startDate, LocalDate endDate,
            Workbook workbook, CellFormat cellFormat) {
        Sheet sheet = workbook.createSheet("Chat analytics");
        generateHeaderRow(ANALYTICS_HEADERS, sheet, cellFormat.headerStyle());

        // Type groups are sorted by the TreeMap, but each inner model map comes from groupingBy
        // with no ordering, so model rows within one type have no fixed order.
        int rowIndex = 0;
        TreeMap<String, Map<String, List<Chat>>> chatsByTypeAndModel = new TreeMap<>(chats.stream()
                .collect(Collectors.groupingBy(Chat::getChatType,
                        Collectors.groupingBy(ChatReportGenerator::getLlmModel))));

        for (String type : chatsByTypeAndModel.keySet()) {
            for (String model : chatsByTypeAndModel.get(type).keySet()) {
                List<Chat> chatEntries = chatsByTypeAndModel.get(type).get(model);

                // Each average is rounded to an int before the total column adds them. For
                // example, user counts 1 and 2 average 1.5 and round to 2, assistant counts 1 and
                // 2 also round to 2, so the total shows 4 while the true average total is 3.
                int averageUserMessageCount = calculateAverageMessageCount(chatEntries, USER);
                int averageAssistantMessageCount = calculateAverageMessageCount(chatEntries, ASSISTANT);
                // Users are counted by the key from getUserId, so two chats whose profiles give
                // the same key count as one user.
                int distinctUsers = chatEntries.stream()
                        .map(Chat::getUserProfile)
                        .map(ChatReportGenerator::getUserId)
                        .collect(Collectors.toSet())
                        .size();

                // Row 0 holds the header, so data rows start at row 1.
                Row row = sheet.createRow(rowIndex + 1);
                List<Object> content = List.of(
                        startDate,
                        endDate,
                        type,
                        model,
                        chatEntries.size(),
                        distinctUsers,
                        averageUserMessageCount,
                        averageAssistantMessageCount,
                        averageUserMessageCount + averageAssistantMessageCount,
                        calculateTotalTokenCount(chatEntries),
                        calculateAverageChatRating(chatEntries)
                );
                createContentCells(row, content, cellFormat);
                rowIndex++;
            }

        }

    }

    /**
     * The key is built by passing oid, sub, username and email in that order to denull.
     */
    private static String getUserId(UserProfile userProfile) {
        return NullSafetyUtils.denull(userProfile.getOid(), userProfile.getSub(), userProfile.getUsername(), userProfile.getEmail());
    }

    /**
     * Only USER and ASSISTANT messages count, and a missing token count adds 0. This gives the
     * group total that calculateTokenCount gives per chat.
     */
    private static int calculateTotalTokenCount(List<Chat> chats) {
        return chats.stream()
                .map(chat -> chat.getChatMessages().stream()
                        .filter(cm -> cm.getRole() == USER || cm.getRole() == ASSISTANT)
                        .toList())
                .flatMap(List::stream)
                .mapToInt(cm -> cm.getTokenCount() != null ? cm.getTokenCount() : 0)
                .sum();
    }

    /**
     * Averages the per-chat count of messages with the given role, then rounds, so chats with 1, 2
     * and 2 user messages give 1.67, reported as 2. An empty list gives 0.
     */
    private static int calculateAverageMessageCount(List<Chat> chats, ChatMessageRole role) {
        return (int) Math.round(chats.stream()
                .map(chat -> chat.getChatMessages().stream()
                        .filter(cm -> cm.getRole() == role)
                        .count())
                .mapToDouble(Long::doubleValue)
                .average()
                .orElse(0.0));
    }

    /**
     * The label comes only from assistant messages with a model. A model name "m1" with provider
     * "p" becomes "m1 (p)". No such message gives an empty string, and two distinct labels give
     * "multiple", so the chat is grouped under that label in analytics.
     */
    private static String getLlmModel(Chat chat) {
        Set<String> models = chat.getChatMessages().stream()
                .filter(cm -> ASSISTANT.equals(cm.getRole()))
                .map(ChatMessage::getModel)
                .filter(Objects::nonNull)
                .map(model -> model.provider()
                        .map(p -> "%s (%s)".formatted(model.name(), p))
                        .orElse(model.name())
                )
                .collect(Collectors.toSet());
        if (models.isEmpty()) {
            return "";
        }
        if (models.size() == 1) {
            return models.iterator().next();
        } else {
            return "multiple";
        }
    }

    /**
     * Chats without a rating are skipped rather than counted as zero, and a group with no ratings
     * reports 0.0.
     */
    private static double calculateAverageChatRating(List<Chat> chats) {
        return chats.stream()
                .map(Chat::getChatRating)
                .filter(Objects::nonNull)
                .mapToDouble(Integer::doubleValue)
                .average()
                .orElse(0.0);
    }

    private static void generateChatExportSheet(List<Chat> chats, Workbook workbook, CellFormat cellFormat) {
        Sheet sheet = workbook.createSheet("Chat export");
        generateHeaderRow(EXPORT_HEADERS, sheet, cellFormat.headerStyle());

        for (int i = 0; i < chats.size(); i++) {
            Chat chat = chats.get(i);
            // Chat i goes to row i + 1 below the header, and the fixed 30-point height lets
            // wrapped text show a few lines.
            Row row = sheet.createRow(i + 1);
            row.setHeightInPoints(30);

            List<ChatMessage> userMessages = chat.getChatMessages().stream()
                    .filter(cm -> cm.getRole() == USER)
                    .collect(Collectors.toList());
            List<ChatMessage> assistantMessages = chat.getChatMessages().stream()
                    .filter(cm -> cm.getRole() == ASSISTANT)
                    .collect(Collectors.toList());

            String model = getLlmModel(chat);
            // The chat date time is the send time of the first user message, or empty text when
            // there is none. The rating stays wrapped in Optional so a missing rating leaves a
            // blank cell instead of text.
            List<Object> content = List.of(
                    !userMessages.isEmpty() ? userMessages.get(0).getSendTime() : "",
                    Optional.ofNullable(chat.getAppVersion()).orElse(""),
                    !userMessages.isEmpty() ? userMessages.get(0).getMessage() : "",
                    !assistantMessages.isEmpty() ? assistantMessages.get(0).getMessage() : "",
                    Optional.ofNullable(chat.getSummary()).orElse(""),
                    chat.getChatType(),
                    model,
                    printChatMessages(chat),
                    userMessages.size(),
                    assistantMessages.size(),
                    userMessages.size() + assistantMessages.size(),
                    calculateTokenCount(userMessages, assistantMessages),
                    Optional.ofNullable(chat.getChatRating()),
                    chat.getParameter("UserAgent")
            );
            createContentCells(row, content, cellFormat);
        }
    }

    private static void createContentCells(Row row, List<Object> data, CellFormat cellFormat) {
        for (int dataIndex = 0; dataIndex < data.size(); dataIndex++) {
            // The column index equals the list position, so value order decides the column.
            int contentCellIndex = dataIndex;
            createContentCell(row, data.get(dataIndex), contentCellIndex, cellFormat);
        }
    }

    private static String printChatMessages(Chat chat) {
        return chat.getChatMessages().stream()
                .map(cm -> "%s\n%s".formatted(getRoleHeader(cm.getRole()), cm.getMessage()))
                .collect(Collectors.joining("\n\n"));
    }

    /**
     * The switch covers four roles, and any other role throws, stopping the whole report.
     */
    private static String getRoleHeader(ChatMessageRole role) {
        return switch (role) {
            case ASSISTANT -> "***ASSISTANT_MESSAGE***";
            case SYSTEM -> "***SYSTEM_MESSAGE***";
            case USER -> "***USER_MESSAGE***";
            case ERROR -> "***ERROR_MESSAGE***";
            default -> throw new IllegalArgumentException("Unknown ChatMessageRole role: %s".formatted(role));
        };
    }

    /**
     * Same rule as calculateTotalTokenCount: null token counts are skipped.
     */
    private static int calculateTokenCount(List<ChatMessage> userMessages, List<ChatMessage> assistantMessages) {
        return Stream.concat(userMessages.stream(), assistantMessages.stream())
                .filter(cm -> cm.getTokenCount() != null)
                .mapToInt(ChatMessage::getTokenCount)
                .sum();
    }

    /**
     * Dates get date styles and numbers are stored as numeric doubles so the sheet can calculate
     * with them. Anything else becomes trimmed text with the plain content style.
     */
    private static void createContentCell(Row row, Object value, int contentCellIndex, CellFormat cellFormat) {
        Cell cell = row.createCell(contentCellIndex);
        // The cell is created before unwrapping, so an empty Optional leaves a blank cell. A
        // present value recurses with the same index and replaces it with a typed cell.
        if (value instanceof Optional<?> optionalValue) {
            optionalValue.ifPresent(val -> createContentCell(row, val, contentCellIndex, cellFormat));
            return;
        }
        if (value instanceof LocalDate) {
            cell.setCellValue((LocalDate) value);
            cell.setCellStyle(cellFormat.dateStyle());
            return;
        } else if (value instanceof LocalDateTime) {
            cell.setCellValue((LocalDateTime) value);
            cell.setCellStyle(cellFormat.dateTimeStyle());
            return;
        }
        if (value instanceof Integer) {
            cell.setCellValue(((Integer) value).doubleValue());
        } else if (value instanceof Long) {
            cell.setCellValue(((Long) value).doubleValue());
        } else if (value instanceof Double) {
            cell.setCellValue((double) value);
        } else {
            cell.setCellValue(cleanTextValue(value));
        }
        cell.setCellStyle(cellFormat.contentStyle());
    }

    /**
     * Text is cut to the maximum cell text length of the XLSX format, so a longer transcript loses
     * its tail rather than failing the write. A null value stays null.
     */
    private static String cleanTextValue(Object value) {
        if (value == null) {
            return null;
        }
        String text = String.valueOf(value);
        return (text.substring(0, Math.min(text.length(), SpreadsheetVersion.EXCEL2007.getMaxTextLength())));
    }

    /**
     * Runs before any data rows exist, so auto-sized columns are fitted to the header text only.
     */
    private static void generateHeaderRow(List<HeaderConfig> headers, Sheet sheet, CellStyle cellStyle) {
        Row header = sheet.createRow(0);
        for (int i = 0; i < headers.size(); i++) {
            Cell headerCell = header.createCell(i);
            headerCell.setCellValue(headers.get(i).header);
            headerCell.setCellStyle(cellStyle);
            HeaderConfig config = headers.get(i);
            if (config.width != null) {
                // For example, a width of 30 becomes 7680 units.
                sheet.setColumnWidth(i, config.width * 256); // Poi uses 256 * characters as column width
            } else {
                sheet.autoSizeColumn(i);
            }
        }
    }

    /**
     * A null width means the column is auto-sized.
     */
    private record HeaderConfig(String header, Integer width) {
        public HeaderConfig(String header) {
            this(header, null);
        }
    }

    /**
     * Holds the four styles made once for the workbook and reused by every cell.
     */
    private record CellFormat(
            CellStyle headerStyle,
            CellStyle contentStyle,
            CellStyle dateStyle,
            CellStyle dateTimeStyle
    ) {
        public CellFormat(Workbook workbook) {
            this(
                    createHeaderStyle(workbook),
                    createContentStyle(workbook),
                    createDateStyle(workbook, "yyyy-mm-dd"),
                    createDateStyle(workbook, "yyyy-mm-dd hh:mm:ss")
            );
        }

        /**
         * Date styles wrap text and align to the top like content cells. The format string sets
         * how the stored date value is displayed.
         */
        private static CellStyle createDateStyle(Workbook workbook, String format) {
            CreationHelper creationHelper = workbook.getCreationHelper();
            CellStyle dateStyle = workbook.createCellStyle();
            dateStyle.setWrapText(true);
            dateStyle.setVerticalAlignment(VerticalAlignment.TOP);
            dateStyle.setDataFormat(creationHelper.createDataFormat().getFormat(format));
            return dateStyle;
        }

        private static CellStyle createContentStyle(Workbook workbook) {
            CellStyle contentStyle = workbook.createCellStyle();
            contentStyle.setWrapText(true);
            contentStyle.setVerticalAlignment(VerticalAlignment.TOP);
            return contentStyle;
        }

        /**
         * The cast means CellFormat only works with an XSSFWorkbook, which is what
         * generateChatReport creates.
         */
        private static CellStyle createHeaderStyle(Workbook workbook) {
            XSSFFont font = ((XSSFWorkbook) workbook).createFont();
            font.setFontName("Arial");
            font.setFontHeightInPoints((short) 13);
            font.setBold(true);
            CellStyle headerStyle = workbook.createCellStyle();
            headerStyle.setFont(font);
            return headerStyle;
        }
    }

}
