/*
 * Describes a remote Model Context Protocol server as a Responses API built-in tool. The use
 * factories fill an RMCP record with the fixed type "mcp", and getResponsesApiJson serializes it
 * with Jackson.
 */
package fi.valnotia.ai.spring.provider.openai.function;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import fi.valnotia.ai.spring.util.Json;

import java.net.URI;
import java.util.Map;
import java.util.Set;

public class ResponsesApiMCPTool implements ResponsesApiBuiltInFunction {

	/**
	 * Magic constant for the Model Context Protocol function type
	 */
	private static final String TYPE = "mcp";
	
	private final RMCP mcpTool;

	protected ResponsesApiMCPTool(RMCP mcpTool) {
		this.mcpTool = mcpTool;
	}
	
	public static ResponsesApiMCPTool use(String serverLabel, URI serverUrl) {
		// Passes null for allowed tools, headers and description, so NON_NULL inclusion leaves
		// those keys out of the JSON instead of sending nulls.
		return use(serverLabel, serverUrl, null, null, null);
	}
	
	public static ResponsesApiMCPTool use(String serverLabel, URI serverUrl, Set<String> allowedTools,
			Map<String,String> headers, String serverDescription) {
		return new ResponsesApiMCPTool(new RMCP(TYPE, serverLabel, serverUrl, allowedTools, headers, serverDescription));
	}
	
	@Override
	public String getType() {
		return TYPE;
	}

	@Override
	public String getResponsesApiJson() {
		return Json.JSON_MAPPER.writeValueAsString(mcpTool);
	}

	/**
	 * Components are renamed to snake_case keys such as server_label; headers has no annotation
	 * and keeps its own name.
	 */
	@JsonInclude(JsonInclude.Include.NON_NULL)
	private record RMCP(String type, @JsonProperty("server_label") String serverLabel, @JsonProperty("server_url") URI serverUrl,
			@JsonProperty("allowed_tools") Set<String> allowedTools, Map<String, String> headers, @JsonProperty("server_description") String serverDescription) {
		
		@Override
		@JsonProperty("server_label")
		public String serverLabel() {
			return serverLabel;
		}
		@Override
		@JsonProperty("server_url")
		public URI serverUrl() {
			return serverUrl;
		}
		@Override
		@JsonProperty("server_description")
		public String serverDescription() {
			return serverDescription;
		}
	}
}
