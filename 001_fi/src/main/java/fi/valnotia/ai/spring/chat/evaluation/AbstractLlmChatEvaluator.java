/*
 * Evaluates stored chats by asking a language model, either with one synchronous call per chat or
 * by collecting items into batch requests. evaluate sets logging attributes for its scope, skips
 * chats already evaluated by this name and version, and then takes the sync or the batch path. The
 * pending BatchRequest lives in the EvaluationContext between calls and is submitted whenever it
 * reaches getBatchSize items. done submits the remainder, so it must run after the last evaluate.
 * Subclasses build the prompt and parse the model's response.
 */
package fi.valnotia.ai.spring.chat.evaluation;

import fi.valnotia.ai.spring.batch.BatchApi;
import fi.valnotia.ai.spring.batch.BatchRequest;
import fi.valnotia.ai.spring.batch.BatchStatus;
import fi.valnotia.ai.spring.chat.ChatApi;
import fi.valnotia.ai.spring.chat.ChatResponse;
import fi.valnotia.ai.spring.chat.evaluation.entity.ChatAnalysis;
import fi.valnotia.ai.spring.chat.persistence.entity.Chat;
import fi.valnotia.ai.spring.chat.prompt.ChatPrompt;
import fi.valnotia.ai.spring.model.Model;
import fi.valnotia.ai.spring.property.StringProperty;
import fi.valnotia.basics.spring.log.LogMetadataAttribute;
import fi.valnotia.utils.attribute.TypedAttribute;

import java.time.OffsetDateTime;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractLlmChatEvaluator<T> implements ChatEvaluator<T> {

    // ----- Constants

    protected final Logger LOG = LoggerFactory.getLogger(getClass());

    private static final LogMetadataAttribute CHAT_ID = new LogMetadataAttribute("ChatId");
    private static final LogMetadataAttribute MODEL = new LogMetadataAttribute("Model");
    private static final LogMetadataAttribute EVALUATOR = new LogMetadataAttribute("Evaluator");
    private static final LogMetadataAttribute ACTION = new LogMetadataAttribute("Action");

    // ----- Properties

    protected final String name = getClass().getSimpleName();
    /**
     * Raising the version makes shouldHandle accept chats that were evaluated under the old one.
     */
    protected final int version;

    // ----- Services

    protected final ChatEvaluationService chatEvaluationService;
    protected final ChatApi chatApi;
    protected final BatchApi batchApi;
    protected final Model<ChatApi> model;

    // ----- Initialization

    protected AbstractLlmChatEvaluator(
        int version,
        ChatApi chatApi,
        BatchApi batchApi,
        ChatEvaluationService chatEvaluationService,
        Model<ChatApi> model
    ) {
        this.version = version;
        this.chatEvaluationService = chatEvaluationService;
        this.chatApi = chatApi;
        this.model = model;
        this.batchApi = batchApi;
    }

    // ----- Implemented methods

    @Override
    public String getName() {
        return name;
    }

    @Override
    public int getVersion() {
        return version;
    }

    @Override
    public void evaluate(ChatAnalysis analysis, Chat chat, EvaluationContext context) {

        // Each restorer puts back the previous value when the try block exits, including on the
        // early return.
        try (TypedAttribute.ValueRestorer<String> cid = CHAT_ID.setForScope(chat.getChatId());
            TypedAttribute.ValueRestorer<String> m = MODEL.setForScope(model.name());
            TypedAttribute.ValueRestorer<String> a = ACTION.setForScope("EvaluateChat");
            TypedAttribute.ValueRestorer<String> e = EVALUATOR.setForScope(name)) {

            if (!shouldHandle(chat, analysis)) {
                LOG.info("Skipping evaluation for chat {} ({} v{})", chat.getChatId(), name, version);

                return;
            }

            if (useBatchApi())
                addBatchItem(analysis, chat, context);
            else
                runSyncEvaluation(analysis, chat, context);
        }
    }

    @Override
    public boolean shouldHandle(Chat chat, ChatAnalysis analysis) {
        // Example: if the analysis holds this evaluator's result at version 1 and version is now
        // 2, noneMatch is true and the chat is evaluated again.
        return analysis.getEvaluations().stream()
            .noneMatch(e -> e.getEvaluator().equals(name) && e.getEvaluatorVersion() == version);
    }

    @Override
    public void done(EvaluationContext context) {
        // Without this call, a batch that never reached getBatchSize is never sent.
        context.get(BatchRequest.class)
            .ifPresent(this::submitBatch);
    }

    // ----- Private methods

    private void runSyncEvaluation(ChatAnalysis analysis, Chat chat, EvaluationContext context) {
        try {
            // Taken before the model call and saved with the evaluation.
            OffsetDateTime startTime = OffsetDateTime.now();
            ChatResponse response = chatApi.send(createPrompt(chat, context));
            T result = parseResponse(response);

            chatEvaluationService.saveEvaluation(analysis, this, enrichResult(chat, result), startTime);
        } catch (RuntimeException e) {
            LOG.error("Sync LLM evaluator {} failed for chat {}", name, chat.getChatId(), e);
        }
    }

    private void addBatchItem(ChatAnalysis analysis, Chat chat, EvaluationContext context) {
        // Carried with the batch item so results can be matched to chat, evaluator and analysis
        // without loading the chat; summary and rating are null when the chat lacks them.
        EvaluationBatchMetadata metadata = new EvaluationBatchMetadata(
            OffsetDateTime.now(),
            chat.getChatId(),
            name,
            version,
            analysis.getId(),
            chat.getMetadata(new StringProperty("summary")).orElse(null),
            chat.getMetadata(new StringProperty("rating")).orElse(null)
        );

        // Reuses the request kept in the context or starts a new one for this model.
        BatchRequest batchRequest = context.get(BatchRequest.class)
            .orElseGet(() -> batchApi.createBatchRequest(BatchEvaluationResultHandler.class, model));

        // The prompt is built lazily through the supplier; the key for chat "c1" and evaluator
        // "Tone" is "c1_Tone".
        batchRequest.add(BatchRequest.BatchItem.builder(() -> createPrompt(chat, context))
            .withKey("%s_%s".formatted(chat.getChatId(), name))
            .withMetadata(metadata)
            .build());

        // With the default size of 100, the 100th item triggers submission and a fresh request
        // takes its place in the context.
        if (batchRequest.getItems().size() >= getBatchSize()) {
            submitBatch(batchRequest);

            batchRequest = batchApi.createBatchRequest(BatchEvaluationResultHandler.class, model);
        }

        context.put(BatchRequest.class, batchRequest);
    }


    private void submitBatch(BatchRequest batchRequest) {

        // A request replaced right after submission stays empty if no further items arrive.
        if (batchRequest.isEmpty())
            return;

        try (TypedAttribute.ValueRestorer<String> m = MODEL.setForScope(model.name());
            TypedAttribute.ValueRestorer<String> a = ACTION.setForScope("EvaluateChat/Batch")) {
            BatchStatus status = batchRequest.submit();

            LOG.info("Submitted batch evaluation request: model={}, batchId={}, status={}",
                model.name(),
                status.batchId(),
                status.status());
        } catch (RuntimeException e) {
            // Submission failures are logged, not rethrown.
            LOG.error("Failed to submit batch evaluation request for model {}", model.name(), e);
        }
    }

    // ----- Overrideable methods

    protected T enrichResult(Chat chat, T result) {
        return result;
    }

    /**
     * Variant for when only the batch item's metadata is available instead of the chat.
     */
    protected T enrichResult(EvaluationBatchMetadata metadata, T result) {
        return result;
    }

    protected boolean useBatchApi() {
        return false;
    }

    protected int getBatchSize() {
        return 100; // Default batch size
    }

    // ----- Required methods

    protected abstract ChatPrompt createPrompt(Chat chat, EvaluationContext context);

    protected abstract T parseResponse(ChatResponse response);
}
