/*
 * Builds the JSON body of a chat completion request from a ChatPrompt and returns it as a
 * pretty-printed string. generate opens one object, writes model and stream, then calls the write
 * helpers in a fixed order. Each helper leaves its field out when the prompt has nothing for it.
 * The helpers share only the open generator, and an IOException from any of them is rethrown as
 * UncheckedIOException.
 */
package fi.valnotia.ai.spring.provider.openai;

import com.fasterxml.jackson.core.JsonGenerator;

import fi.valnotia.ai.spring.chat.function.FunctionSpec;
import fi.valnotia.ai.spring.chat.prompt.ChatPrompt;
import fi.valnotia.ai.spring.chat.prompt.Message;
import fi.valnotia.ai.spring.util.Json;

import java.io.IOException;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.Map;

public class OpenAiChatRequestGenerator {

	private OpenAiChatRequestGenerator() {
	}

	public static String generate(final ChatPrompt prompt) {

		final StringWriter writer = new StringWriter();

		// Closing the generator in try-with-resources flushes it into the writer, so the string is
		// read only after this block ends.
		try (final JsonGenerator json = Json.JSON_FACTORY.createGenerator(writer)) {

			json.useDefaultPrettyPrinter();

			json.writeStartObject();

			json.writeStringField("model", prompt.model().getEngine());
			// stream is written on every request, as false when the prompt has no such property.
			json.writeBooleanField("stream", prompt.getBooleanProperty("stream").orElse(false));

			writeMessages(json, prompt.messages());

			writeMetaProperties(json, prompt);
			writeFunctions(json, prompt);
			writeFunctionCall(json, prompt);
			writeStopLists(json, prompt.stopList());
			writeLogitBias(json, prompt.logitBias());

			json.writeEndObject();

		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}

		return writer.toString();
	}

	private static void writeMessages(JsonGenerator json, List<Message> messages) throws IOException {
		// An empty list leaves out the messages field entirely rather than writing an empty array.
		if (messages.isEmpty())
			return;

		json.writeArrayFieldStart("messages");

		for (Message message: messages) {
			json.writeStartObject();
			json.writeStringField("role", message.getRole());
			json.writeStringField("content", message.getContent());
			json.writeEndObject();
		}

		json.writeEndArray();
	}

	private static void writeMetaProperties(JsonGenerator json, ChatPrompt prompt) throws IOException {
		writeDoubleProperty(json, prompt, "temperature");
		writeDoubleProperty(json, prompt, "top_p");
		writeDoubleProperty(json, prompt, "presence_penalty");
		writeDoubleProperty(json, prompt, "frequency_penalty");
		writeIntegerProperty(json, prompt, "max_tokens");
	}

	private static void writeFunctions(JsonGenerator json, ChatPrompt prompt) throws IOException {
		if (prompt.functions().isEmpty())
			return;

		json.writeArrayFieldStart("functions");

		// Each spec writes its own schema object into the array through the shared generator.
		for (FunctionSpec<?> function: prompt.functions())
			function.generateJsonSchema(json);

		json.writeEndArray();

		// A string function_call property is written only when no required function is set;
		// otherwise writeFunctionCall writes function_call as an object naming that function, so
		// the field never appears twice.
		if (prompt.requiredFunction().isEmpty())
			writeStringProperty(json, prompt, "function_call");
	}

	private static void writeFunctionCall(JsonGenerator json, ChatPrompt prompt) throws IOException {
		if (prompt.requiredFunction().isEmpty())
			return;

		json.writeObjectFieldStart("function_call");
		// get() is safe here because the empty case returned above.
		json.writeStringField("name", prompt.requiredFunction().get().getFunctionName());
		json.writeEndObject();
	}

	private static void writeStopLists(JsonGenerator json, List<String> stops) throws IOException {
		if (stops.isEmpty())
			return;

		json.writeArrayFieldStart("stop");

		for (String stop: stops)
			json.writeString(stop);

		json.writeEndArray();
	}

	private static void writeLogitBias(JsonGenerator json, Map<Integer, Integer> logitBias) throws IOException {
		if (logitBias.isEmpty())
			return;

		json.writeObjectFieldStart("logit_bias");

		// JSON object keys must be strings, so each integer key becomes its decimal text, e.g. 42
		// with bias -100 becomes "42": -100.
		for (Map.Entry<Integer, Integer> entry: logitBias.entrySet())
			json.writeNumberField(entry.getKey().toString(), entry.getValue());

		json.writeEndObject();
	}

	private static void writeDoubleProperty(JsonGenerator json, ChatPrompt prompt, String name) throws IOException {
		// An absent property becomes null and is skipped, so only values the prompt sets reach the
		// request.
		Double value = prompt.getDoubleProperty(name).orElse(null);
		if (value != null)
			json.writeNumberField(name, value);
	}

	private static void writeIntegerProperty(JsonGenerator json, ChatPrompt prompt, String name) throws IOException {
		Integer value = prompt.getIntProperty(name).orElse(null);
		if (value != null)
			json.writeNumberField(name, value);
	}

	private static void writeStringProperty(JsonGenerator json, ChatPrompt prompt, String name) throws IOException {
		String value = prompt.getStringProperty(name).orElse(null);
		if (value != null)
			json.writeStringField(name, value);
	}
}
