/*
 * A triggerable job that removes old chats which are not marked as favorites, using the age limit
 * passed in its arguments.
 */
package fi.valnotia.ai.vaadin;

import fi.valnotia.basics.spring.job.ResultState;
import fi.valnotia.basics.spring.triggerable.AbstractTriggerable;
import fi.valnotia.basics.spring.triggerable.TriggerableException;
import fi.valnotia.utils.arg.Arg;
import fi.valnotia.utils.arg.IntArg;

import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * Deletes non-favorited chats that are older than the configured maximum age in days.
 */
@Component
public class ChatMessageCleaner extends AbstractTriggerable {
	
	private final ChatRepository chatRepository;
	
    /**
     * The only argument this job declares, returned by getArgs; run reads the day count from it.
     */
    private final static IntArg ARG_MAX_AGE_DAYS = new IntArg("MaxAgeDays");

    public ChatMessageCleaner(ChatRepository chatRepository) {
		this.chatRepository = chatRepository;
	}

	@Override
	protected ResultState run(Map<String, Object> args) throws TriggerableException {
        int timeToLiveDays = ARG_MAX_AGE_DAYS.get(args);
        // Chats whose start time is before now minus the given days are deleted; for example,
        // MaxAgeDays 30 deletes any non-favorite chat started more than 30 days ago. The returned
        // row count feeds the log and result.
        int deletedCount = chatRepository.deleteByStartTimeLessThanAndFavorite(LocalDateTime.now().minusDays(timeToLiveDays), false);
        LOG.debug("Deleted {} chat rows older than {} day(s) and not favorited", deletedCount, timeToLiveDays);
        return ResultState.ok("Deleted %d chat rows".formatted(deletedCount));
	}

    @Override
	public List<Arg<?>> getArgs() {
        return Arrays.asList(ARG_MAX_AGE_DAYS);
    }

}
