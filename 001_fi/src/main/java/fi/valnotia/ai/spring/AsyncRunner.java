/*
 * Runs a Runnable through Spring's @Async handling, with a ContextUtils context held for the run
 * and closed afterwards by try-with-resources.
 */
package fi.valnotia.ai.spring;

import fi.valnotia.utils.ContextUtils;

import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;

@Component
public class AsyncRunner {

	@Async
	public void run(Runnable runnable, ContextUtils.Context context) {
		try(ContextUtils.ContextCloser c = ContextUtils.ensureContext(context)) {
			runnable.run();
		}
	}

	@Async
	public void run(Runnable runnable) {
		run(runnable, null);
	}

}
