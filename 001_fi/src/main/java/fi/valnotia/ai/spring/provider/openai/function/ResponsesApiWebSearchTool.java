/*
 * Wraps the Responses API web search tool, with the fixed type "web_search_preview", as a record
 * that getResponsesApiJson serializes with Jackson.
 */
package fi.valnotia.ai.spring.provider.openai.function;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import fi.valnotia.ai.spring.util.Json;

public class ResponsesApiWebSearchTool implements ResponsesApiBuiltInFunction {

	/**
	 * Magic constant for the Web search function type
	 */
	private static final String TYPE = "web_search_preview";
	
	private final RWebSearch webSearchTool;

	protected ResponsesApiWebSearchTool(RWebSearch webSearchTool) {
		this.webSearchTool = webSearchTool;
	}
	
	public static ResponsesApiWebSearchTool use() {
		// A null context size is dropped by NON_NULL inclusion, so the JSON holds only the type.
		return new ResponsesApiWebSearchTool(new RWebSearch(TYPE, null));
	}
	
	public static ResponsesApiWebSearchTool use(ContextSize searchContextSize) {
		return new ResponsesApiWebSearchTool(new RWebSearch(TYPE, searchContextSize));
	}
	
	@Override
	public String getType() {
		return TYPE;
	}

	@Override
	public String getResponsesApiJson() {
		return Json.JSON_MAPPER.writeValueAsString(webSearchTool);
	}
	
	@JsonInclude(JsonInclude.Include.NON_NULL)
	private record RWebSearch(String type, @JsonProperty("search_context_size") ContextSize searchContextSize) {
		
		@Override
		@JsonProperty("search_context_size") 
		public ContextSize searchContextSize() {
			return searchContextSize;
		}

	}
	
	/**
	 * The JsonProperty values make the constants serialize as lowercase "low", "medium" and "high"
	 * under search_context_size.
	 */
	public enum ContextSize {
		
		@JsonProperty("low") LOW,
		@JsonProperty("medium") MEDIUM,
		@JsonProperty("high") HIGH;
	}
}
