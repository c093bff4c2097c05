/*
 * Loads a stored message log by id, unzips its request and response text, and picks the ChatApi
 * bean named in the log's ApiImplementation metadata. The resulting ChatLogData offers views of
 * that exchange: JSON with bulky fields replaced, a re-parse of the response through the chosen
 * ChatApi, and a conversion of the request into sectioned prompt template text. Each view works
 * from the values captured at construction.
 */
package fi.valnotia.ai.spring.chat;

import fi.valnotia.ai.spring.util.Json;
import fi.valnotia.ai.spring.util.SseUtils;
import fi.valnotia.basics.spring.log.MessageLogRepository;
import fi.valnotia.basics.spring.log.entity.MessageLog;
import fi.valnotia.basics.spring.log.entity.MessageLogMetadata;
import fi.valnotia.utils.GzipUtils;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import tools.jackson.core.JacksonException;
import tools.jackson.core.type.TypeReference;

@Service
public class ChatLogService {

	private static final Logger LOG = LoggerFactory.getLogger(ChatLogService.class);

	private final MessageLogRepository messageLogRepository;
	private final Map<String, ChatApi> chatApiByName;


	@Autowired
	public ChatLogService(MessageLogRepository messageLogRepository, List<ChatApi> chatApis) {
		this.messageLogRepository = messageLogRepository;
		// Keys are simple class names; two beans sharing one make toMap throw
		// IllegalStateException while the service is created.
		this.chatApiByName = chatApis.stream().collect(Collectors.toMap(c -> c.getClass().getSimpleName(), c -> c));
	}


	public ChatLogData handle(long messageLogId) {
		// An unknown id throws IllegalArgumentException instead of returning empty data.
		final MessageLog log = messageLogRepository.findById(messageLogId)
				.orElseThrow(() -> new IllegalArgumentException("Message log not found with id: %s".formatted(messageLogId)));

		final var request = GzipUtils.unzip(log.getRequestMessage(), StandardCharsets.UTF_8);
		final var response = GzipUtils.unzip(log.getResponseMessage(), StandardCharsets.UTF_8);

		// Uses the first ApiImplementation entry; with none, the lookup key is "-", which no class
		// name can match, so chatApi is null.
		final var chatApi = chatApiByName.get(log.getMetadata().stream()
				.filter(md -> "ApiImplementation".equals(md.getKey()))
				.map(MessageLogMetadata::getValue)
				.findFirst()
				.orElse("-"));

		return new ChatLogData(request, response, chatApi);
	}


	public static class ChatLogData {

		private static final TypeReference<HashMap<String, Object>> MAP_TYPE_REF = new TypeReference<>() {
		};

		private final String request;
		private final String response;
		private final ChatApi chatApi;
		/**
		 * Computed once from the response text by SseUtils; stream responses skip JSON filtering.
		 */
		private final boolean isStreamResponse;


		public ChatLogData(String request, String response, ChatApi chatApi) {
			this.request = request;
			this.response = response;
			this.chatApi = chatApi;
			this.isStreamResponse = SseUtils.isStreamResponse(response);
		}


		public boolean isStreamResponse() {
			return isStreamResponse;
		}

		public String getFilteredRequest() {
			try {
				return getFilteredJson(request, "messages");
			} catch (JacksonException e) {
				LOG.error("Failed parsing LLM request", e);
				return request;
			}
		}

		public String getFilteredResponse() {
			try {
				if(isStreamResponse) {
					return response;
				}

				// Example: {"id":"a","choices":[...]} becomes {"id":"a","choices":"-"}
				// pretty-printed; a top-level content key would also become "-".
				return getFilteredJson(response, "choices", "content");
			} catch (JacksonException e) {
				LOG.error("Failed parsing LLM response", e);
				return response;
			}
		}

		private static String getFilteredJson(String data, List<String> cleanedFields) throws JacksonException {
			final var map = Json.JSON_MAPPER.readValue(data, MAP_TYPE_REF);
			// computeIfPresent skips absent keys and keys whose value is null, so those stay
			// untouched.
			cleanedFields.forEach(f -> map.computeIfPresent(f, (k, v) -> "-"));
			return Json.JSON_MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(map);
		}

		private static String getFilteredJson(String data, String... ignoredFields) throws JacksonException {
			return getFilteredJson(data, Arrays.asList(ignoredFields));
		}

		public Optional<ChatResponse> parseResponseContent() {
			// Empty when no ChatApi was resolved; otherwise the default parseChatResponse throws
			// UnsupportedOperationException unless the implementation overrides it.
			return chatApi != null ? Optional.of(chatApi.parseChatResponse(response)) : Optional.empty();
		}


		/**
		 * Output order is META, then messages, then FUNCTION sections for tools. Only
		 * JacksonException falls back to the raw request; an unknown role's
		 * IllegalArgumentException propagates to the caller.
		 */
		public String toPromptTemplate() {
			try {
				final var builder = new StringBuilder();
				final Map<String, Object> promptData = Json.JSON_MAPPER.readValue(request, MAP_TYPE_REF);
				printMeta(builder, promptData);
				printMessages(builder, promptData.get("messages"));
				printTools(builder, promptData.get("tools"));

				return builder.toString();

			} catch (JacksonException e) {
				LOG.error("Failed converting request prompt to template format", e);
				return request;
			}
		}

		private static void printMeta(StringBuilder builder, Map<String, Object> promptData) {
			builder.append("***META***").append('\n');
			// Lists every other top-level key as key=value using the value's toString, e.g.
			// model=x and temperature=0.2 on separate lines.
			promptData.entrySet().stream()
					.filter(e -> !e.getKey().equals("messages"))
					.filter(e -> !e.getKey().equals("tools"))
					.forEach(e -> builder.append(e.getKey()).append("=").append(e.getValue()).append('\n'));
		}

		private static void printMessages(StringBuilder builder, Object messages) {
			if(messages == null) {
				return;
			}
			for (Map<String, Object> message : (List<Map<String, Object>>) messages) {
				String role = message.get("role").toString();
				// Tool-result messages become COMMENT blocks; other roles get a header from
				// inferMessageTypeHeader followed by their content, e.g. role user with content hi
				// yields ***USER_MESSAGE*** then hi.
				if (!role.isEmpty() && "tool".equals(role)) {
					printToolCall(builder, message);

				} else {
					builder.append(inferMessageTypeHeader(role)).append('\n')
							.append(message.get("content"))
							.append("\n");
					if ("assistant".equals(role) && message.get("tool_calls") != null) {
						printAssistantToolCalls(builder, message);
					}
				}
			}
		}

		private static void printAssistantToolCalls(StringBuilder builder, Map<String, Object> message) {
			// An empty tool_calls list writes nothing, not even the COMMENT header.
			final var toolCalls = (List<?>) message.get("tool_calls");
			if (toolCalls.isEmpty()) {
				return;
			}

			builder.append("***COMMENT***").append('\n');
			for (Map<String, Object> toolCall : (List<Map<String, Object>>) message.get("tool_calls")) {
				// Each call becomes a role=assistant_tool_call block with id, type and function,
				// using - for missing keys, and a blank line after it.
				builder.append("role=").append("assistant_tool_call").append('\n')
						.append("id").append('=').append(toolCall.getOrDefault("id", "-")).append('\n')
						.append("type").append('=').append(toolCall.getOrDefault("type", "-")).append('\n')
						.append("function").append('=').append(toolCall.getOrDefault("function", "-")).append("\n\n");
			}
		}

		private static void printToolCall(StringBuilder builder, Map<String, Object> message) {
			builder.append("***COMMENT***").append('\n')
					.append("role=").append("tool").append('\n')
					.append("tool_call_id").append('=').append(message.get("tool_call_id")).append('\n')
					.append("content").append('=').append(message.get("content")).append('\n');
		}

		private static void printTools(StringBuilder builder, Object tools) {
			if(tools == null) {
				return;
			}
			for (Map<String, Object> tool : (List<Map<String, Object>>) tools) {
				// A tool without a function map still yields a block, with class=<null>.
				final Map<String, Object> function = (Map<String, Object>) tool.getOrDefault("function", Map.of());

				builder.append("***FUNCTION***").append('\n')
						.append("mode=java").append('\n')
						.append("class=<").append(function.get("name")).append(">").append('\n');
			}
		}

		private static String inferMessageTypeHeader(String role) {
			return switch (role) {
				// system and developer share the system header; any other role throws.
				case "system", "developer" -> "***SYSTEM_MESSAGE***";
				case "assistant" -> "***ASSISTANT_MESSAGE***";
				case "user" -> "***USER_MESSAGE***";
				default -> throw new IllegalArgumentException("Unexpected value: " + role);
			};
		}

	}

}
