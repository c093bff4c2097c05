/*
 * File search tool resource listing the vector store ids it searches.
 */
package fi.valnotia.ai.spring.provider.openai.response.threads;

import java.util.List;

public record OFileSearch(List<String> vectorStoreIds) {

}
