/*
 * Code interpreter tool resource listing the file ids it may use.
 */
package fi.valnotia.ai.spring.provider.openai.response.threads;

import java.util.List;

public record OCodeInterpreter(List<String> fileIds) {

}
