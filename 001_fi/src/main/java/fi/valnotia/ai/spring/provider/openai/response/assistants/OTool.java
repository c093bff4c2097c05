/*
 * Tool entry holding only its type; assistants, threads, runs and attachments use it.
 */
package fi.valnotia.ai.spring.provider.openai.response.assistants;

public record OTool(String type) {

}
