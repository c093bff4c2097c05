package fi.valnotia.ai.spring.provider.openai.function;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import fi.valnotia.ai.spring.util.Json;

import java.util.Set;

/**
 * Holds a fixed file_search description. Its JSON is produced anew on each getResponsesApiJson
 * call.
 */
public class ResponsesApiFileSearchTool implements ResponsesApiBuiltInFunction {

	/**
	 * Magic constant for the File search function type
	 */
	private static final String TYPE = "file_search";
	
	private final RFileSearch fileSearch;

	protected ResponsesApiFileSearchTool(RFileSearch fileSearch) {
		this.fileSearch = fileSearch;
	}
	
	/**
	 * Builds a file search tool for OpenAI to use for searching files in a vector store. The vector store ID is a
	 * string that identifies the vector store to be used for file search.
	 * 
	 * @param vectorStoreId ID of controlled vector store to search when OpenAI tries to locate relevant files.
	 * @return File search tool to be added to a ChatPrompt
	 */
	public static ResponsesApiFileSearchTool use(String vectorStoreId) {
		// Set.of rejects null, so a null id throws NullPointerException here.
		return use(Set.of(vectorStoreId), null);
	}
	
	/**
	 * Builds a file search tool for OpenAI to use for searching files in a vector store. The vector store IDs are
	 * strings that identify the vector stores to be used for file search.
	 * 
	 * @param vectorStoreIds IDs of controlled vector stores to search when OpenAI tries to locate relevant files.
	 * @return File search tool to be added to a ChatPrompt
	 */
	public static ResponsesApiFileSearchTool use(Set<String> vectorStoreIds) {
		// Leaves the result limit unset.
		return use(vectorStoreIds, null);
	}
	
	/**
	 * Builds a file search tool for OpenAI to use for searching files in a vector store. The vector store IDs are
	 * strings that identify the vector stores to be used for file search.
	 *
	 * @param vectorStoreIds IDs of controlled vector stores to search when OpenAI tries to locate relevant files.
	 * @param maxNum		 Maximum number of results to return, or null to leave it unset.
	 * @return File search tool to be added to a ChatPrompt
	 */
	public static ResponsesApiFileSearchTool use(Set<String> vectorStoreIds, Integer maxNum) {
		// A null maxNum is left out of the JSON because of NON_NULL; no range is checked here. The
		// id set is stored as given.
		return new ResponsesApiFileSearchTool(new RFileSearch(TYPE, vectorStoreIds, maxNum));
	}
	
	@Override
	public String getType() {
		return TYPE;
	}

	@Override
	public String getResponsesApiJson() {
		return Json.JSON_MAPPER.writeValueAsString(fileSearch);
	}

	@JsonInclude(JsonInclude.Include.NON_NULL)
	private record RFileSearch(String type, @JsonProperty("vector_store_ids") Set<String> vectorStoreIds, @JsonProperty("max_num_results") Integer maxNum) {
		/**
		 * The accessors repeat the annotations so Jackson writes "vector_store_ids" and
		 * "max_num_results".
		 */
		@Override
		@JsonProperty("vector_store_ids")
		public Set<String> vectorStoreIds() {
			return vectorStoreIds;
		}
		@Override
		@JsonProperty("max_num_results")
		public Integer maxNum() {
			return maxNum;
		}
	}
}
