package fi.valnotia.ai.spring.provider.openai.function;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import fi.valnotia.ai.spring.util.Json;

import java.util.Set;

/**
 * Holds a fixed code_interpreter description. Its JSON is produced anew on each
 * getResponsesApiJson call.
 */
public class ResponsesApiCodeInterpreterTool implements ResponsesApiBuiltInFunction {

	/**
	 * Magic constant for the Code Interpreter function type
	 */
	private static final String TYPE = "code_interpreter";
	
	private final OResponsesCodeInterpreter codeInterpreterTool;

	protected ResponsesApiCodeInterpreterTool(OResponsesCodeInterpreter codeInterpreterTool) {
		this.codeInterpreterTool = codeInterpreterTool;
	}
	
	/**
	 * Builds tool for OpenAI to use for running code in a sandboxed environment.
	 * 
	 * @param fileIds ids of files in OpenAI's file storage to make available to the code interpreter
	 * @return Code Interpreter tool to be added to a ChatPrompt
	 */
	public static ResponsesApiCodeInterpreterTool use(Set<String> fileIds) {

		// Currently only supports the simple case of container type "auto".

		return new ResponsesApiCodeInterpreterTool(
				new OResponsesCodeInterpreter(TYPE, new OResponsesCodeInterpreter.CodeInterpreterContainerAuto("auto", fileIds)));
	}
	
	@Override
	public String getType() {
		return TYPE;
	}

	@Override
	public String getResponsesApiJson() {
		return Json.JSON_MAPPER.writeValueAsString(codeInterpreterTool);
	}

	@JsonInclude(JsonInclude.Include.NON_NULL)
	private record OResponsesCodeInterpreter(String type, OResponsesCodeInterpreter.CodeInterpreterContainerAuto container) {

		/**
		 * The accessor repeats the annotation so Jackson writes the set under "file_ids".
		 */
		private record CodeInterpreterContainerAuto(String type, @JsonProperty("file_ids") Set<String> fileIds) {
			@Override
			@JsonProperty("file_ids")
			public Set<String> fileIds() {
				return fileIds;
			}
		}
	}
}
