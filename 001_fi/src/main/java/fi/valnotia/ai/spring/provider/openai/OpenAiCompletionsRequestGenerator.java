/*
 * Builds the JSON body of a streaming chat completions request from a Prompt. generate opens a
 * pretty-printed Jackson generator over a StringWriter and always writes the model and
 * stream=true. It then hands each optional section to a helper: messages, sampling settings,
 * functions, a required function, stop strings and logit bias. Each helper writes nothing when its
 * input is empty or unset. Checked IOExceptions from the generator are rethrown as
 * UncheckedIOException.
 */
package fi.valnotia.ai.spring.provider.openai;

import com.fasterxml.jackson.core.JsonGenerator;

import fi.valnotia.ai.spring.completion.function.FunctionSpec;
import fi.valnotia.ai.spring.completion.prompt.Message;
import fi.valnotia.ai.spring.completion.prompt.Prompt;
import fi.valnotia.ai.spring.util.Json;

import java.io.IOException;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.Map;

public class OpenAiCompletionsRequestGenerator {
    private OpenAiCompletionsRequestGenerator() {
    }

    /**
     * Fields appear in the order the helpers run. A prompt with no messages, properties,
     * functions, stops or bias yields an object holding only "model" and "stream".
     */
    public static String generate(Prompt prompt) {
        StringWriter writer = new StringWriter();
        // The text is read from the writer only after try-with-resources closes the generator,
        // which flushes its buffer; reading inside the block could return incomplete JSON.
        try (JsonGenerator json = Json.JSON_FACTORY.createGenerator(writer)) {
            json.useDefaultPrettyPrinter();

            json.writeStartObject();
            json.writeStringField("model", prompt.model().getEngine());
            json.writeBooleanField("stream", true);

            writeMessages(json, prompt.messages());
            writeMetaProperties(json, prompt);
            writeFunctions(json, prompt);
            writeFunctionCall(json, prompt);
            writeStopLists(json, prompt.stopList());
            writeLogitBias(json, prompt.logitBias());

            json.writeEndObject();
        } catch (IOException e) {
            // Jackson's write methods declare IOException, so it is rethrown unchecked to keep
            // generate free of checked exceptions.
            throw new UncheckedIOException(e);
        }
        return writer.toString();
    }

    /**
     * An empty list leaves out the "messages" key entirely rather than writing an empty array.
     */
    private static void writeMessages(JsonGenerator json, List<Message> messages) throws IOException {
        if (messages.isEmpty()) {
            return;
        }

        json.writeArrayFieldStart("messages");
        for (Message message : messages) {
            json.writeStartObject();
            json.writeStringField("role", message.getRole());
            json.writeStringField("content", message.getContent());
            json.writeEndObject();
        }
        json.writeEndArray();
    }

    /**
     * Each setting is looked up on the prompt by its request field name, so the name passed here
     * must match the key the prompt stores it under. Unset values leave the key out of the body.
     */
    private static void writeMetaProperties(JsonGenerator json, Prompt prompt) throws IOException {
        writeDoubleProperty(json, prompt, "temperature");
        writeDoubleProperty(json, prompt, "top_p");
        writeDoubleProperty(json, prompt, "presence_penalty");
        writeDoubleProperty(json, prompt, "frequency_penalty");
        writeIntegerProperty(json, prompt, "max_tokens");
    }

    private static void writeFunctions(JsonGenerator json, Prompt prompt) throws IOException {
        if (prompt.functions().isEmpty()) {
            return;
        }

        json.writeArrayFieldStart("functions");
        for (FunctionSpec<?> function : prompt.functions()) {
            // Each spec writes its own schema entry straight into the open array, so whatever it
            // writes becomes one element of "functions".
            function.generateJsonSchema(json);
        }
        json.writeEndArray();
        writeStringProperty(json, prompt, "function_call");
    }

    /**
     * When the prompt names a required function, "function_call" is written as an object holding
     * only that function's name.
     */
    private static void writeFunctionCall(JsonGenerator json, Prompt prompt) throws IOException {
        if (prompt.requiredFunction().isEmpty()) {
            return;
        }

        json.writeObjectFieldStart("function_call");
        json.writeStringField("name", prompt.requiredFunction().get().getFunctionName());
        json.writeEndObject();
    }

    private static void writeStopLists(JsonGenerator json, List<String> stops) throws IOException {
        if (stops.isEmpty()) {
            return;
        }

        json.writeArrayFieldStart("stop");
        for (String stop : stops) {
            json.writeString(stop);
        }
        json.writeEndArray();
    }

    /**
     * JSON object keys must be strings, so each integer key goes through Integer.toString. For
     * example, an entry 123 → -100 becomes "123": -100.
     */
    private static void writeLogitBias(JsonGenerator json, Map<Integer, Integer> logitBias) throws IOException {
        if (logitBias.isEmpty()) {
            return;
        }

        json.writeObjectFieldStart("logit_bias");
        for (Map.Entry<Integer, Integer> entry : logitBias.entrySet()) {
            json.writeNumberField(Integer.toString(entry.getKey()), entry.getValue());
        }
        json.writeEndObject();
    }

    /**
     * The Optional is turned into null so that an absent property writes nothing; the integer and
     * string helpers below follow the same pattern.
     */
    private static void writeDoubleProperty(JsonGenerator json, Prompt prompt, String name) throws IOException {
        Double value = prompt.getDoubleProperty(name).orElse(null);
        if (value != null) {
            json.writeNumberField(name, value);
        }
    }

    private static void writeIntegerProperty(JsonGenerator json, Prompt prompt, String name) throws IOException {
        Integer value = prompt.getIntProperty(name).orElse(null);
        if (value != null) {
            json.writeNumberField(name, value);
        }
    }

    private static void writeStringProperty(JsonGenerator json, Prompt prompt, String name) throws IOException {
        String value = prompt.getStringProperty(name).orElse(null);
        if (value != null) {
            json.writeStringField(name, value);
        }
    }
}
