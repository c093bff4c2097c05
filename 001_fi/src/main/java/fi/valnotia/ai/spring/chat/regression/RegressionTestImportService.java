package fi.valnotia.ai.spring.chat.regression;

import fi.valnotia.ai.spring.chat.prompt.Message;
import fi.valnotia.ai.spring.chat.regression.entity.RegressionTestCase;
import fi.valnotia.ai.spring.chat.regression.persistence.RegressionTestCaseRepository;
import fi.valnotia.ai.spring.excel.ExcelUtils;
import fi.valnotia.utils.parse.ParseUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Parses and imports test cases from multi-sheet Excel workbooks.
 *
 * <p>Supports an open-ended, ordered sequence of user-assistant message pairs
 * using numbered column headers:</p>
 * <pre>
 *   Title | Tag | UserMsg1 | AssistantMsg1 | UserMsg2 | AssistantMsg2 | UserMsg3 ...
 * </pre>
 *
 * <p>Rules:
 * <ul>
 *   <li>Each {@code UserMsgN} may have a matching {@code AssistantMsgN} column; assistant columns are optional</li>
 *   <li>N is the integer parsed from the header suffix</li>
 *   <li>Message order follows N, not the physical column order</li>
 *   <li>Sheet name = category</li>
 *   <li>All cases of one import share a single version, one above {@link RegressionTestCaseRepository#findMaxVersionByTestClass}</li>
 * </ul>
 */
@Service
@ConditionalOnBean(AbstractRegressionTestController.class)
public class RegressionTestImportService {

    private static final Logger LOG = LoggerFactory.getLogger(RegressionTestImportService.class);

    private static final String COL_TAG = "Tag";
    private static final String COL_TITLE = "Title";
    private static final String COL_USER_MSG_PREFIX = "UserMsg";
    private static final String COL_ASSISTANT_MSG_PREFIX = "AssistantMsg";

    private final RegressionTestCaseRepository testCaseRepository;

    /**
     * Creates a new import service.
     *
     * @param testCaseRepository the repository for persisting test cases
     */
    public RegressionTestImportService(RegressionTestCaseRepository testCaseRepository) {
        this.testCaseRepository = testCaseRepository;
    }

    /**
     * Imports test cases from an Excel workbook.
     *
     * @param testClass the test class identifier to assign to all imported cases
     * @param excelFile the Excel file input stream
     * @return summary of the import operation
     * @throws IOException if reading the workbook fails
     */
    @Transactional
    public ImportResult importFromExcel(String testClass, InputStream excelFile) throws IOException {
        // Every case from this import gets the same version, fixed before any sheet is read. If no
        // rows parse, nothing is saved, so the next import computes the same version again.
        int nextVersion = testCaseRepository.findMaxVersionByTestClass(testClass) + 1;
        List<RegressionTestCase> testCases = new ArrayList<>();

        try (XSSFWorkbook workbook = new XSSFWorkbook(excelFile)) {
            // Sheets are read in workbook order, so the returned categories follow it too.
            for (int i = 0; i < workbook.getNumberOfSheets(); i++) {
                Sheet sheet = workbook.getSheetAt(i);
                String category = sheet.getSheetName();
                List<RegressionTestCase> sheetCases = parseSheet(sheet, testClass, nextVersion, category);
                testCases.addAll(sheetCases);
            }
        }

        // An import that finds no messages saves nothing. It still reports the version it would
        // have used, with a count of 0.
        if (testCases.isEmpty()) {
            return new ImportResult(testClass, nextVersion, 0, List.of());
        }

        testCaseRepository.saveAll(testCases);
        LOG.info("Imported {} test cases for testClass={} version={}", testCases.size(), testClass, nextVersion);

        // Only sheets that produced at least one case appear here. distinct() keeps the first
        // occurrence, which preserves sheet order.
        List<String> categories = testCases.stream()
                .map(RegressionTestCase::getCategory)
                .distinct()
                .toList();

        return new ImportResult(testClass, nextVersion, testCases.size(), categories);
    }

    private List<RegressionTestCase> parseSheet(Sheet sheet, String testClass, int version, String category) {
        Row headerRow = sheet.getRow(0);
        if (headerRow == null) {
            LOG.warn("Sheet '{}' has no header row, skipping", category);
            return List.of();
        }

        Map<String, Integer> columnMap = parseHeader(headerRow);
        MessageColumnLayout layout = MessageColumnLayout.from(columnMap);

        if (layout.isEmpty()) {
            LOG.warn("Sheet '{}' has no UserMsg columns, skipping", category);
            return List.of();
        }

        List<RegressionTestCase> cases = new ArrayList<>();
        // Row 0 is the header. getLastRowNum() is the index of the last row, not a count, hence
        // the inclusive bound. Rows that were never written come back null and are skipped.
        for (int rowIdx = 1; rowIdx <= sheet.getLastRowNum(); rowIdx++) {
            Row row = sheet.getRow(rowIdx);
            if (row == null) continue;

            List<Message> messages = layout.parseMessages(row);
            // A row with no non-empty UserMsg cell is dropped whole, even if it has a title, tag
            // or assistant text.
            if (messages.isEmpty()) continue;

            // A sheet without a Title column yields a null title, because getCellString accepts a
            // null index.
            String title = getCellString(row, columnMap.get(COL_TITLE));
            String tag = columnMap.containsKey(COL_TAG) ? getCellString(row, columnMap.get(COL_TAG)) : null;

            cases.add(new RegressionTestCase(testClass, version, tag, title, category, messages));
        }

        LOG.debug("Parsed {} test cases from sheet '{}' for testClass={}", cases.size(), category, testClass);
        return cases;
    }

    private static Map<String, Integer> parseHeader(Row headerRow) {
        Map<String, Integer> columnMap = new LinkedHashMap<>();
        for (int col = 0; col <= headerRow.getLastCellNum(); col++) {
            String header = getCellString(headerRow, col);
            if (header != null && !header.isBlank()) {
                // Headers are trimmed. If two columns trim to the same name, the rightmost one
                // wins because put overwrites the earlier index.
                columnMap.put(header.trim(), col);
            }
        }
        return columnMap;
    }

    private static String getCellString(Row row, Integer colIdx) {
        if (colIdx == null) return null;
        Object value = ExcelUtils.getCellValue(row.getCell(colIdx));
        if (value == null) return null;
        // Whitespace-only cells count as empty everywhere, the same as missing cells.
        String valueString = value.toString().trim();
        return valueString.isEmpty() ? null : valueString;
    }

    /**
     * Precomputed mapping of user/assistant message columns from the header row.
     *
     * <p>Column indices are stored in a {@link TreeMap} keyed by message number,
     * so the natural iteration order follows the conversation flow (1, 2, 3...)
     * regardless of physical column order in the file.</p>
     */
    private static class MessageColumnLayout {

        /** Column indices for UserMsgN, keyed by N. */
        private final TreeMap<Integer, Integer> userMsgColumns;

        /** Column indices for AssistantMsgN, keyed by N. */
        private final TreeMap<Integer, Integer> assistantMsgColumns;

        private MessageColumnLayout(TreeMap<Integer, Integer> userMsgColumns,
                                    TreeMap<Integer, Integer> assistantMsgColumns) {
            this.userMsgColumns = userMsgColumns;
            this.assistantMsgColumns = assistantMsgColumns;
        }

        /**
         * Parses the header map and extracts all UserMsg/AssistantMsg column indices,
         * ordered by message number.
         */
        static MessageColumnLayout from(Map<String, Integer> columnMap) {
            TreeMap<Integer, Integer> userCols = new TreeMap<>();
            TreeMap<Integer, Integer> assistantCols = new TreeMap<>();

            // columnMap iterates in column order. If two headers resolve to the same N, the
            // rightmost column overwrites the earlier one.
            for (Map.Entry<String, Integer> entry : columnMap.entrySet()) {
                String name = entry.getKey();
                int colIdx = entry.getValue();

                if (name.startsWith(COL_USER_MSG_PREFIX)) {
                    // A header with this prefix whose suffix does not parse as an integer is
                    // ignored rather than rejected.
                    parseColumnNumber(name, COL_USER_MSG_PREFIX).ifPresent(n -> userCols.put(n, colIdx));
                } else if (name.startsWith(COL_ASSISTANT_MSG_PREFIX)) {
                    parseColumnNumber(name, COL_ASSISTANT_MSG_PREFIX).ifPresent(n -> assistantCols.put(n, colIdx));
                }
            }
            return new MessageColumnLayout(userCols, assistantCols);
        }

        boolean isEmpty() {
            return userMsgColumns.isEmpty();
        }

        /**
         * Parses a data row into an ordered list of conversation messages.
         *
         * <p>Iterates UserMsg columns in number order and interleaves each with the
         * corresponding AssistantMsg, if present and non-empty. Empty UserMsg cells
         * are skipped.</p>
         *
         * @param row the data row
         * @return ordered list of messages
         */
        List<Message> parseMessages(Row row) {
            List<Message> messages = new ArrayList<>();

            // Messages follow N order, and gaps in N are allowed. For example, UserMsg3, UserMsg1
            // and AssistantMsg1 produce user(1), assistant(1), user(3).
            for (int num : userMsgColumns.keySet()) {
                String userMsg = getCellString(row, userMsgColumns.get(num));
                // When the user cell is empty, the assistant cell with the same N is never read.
                // This keeps every assistant message directly after its user message.
                if (userMsg == null) continue;

                messages.add(Message.user(userMsg));

                // AssistantMsgN columns with no matching UserMsgN are never read.
                Integer assistantColIdx = assistantMsgColumns.get(num);
                if (assistantColIdx != null) {
                    String assistantMsg = getCellString(row, assistantColIdx);
                    if (assistantMsg != null) {
                        messages.add(Message.assistant(assistantMsg));
                    }
                }
            }
            return messages;
        }

        private static Optional<Integer> parseColumnNumber(String columnName, String prefix) {
            return ParseUtils.tryParseInt(columnName.substring(prefix.length()));
        }
    }

    /**
     * Result summary of a test case import operation.
     *
     * @param testClass the test class identifier
     * @param version   the version number assigned
     * @param count     number of test cases imported
     * @param categories distinct categories found across all sheets
     */
    public record ImportResult(String testClass, int version, int count, List<String> categories) {}
}
