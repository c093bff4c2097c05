package fi.valnotia.ai.spring;

/**
 * Only onContent is required. Reasoning, completion and error callbacks default to no-ops.
 */
public interface ContentSubscriber {

	void onContent(String content);

	default void onReasoning(String tokens) {
		// No-op by default
	}

	default void onComplete(String status) {
		// No-op by default
	}

	default void onError(Throwable throwable) {
		// No-op by default
	}
}
