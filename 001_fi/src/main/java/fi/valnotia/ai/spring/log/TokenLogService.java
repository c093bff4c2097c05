package fi.valnotia.ai.spring.log;

import fi.valnotia.ai.spring.ContentSubscriber;
import fi.valnotia.ai.spring.chat.ChatResponse;
import fi.valnotia.ai.spring.log.entity.TokenLogMetadata;
import fi.valnotia.ai.spring.log.entity.TokenLogRequest;
import fi.valnotia.basics.spring.job.JobStatusService;
import fi.valnotia.basics.spring.job.ResultState;
import fi.valnotia.basics.spring.job.entity.TaskStatus;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Service responsible for storing token log. Token logs are queued and persisted periodically in batches.
 */
@Service
public class TokenLogService {

    private static final Logger LOG = LoggerFactory.getLogger(TokenLogService.class);

    public static final String METADATA_MESSAGE_CHAIN_ID = "messageChainId";

    private static final int PERSIST_BATCH_SIZE = 100;

    /**
     * Static and bounded at 10000 entries; when full, new logs are dropped with a warning instead
     * of blocking the caller.
     */
    private static final LinkedBlockingQueue<TokenLogRequest> tokenLogQueue = new LinkedBlockingQueue<>(10000);

    private final JobStatusService jobStatusService;

    @PersistenceContext
    private EntityManager em;

    @Autowired
    public TokenLogService(JobStatusService jobStatusService) {
        this.jobStatusService = jobStatusService;
    }

    /**
     * Add subscriber to (eventually) log request token usage in {@link ChatResponse}. Token logging is done when response is completed.
     * Note that it can take some time that actual log is then persisted.
     *
     * @param response chat response
     */
    public void logRequestTokenUsage(ChatResponse response) {
        response.addSubscriber(createLoggingSubscriber(response));
    }

    /**
     * Shorthand for {@link #logTokenUsage(TokenLogRequest, List)} with no additional metadata.
     */
    public void logTokenUsage(TokenLogRequest tokenLog) {
        logTokenUsage(tokenLog, List.of());
    }

    /**
     * Log token usage to be persisted. Tokens are not actually persisted, just added to internal queue, which is  processed periodically,
     * using {@link #persistTokenLog()}.<br>
     * <br>
     * In addition to any metadata logged specifically when calling this method, additional metadata is obtained from
     * {@link TokenLogMetadataAttribute}
     *
     * @param tokenLog   token log
     * @param metadata   additional metadata
     */
    public void logTokenUsage(TokenLogRequest tokenLog, List<TokenLogMetadata> metadata) {
        // Requests with no token entries are ignored, so empty usage is never queued.
        if (tokenLog == null || tokenLog.getTokenLogs() == null || tokenLog.getTokenLogs().isEmpty()) {
            return;
        }

        // Metadata is merged here, on the calling thread, so that thread's context attributes are
        // captured before the request leaves it.
        tokenLog.addMetadata(prepareFullMetadata(metadata));
        boolean added = tokenLogQueue.offer(tokenLog);
        if (!added) {
            LOG.warn("TOKEN LOG QUEUE FULL, DROPPING TOKEN LOG: {}", tokenLog);
        }
    }

    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public boolean persistTokenLog() {
        // Sampled before draining, so entries added meanwhile do not affect the return value.
        int count = tokenLogQueue.size();
        int persisted = 0;
        TaskStatus.TaskState state = TaskStatus.TaskState.FAILED;

        try (JobStatusService.Job job = jobStatusService.start(TokenLogService.class)) {
            List<TokenLogRequest> tokenLogs = new ArrayList<>(PERSIST_BATCH_SIZE);
            int attempted = 0;
            try {
                int drained = tokenLogQueue.drainTo(tokenLogs, PERSIST_BATCH_SIZE);
                for (TokenLogRequest tokenLog : tokenLogs) {
                    em.persist(tokenLog);
                    attempted++;
                }
                // Set only after every persist succeeds; if one throws, persisted stays zero and
                // the batch is reported as failed.
                persisted = drained;
                state = persisted > 0 ? TaskStatus.TaskState.DONE : TaskStatus.TaskState.NOTHING_TO_DO;
            } catch (RuntimeException e) {
                LOG.error("PERSISTING {} token logs FAILED, {} left in queue", persisted, count - persisted, e);
                // Those before the failing one got ids from inserts that are rolled back, so persist
                // would refuse them; the failing one would fail again. Only the untried ones go back.
                for (TokenLogRequest tokenLog : tokenLogs.subList(Math.min(attempted + 1, tokenLogs.size()), tokenLogs.size())) {
                    if (!tokenLogQueue.offer(tokenLog)) {
                        LOG.warn("TOKEN LOG QUEUE FULL, DROPPING TOKEN LOG: {}", tokenLog);
                    }
                }
            } finally {
                // In finally so the job records a result on both success and failure.
                job.setResultState(new ResultState(state, "%s %s / %s", state.isSuccess() ? "Persisted" : "Failed persisting", persisted, count));
            }
        }

        return count > persisted;
    }

    /**
     * Context metadata goes in first, then explicit entries override values by key while keeping
     * the key's original position.
     */
    private static List<TokenLogMetadata> prepareFullMetadata(List<TokenLogMetadata> metadata) {
        Map<String, TokenLogMetadata> metadataByKey = new LinkedHashMap<>();

        // Add context metadata if any
        TokenLogMetadataAttribute.listMetadata().forEach(m -> metadataByKey.put(m.getKey(), m));

        // Add explicitly set metadata on top of context metadata
        if (metadata != null) {
            // Copies each explicit entry, so addMetadata re-points the copy rather than the
            // caller's object.
            metadata.forEach(m -> metadataByKey.put(m.getKey(), new TokenLogMetadata(m.getKey(), m.getValue())));
        }

        return new ArrayList<>(metadataByKey.values());
    }

    private ContentSubscriber createLoggingSubscriber(ChatResponse response) {
        return new ContentSubscriber() {

            @Override
            public void onContent(String tokens) {
                // Ignore intermediate message content
            }

            @Override
            public void onComplete(String status) {
                // The token log request is read at completion, after all content has arrived.
                logTokenUsage(response.getTokenLogRequest(), List.of());
            }
        };
    }
}
