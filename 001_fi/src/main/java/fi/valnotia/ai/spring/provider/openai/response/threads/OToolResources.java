/*
 * Resources per tool for a thread: file search and code interpreter settings.
 */
package fi.valnotia.ai.spring.provider.openai.response.threads;

public record OToolResources(OFileSearch fileSearch, OCodeInterpreter codeInterpreter) {

}
