/*
 * Triggerable job that deletes chat rows older than a configurable number of days, but keeps any
 * chat whose metadata marks it favorite. The single MaxAgeDays argument becomes a cutoff time.
 * That cutoff feeds one native delete run in a transaction, and the deleted-row count goes to the
 * log and the result message.
 */
package fi.valnotia.ai.vaadin.cs;

import fi.valnotia.basics.spring.job.ResultState;
import fi.valnotia.basics.spring.triggerable.AbstractTriggerable;
import fi.valnotia.basics.spring.triggerable.TriggerableException;
import fi.valnotia.utils.arg.Arg;
import fi.valnotia.utils.arg.IntArg;

import jakarta.persistence.EntityManager;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class ChatMessageCleaner extends AbstractTriggerable {

    private static final IntArg ARG_MAX_AGE_DAYS = new IntArg("MaxAgeDays");

    private final EntityManager entityManager;

    public ChatMessageCleaner(EntityManager entityManager) {
        this.entityManager = entityManager;
    }

    @Transactional
    @Override
    protected ResultState run(Map<String, Object> args) throws TriggerableException {
        int timeToLiveDays = ARG_MAX_AGE_DAYS.get(args);

        // With MaxAgeDays 30, a run at 12:00 gives a cutoff of 12:00 thirty days earlier.
        OffsetDateTime cutTime = OffsetDateTime.now().minusDays(timeToLiveDays);

        // Deletes a row only if its creation_time is strictly before the cutoff and its id is not
        // among the chat_metadata rows with key 'favorite' and value exactly 'true'.
        int deleted = entityManager.createNativeQuery("""
                        DELETE FROM chat WHERE creation_time < :cutTime
                            AND id NOT IN (SELECT chat_id FROM chat_metadata WHERE key = 'favorite' AND value = 'true')""")
                .setParameter("cutTime", cutTime)
                .executeUpdate();

        LOG.debug("Deleted {} chat rows older than {} day(s) and not favorited", deleted, timeToLiveDays);

        return ResultState.ok("Deleted %d chat rows".formatted(deleted));
    }

    @Override
    public List<Arg<?>> getArgs() {
        return List.of(ARG_MAX_AGE_DAYS);
    }
}
