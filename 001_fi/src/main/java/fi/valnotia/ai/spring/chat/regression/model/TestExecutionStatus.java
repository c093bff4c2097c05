package fi.valnotia.ai.spring.chat.regression.model;

/**
 * Status of a test execution.
 */
public enum TestExecutionStatus {

	/**
	 * Execution has been created but not yet started.
	 */
	PENDING,

	/**
	 * Execution is currently running.
	 */
	RUNNING,

	/**
	 * Execution completed successfully.
	 */
	COMPLETED,

	/**
	 * Execution failed during processing.
	 */
	FAILED

}
