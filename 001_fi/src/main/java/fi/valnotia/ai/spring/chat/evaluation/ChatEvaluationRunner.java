/*
 * Walks every chat created within a time range in ascending creation order, refreshing its
 * ChatAnalysis through ChatEvaluationService and then running each selected evaluator on it. Each
 * active evaluator gets one EvaluationContext from initContext before the loop. That same context
 * is passed to every evaluate call and to done after the last chat. The whole trigger runs inside
 * one transaction, while analyzeChat opens its own new one per chat. Failures are logged and
 * skipped per chat and per evaluator, and progress goes to TaskStatusService.
 */
package fi.valnotia.ai.spring.chat.evaluation;

import fi.valnotia.ai.spring.chat.evaluation.entity.ChatAnalysis;
import fi.valnotia.ai.spring.chat.persistence.ChatRepository;
import fi.valnotia.ai.spring.chat.persistence.entity.Chat;
import fi.valnotia.basics.spring.job.ResultState;
import fi.valnotia.basics.spring.job.TaskStatusService;
import fi.valnotia.basics.spring.triggerable.AbstractTriggerable;
import fi.valnotia.basics.spring.triggerable.TriggerableException;
import fi.valnotia.utils.arg.Arg;
import fi.valnotia.utils.arg.StringArg;

import java.time.OffsetDateTime;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Runs all registered {@link ChatEvaluator} implementations on all chats within a given time range.
 * <p>
 * On the first run for every chat, a {@link ChatAnalysis} entry is created containing basic metrics
 * (turn count, end time, etc.). On subsequent runs the analysis is updated with new data from the chat.
 * <p>
 * Each evaluator runs independently. If one evaluator fails for a particular chat,
 * the remaining evaluators still run.
 * <p>
 * Individual evaluators can be selected with the {@code Evaluators} argument (semicolon separated).
 * When omitted, all registered evaluators run.
 */
@Component
public class ChatEvaluationRunner extends AbstractTriggerable {

    public static final StringArg ARG_START_DATE = new StringArg("StartDate");
    public static final StringArg ARG_END_DATE = new StringArg("EndDate", null);
    /**
     * Semicolon-separated names; null or blank runs every injected evaluator.
     */
    public static final StringArg ARG_EVALUATORS = new StringArg("Evaluators", null);

    private final ChatEvaluationService chatEvaluationService;
    private final ChatRepository chatRepository;
    /**
     * All ChatEvaluator beans in injection order, which is also the order they run on each chat.
     */
    private final List<ChatEvaluator<?>> evaluators;
    private final TaskStatusService taskStatusService;

    @Autowired
    public ChatEvaluationRunner(ChatEvaluationService chatEvaluationService, ChatRepository chatRepository,
                                 List<ChatEvaluator<?>> evaluators,
                                 TaskStatusService taskStatusService) {
        this.chatEvaluationService = chatEvaluationService;
        this.chatRepository = chatRepository;
        this.evaluators = evaluators;
        this.taskStatusService = taskStatusService;
    }

    /**
     * Overridden to run the whole trigger within a {@link Transactional} scope.
     */
    @Transactional(propagation = Propagation.REQUIRED)
    @Override
    public ResultState trigger(Map<String, Object> args) {
        // Delegates unchanged; the annotation makes the whole run, including the chat query and
        // every evaluator call, share one transaction.
        return super.trigger(args);
    }

    @Override
    protected ResultState run(Map<String, Object> args) throws TriggerableException {
        OffsetDateTime startTime = ArgUtils.parseStartTime(ARG_START_DATE.get(args));
        OffsetDateTime endTime = ArgUtils.parseEndTime(ARG_END_DATE.get(args), OffsetDateTime.now());
        // Equal start and end pass; only a missing start or a start later than the end fails.
        if (startTime == null || startTime.isAfter(endTime)) {
            return ResultState.failed("Invalid startDate (%s) and endDate (%s) values".formatted(startTime, endTime));
        }

        Set<String> evaluatorFilter = parseEvaluatorFilter(ARG_EVALUATORS.get(args));
        // Keeps injection order, not the order names were given, and silently ignores unknown
        // names.
        List<ChatEvaluator<?>> activeEvaluators = filterEvaluators(evaluators, evaluatorFilter);

        LOG.info("Starting chat evaluation run: startTime={}, endTime={}, evaluators={}",
                startTime, endTime, evaluatorFilter.isEmpty() ? "all" : evaluatorFilter);

        // Each context is created once per run and reused for every chat, so an evaluator can
        // accumulate state across chats until done.
        Map<ChatEvaluator<?>, EvaluationContext> contexts = new LinkedHashMap<>();
        for (ChatEvaluator<?> evaluator : activeEvaluators) {
            contexts.put(evaluator, evaluator.initContext());
        }

        int analyzedCount = 0;
        int evaluationCount = 0;

        // Chats are processed one at a time in creation order as the iterator yields them.
        Iterator<Chat> chatIterator = chatRepository.findAllByCreationTimeBetweenOrderByCreationTimeAsc(startTime, endTime).iterator();
        while (chatIterator.hasNext()) {
            Chat chat = chatIterator.next();
            try {
                // REQUIRES_NEW on analyzeChat commits each analysis in its own transaction,
                // separate from this outer one.
                ChatAnalysis analysis = chatEvaluationService.analyzeChat(chat);
                // Counted once analyzeChat succeeds, even if every evaluator then fails for this
                // chat.
                analyzedCount++;
                for (var entry : contexts.entrySet()) {
                    try {
                        entry.getKey().evaluate(analysis, chat, entry.getValue());
                        // Only successful evaluate calls are counted.
                        evaluationCount++;
                    }
                    catch (RuntimeException e) {
                        LOG.error("Evaluator {} failed for chat {}",
                                entry.getKey().getName(), chat.getChatId(), e);
                    }
                }
            }
            catch (RuntimeException e) {
                // A failure in analyzeChat skips all evaluators for this chat, but the loop
                // continues with the next one.
                LOG.error("Failed to process chat {}", chat.getChatId(), e);
            }
            // Update progress whenever the evaluation count is a multiple of 5
            if (evaluationCount % 5 == 0) {
                // With zero evaluations so far, or a count that stays on a multiple of five, this
                // fires after every chat.
                taskStatusService.updateMessage("Analyzed %d chats, %d evaluations so far",
                        analyzedCount, evaluationCount);
            }
        }

        // Called once per active evaluator with its own context, only after the loop ends
        // normally.
        contexts.forEach((evaluator, context) -> evaluator.done(context));
        // The boolean argument is true only when at least one chat was analyzed.
        return ResultState.ok(analyzedCount > 0,
                "Analyzed %d chats, %d evaluations", analyzedCount, evaluationCount);
    }

    private static Set<String> parseEvaluatorFilter(String evaluators) {
        if (evaluators == null || evaluators.isBlank()) {
            return Set.of();
        }
        // For example, "a; b;;a" gives the set {a, b}; ";;" gives an empty set, which means all
        // evaluators.
        return Arrays.stream(evaluators.split(";"))
                .map(String::trim)
                .filter(s -> !s.isEmpty())
                .collect(Collectors.toSet());
    }

    private static <T extends ChatEvaluator<?>> List<T> filterEvaluators(List<T> evaluators, Set<String> filter) {
        if (filter.isEmpty()) {
            // An empty filter returns the original list itself rather than a copy.
            return evaluators;
        }
        return evaluators.stream()
                .filter(e -> filter.contains(e.getName()))
                .toList();
    }

    @Override
    public List<Arg<?>> getArgs() {
        return List.of(ARG_START_DATE, ARG_END_DATE, ARG_EVALUATORS);
    }
}
