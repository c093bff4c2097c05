package fi.valnotia.ai.spring.batch;

/**
 * State of a provider batch job. The error is the provider's error text, empty or null when there
 * is none.
 */
public record BatchStatus(String batchId, Status status, String error) {

	public enum Status {
		PROCESSING,
		COMPLETED,
		FAILED
	}
}
