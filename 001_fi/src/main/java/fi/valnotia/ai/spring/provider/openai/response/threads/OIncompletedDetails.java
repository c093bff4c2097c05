/*
 * Reason text held by OThreadMessage when a message is incomplete.
 */
package fi.valnotia.ai.spring.provider.openai.response.threads;

public record OIncompletedDetails(String reason) {

}
