/*
 * Builds an XLSX workbook of stored chat evaluation results and, when run as a job, sends it as a
 * message attachment. Both run and the public generateReport load analyses from
 * ChatEvaluationService for a time range and optional chat types. They then narrow the injected
 * evaluators by name and pass both to the private generateReport. That method copies a classpath
 * template and writes one header row from the active evaluators' declared column names. It then
 * writes one data row per analysis, filling each evaluator's block from its highest-version stored
 * evaluation. The order of entries in the evaluator map fixes the column order.
 */
package fi.valnotia.ai.spring.chat.evaluation;

import fi.valnotia.ai.spring.chat.evaluation.entity.ChatAnalysis;
import fi.valnotia.ai.spring.chat.evaluation.entity.ChatEvaluation;
import fi.valnotia.ai.spring.excel.ExcelBuilder;
import fi.valnotia.ai.spring.excel.SheetBuilder;
import fi.valnotia.basics.spring.job.ResultState;
import fi.valnotia.basics.spring.messaging.MessagingService;
import fi.valnotia.basics.spring.messaging.model.MessageDetails;
import fi.valnotia.basics.spring.triggerable.AbstractTriggerable;
import fi.valnotia.basics.spring.triggerable.TriggerableException;
import fi.valnotia.utils.arg.Arg;
import fi.valnotia.utils.arg.StringArg;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Generates Excel reports from chat analysis data using configurable evaluators.
 * <p>
 * Each evaluator that participates in reporting provides its own column names and
 * extracts its column values from stored evaluation data. The main class iterates
 * over all configured evaluators generically, requiring no per-evaluator code.
 * <p>
 * The report template is loaded from an arbitrary classpath location (via {@code ARG_TEMPLATE})
 * and the report is written to the sheet named by {@code ARG_SHEET_NAME}.
 */
@Component
public class ChatEvaluationExcelReporter extends AbstractTriggerable {

    private static final Logger LOG = LoggerFactory.getLogger(ChatEvaluationExcelReporter.class);

    public static final StringArg ARG_START_DATE = new StringArg("StartDate");
    /**
     * EndDate and ChatTypes get an explicit null second argument, unlike StartDate; a null or
     * blank ChatTypes value is parsed to null, which means no chat type filter.
     */
    public static final StringArg ARG_END_DATE = new StringArg("EndDate", null);
    public static final StringArg ARG_CHAT_TYPES = new StringArg("ChatTypes", null);
    /**
     * Semicolon-separated evaluator names; their order here becomes the column order in the
     * report.
     */
    public static final StringArg ARG_EVALUATORS = new StringArg("Evaluators");
    /**
     * Resolved with Class.getResourceAsStream, so a path without a leading slash is relative to
     * this class's package.
     */
    public static final StringArg ARG_TEMPLATE = new StringArg("Template");
    public static final StringArg ARG_SHEET_NAME = new StringArg("SheetName");
    public static final StringArg ARG_MESSAGE_TYPE = new StringArg("MessageType");

    /**
     * Keeps only the date part, so the time of day and offset of the range do not appear in the
     * file name, subject or body.
     */
    private static final DateTimeFormatter REPORT_DATE_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    private static final String CONTENT_TYPE = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";

    private static final String EMAIL_SUBJECT_TEMPLATE = "Chat Analysis Report %s - %s";
    /**
     * The %d is filled with the number of analyses, which equals the number of data rows in the
     * attachment.
     */
    private static final String EMAIL_BODY_TEMPLATE = "Please find the attached chat analysis report for the period %s to %s. Total chats analyzed: %d.";

    private final ChatEvaluationService chatEvaluationService;
    /**
     * Keyed by ChatEvaluator.getName and kept in insertion order, so the iteration order of the
     * injected list decides the default column order.
     */
    private final Map<String, ChatEvaluator<?>> evaluatorsByName;
    private final MessagingService messagingService;

    @Autowired
    public ChatEvaluationExcelReporter(ChatEvaluationService chatEvaluationService,
                                       List<ChatEvaluator<?>> evaluators,
                                       MessagingService messagingService) {
        this.chatEvaluationService = chatEvaluationService;
        // The merge function keeps the first bean when two evaluators share a name, so a later
        // duplicate is dropped without any message instead of making toMap throw.
        this.evaluatorsByName = evaluators.stream()
                .collect(Collectors.toMap(ChatEvaluator::getName, Function.identity(),
                        (existing, replacement) -> existing, LinkedHashMap::new));
        this.messagingService = messagingService;
    }

    /**
     * Generate an Excel report from chat analyses found for the given time range.
     *
     * @param startTime       inclusive start of the time range
     * @param endTime         inclusive end of the time range
     * @param chatTypes       optional chat type filter (null or empty = all types)
     * @param evaluatorFilter optional evaluator name filter (null or empty = all evaluators)
     * @param templatePath    classpath location of the XLSX template
     * @param sheetName       name of the sheet to write the report data to
     * @return the Excel workbook bytes
     */
    public byte[] generateReport(OffsetDateTime startTime, OffsetDateTime endTime,
                                 List<String> chatTypes, List<String> evaluatorFilter,
                                 String templatePath, String sheetName) {
        // Unlike run, this path does not stop on an empty result, so no matching analyses gives a
        // workbook with only the header row.
        List<ChatAnalysis> analyses = chatEvaluationService.findAnalyses(startTime, endTime, chatTypes);
        Map<String, ChatEvaluator<?>> activeEvaluators = resolveEvaluators(evaluatorFilter);
        return generateReport(analyses, activeEvaluators, templatePath, sheetName);
    }

    @Override
    protected ResultState run(Map<String, Object> args) throws TriggerableException {
        // Parse time range
        OffsetDateTime startTime = ArgUtils.parseStartTime(ARG_START_DATE.get(args));
        // A start equal to the end passes this check; only a missing or later start fails the job.
        OffsetDateTime endTime = ArgUtils.parseEndTime(ARG_END_DATE.get(args), OffsetDateTime.now());
        if (startTime == null || startTime.isAfter(endTime)) {
            return ResultState.failed("Invalid startDate (%s) and endDate (%s) values".formatted(startTime, endTime));
        }

        // Parse optional filters
        List<String> chatTypes = parseSemicolonList(ARG_CHAT_TYPES.get(args));
        // Both filters come back as null when the argument is null or blank, and null means all
        // chat types or all evaluators downstream.
        List<String> evaluatorFilter = parseSemicolonList(ARG_EVALUATORS.get(args));

        LOG.info("Generating Excel report: startTime={}, endTime={}", startTime, endTime);

        // Load analyses
        List<ChatAnalysis> analyses = chatEvaluationService.findAnalyses(startTime, endTime, chatTypes);
        // Returning here skips both building the workbook and sending the message.
        if (analyses.isEmpty()) {
            return ResultState.nothingToDo("No chat analyses found for the given time range");
        }

        // Resolve evaluators
        Map<String, ChatEvaluator<?>> activeEvaluators = resolveEvaluators(evaluatorFilter);

        // Generate report
        byte[] reportBytes = generateReport(analyses, activeEvaluators,
                ARG_TEMPLATE.get(args), ARG_SHEET_NAME.get(args));

        // Send report via a configured messaging service.
        String filename = "chat-analysis-%s-to-%s.xlsx".formatted(
                startTime.format(REPORT_DATE_FORMAT), endTime.format(REPORT_DATE_FORMAT));
        String subject = EMAIL_SUBJECT_TEMPLATE.formatted(
                startTime.format(REPORT_DATE_FORMAT), endTime.format(REPORT_DATE_FORMAT));
        String body = EMAIL_BODY_TEMPLATE.formatted(
                startTime.format(REPORT_DATE_FORMAT), endTime.format(REPORT_DATE_FORMAT), analyses.size());
        // The MessageType argument selects how the message is sent; the report bytes travel as the
        // payload, and the map supplies the subject, body and attachment metadata.
        messagingService.send(ARG_MESSAGE_TYPE.get(args),
                MessageDetails.create(reportBytes,
                        Map.of("Subject", subject,
                                "Body", body,
                                "AttachmentName", filename,
                                "ContentType", CONTENT_TYPE)));
        // The reported count is the number of analyses, not the number of filled evaluator
        // columns.
        return ResultState.ok("Sent report with %d analyses", analyses.size());
    }

    private byte[] generateReport(List<ChatAnalysis> analyses,
                                  Map<String, ChatEvaluator<?>> evaluators,
                                  String templatePath,
                                  String sheetName) {
        // Headers are computed before the template is opened so that buildRow can pad each row
        // against the same per-evaluator column counts.
        List<String> headers = buildHeaders(evaluators);

        try (InputStream templateStream = getClass().getResourceAsStream(templatePath)) {
            // A missing resource yields null rather than an IOException, so it is turned into
            // IllegalArgumentException, which the catch below does not intercept.
            if (templateStream == null) {
                throw new IllegalArgumentException("Template not found: %s".formatted(templatePath));
            }
            // The header row is written once, before any data row, in the same evaluator order
            // that buildRow uses.
            SheetBuilder sheetBuilder = ExcelBuilder.fromTemplate(templateStream)
                    .sheet(sheetName)
                    .writeHeaderRow(headers);

            for (ChatAnalysis analysis : analyses) {
                sheetBuilder.writeDataRow(buildRow(analysis, evaluators));
            }

            return sheetBuilder.autoSizeColumns(1000).done().build();
        } catch (IOException e) {
            // Read or close failures on the template are rethrown unchecked because run only
            // declares TriggerableException.
            throw new UncheckedIOException("Failed to generate Excel report", e);
        }
    }

    /**
     * Concatenates each evaluator's columns in map order; for example, A with Score and Reason and
     * B with Tone give Score, Reason, Tone, while an evaluator with no declared columns adds
     * nothing.
     */
    private List<String> buildHeaders(Map<String, ChatEvaluator<?>> evaluators) {
        List<String> headers = new ArrayList<>();
        for (ChatEvaluator<?> evaluator : evaluators.values()) {
            headers.addAll(evaluator.getReportColumnNames());
        }
        return headers;
    }

    /**
     * Iterates the same map as buildHeaders, so each evaluator's values land under its own
     * headers.
     */
    private List<Object> buildRow(ChatAnalysis analysis, Map<String, ChatEvaluator<?>> evaluators) {
        List<Object> values = new ArrayList<>();
        for (ChatEvaluator<?> evaluator : evaluators.values()) {
            List<Object> evalColumns = getEvaluationColumns(analysis, evaluator);
            // Pad (or trim) to match the declared column count so headers always align
            int expectedCount = evaluator.getReportColumnNames().size();
            // With three declared columns, two returned values give a trailing null, four are cut
            // to three, and no stored evaluation gives three nulls.
            for (int i = 0; i < expectedCount; i++) {
                values.add(i < evalColumns.size() ? evalColumns.get(i) : null);
            }
        }
        return values;
    }

    /**
     * The evaluator's result type is a wildcard, so the raw cast is what lets the deserialized
     * Object be passed to toReportValues.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private List<Object> getEvaluationColumns(ChatAnalysis analysis, ChatEvaluator<?> evaluator) {
        // Among stored evaluations with this evaluator's name, the highest evaluatorVersion wins;
        // for example, versions 1 and 2 both present means version 2 is reported.
        ChatEvaluation evaluation = analysis.getEvaluations().stream()
                .filter(e -> e.getEvaluator().equals(evaluator.getName()))
                .max(Comparator.comparingInt(ChatEvaluation::getEvaluatorVersion))
                .orElse(null);
        // No result for this evaluator leaves its whole column block empty through the padding in
        // buildRow.
        if (evaluation == null) {
            return List.of();
        }
        try {
            // Deserializes the stored data as the evaluator's declared result class before mapping
            // it to cells.
            Object result = evaluation.getData(evaluator.getResultClass());
            return ((ChatEvaluator) evaluator).toReportValues(analysis, result);
        }
        catch (RuntimeException e) {
            // A deserialization or mapping failure blanks only this evaluator's cells; the row and
            // the other evaluators' columns are still written.
            LOG.warn("Failed to extract report columns for evaluator {} on chat {}",
                    evaluator.getName(), analysis.getChatId(), e);
            return List.of();
        }
    }

    /**
     * Returns evaluators in filter order, so the Evaluators argument also reorders report columns.
     */
    private Map<String, ChatEvaluator<?>> resolveEvaluators(List<String> evaluatorFilter) {
        if (evaluatorFilter == null || evaluatorFilter.isEmpty()) {
            // A fresh copy is returned so callers never receive the shared evaluatorsByName map
            // itself.
            return new LinkedHashMap<>(evaluatorsByName);
        }
        Map<String, ChatEvaluator<?>> result = new LinkedHashMap<>();
        // Repeating a name in the filter keeps a single entry at its first position, because put
        // on an existing key does not move it.
        for (String name : evaluatorFilter) {
            ChatEvaluator<?> evaluator = evaluatorsByName.get(name);
            if (evaluator != null) {
                result.put(name, evaluator);
            } else {
                // Unknown names are skipped; if none match, the result is empty and the report has
                // no columns.
                LOG.warn("Evaluator not found: {}", name);
            }
        }
        return result;
    }

    /**
     * For example, "a; ;b" gives a and b, while ";;" gives an empty list, which callers treat the
     * same as null.
     */
    private static List<String> parseSemicolonList(String value) {
        if (value == null || value.isBlank()) {
            // Null rather than an empty list, meaning that no filter was given.
            return null;
        }
        return Arrays.stream(value.split(";"))
                .map(String::trim)
                .filter(s -> !s.isEmpty())
                .toList();
    }

    @Override
    public List<Arg<?>> getArgs() {
        // Lists all seven arguments declared above, in a different order from their declarations.
        return List.of(ARG_START_DATE, ARG_END_DATE, ARG_MESSAGE_TYPE, ARG_SHEET_NAME, ARG_CHAT_TYPES, ARG_EVALUATORS, ARG_TEMPLATE);
    }
}
