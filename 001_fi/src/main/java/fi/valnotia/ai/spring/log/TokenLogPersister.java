/*
 * Drains queued token logs to the database on a schedule by repeatedly calling
 * TokenLogService.persistTokenLog, one batch per call.
 */
package fi.valnotia.ai.spring.log;

import java.time.Instant;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class TokenLogPersister {

	private static final Logger LOG = LoggerFactory.getLogger(TokenLogPersister.class);

	private static TokenLogService tokenLogService;

	@Scheduled(fixedDelay = 10, timeUnit = TimeUnit.SECONDS)
	public static void persist() {
		try {
			// A batch started before this limit still runs to completion, so one run can last
			// somewhat longer than five seconds.
			Instant stopByTime = Instant.now().plusSeconds(5);
			boolean moreWork = false;
			do {
				// True when the queue held more entries than this call stored.
				moreWork = tokenLogService.persistTokenLog();
			} while (moreWork && Instant.now().isBefore(stopByTime));
		} catch (Exception t) {
			// Logged rather than rethrown, so later scheduled runs still happen.
			LOG.error("Persisting token log FAILED", t);
		}
	}

	@Autowired
	public void setTokenLogService(TokenLogService tokenLogService) {
		// Kept in a static field so the static persist method can reach it; persist depends on
		// this having run.
		TokenLogPersister.tokenLogService = tokenLogService;
	}
}
