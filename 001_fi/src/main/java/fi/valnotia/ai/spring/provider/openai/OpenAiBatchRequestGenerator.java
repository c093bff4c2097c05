/*
 * Builds the two payloads the OpenAI Batch API needs: the JSON body that starts a batch job from
 * an uploaded file, and the JSONL input file itself. writeJsonl drives one generator over the
 * caller's stream and writes one line per batch item, each a POST to /v1/responses keyed by the
 * item's key as custom_id. Items with a null prompt, or whose request cannot be built, are logged
 * and skipped. Only a failure of the underlying stream aborts the whole write.
 */
package fi.valnotia.ai.spring.provider.openai;

import fi.valnotia.ai.spring.batch.BatchRequest;
import fi.valnotia.ai.spring.batch.BatchRequest.BatchItem;
import fi.valnotia.ai.spring.chat.prompt.ChatPrompt;
import fi.valnotia.ai.spring.provider.openai.request.OCreateBatchRequest;
import fi.valnotia.ai.spring.provider.openai.request.ResponsesApiRequest;
import fi.valnotia.ai.spring.util.Json;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.time.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tools.jackson.core.JacksonException;
import tools.jackson.core.JsonGenerator;
import tools.jackson.core.StreamWriteFeature;
import tools.jackson.core.json.JsonFactory;
import tools.jackson.core.exc.JacksonIOException;
import tools.jackson.databind.json.JsonMapper;

public class OpenAiBatchRequestGenerator {
	private static final Logger LOG = LoggerFactory.getLogger(OpenAiBatchRequestGenerator.class);
	
	/**
	 * The "\n" root separator puts each top-level object on its own line, which is what makes the
	 * output JSONL. Disabling AUTO_CLOSE_TARGET keeps the caller's stream open when the generator
	 * is closed.
	 */
	private static final JsonFactory JSONL_FACTORY = Json.JSON_FACTORY.rebuild()
			.disable(StreamWriteFeature.AUTO_CLOSE_TARGET) // We can't close the generator manually, or underlying streams
			.rootValueSeparator("\n")
			.build();
	
	private static final JsonMapper JSONL_MAPPER = Json.createJsonMapperWithDefaults(JSONL_FACTORY);
	
	private OpenAiBatchRequestGenerator() { }
	
	public static String createJob(String inputFileId, Duration outputExpiry) {
		// The same endpoint path is used for every line's url in writeLine, so the job and its
		// lines target one endpoint.
		return Json.JSON_MAPPER.writeValueAsString(OCreateBatchRequest.of("/v1/responses", inputFileId, outputExpiry));
	}
	
	/**
	 * Note: The given OutputStream is left open. The caller is responsible of cleaning it up!
	 * @param output Stream for the output file (as jsonl)
	 * @throws UncheckedIOException If the given stream fails
	 */
	public static void writeJsonl(BatchRequest batchRequest, OutputStream output) {
		// Closing this generator flushes it but leaves output open, because of the JSONL_FACTORY
		// settings.
		try (JsonGenerator json = JSONL_MAPPER.createGenerator(output)) {
			for (BatchItem item : batchRequest.getItems()) {
				tryWriteLine(json, item);
			}
			output.flush();
		} catch (IOException ex) {
			throw new UncheckedIOException(ex);
		}
	}

	private static void tryWriteLine(JsonGenerator json, BatchItem item) throws IOException {
		try {
			ChatPrompt prompt = item.getPrompt();
			if (prompt == null)  {
				LOG.warn("Skipping item with null prompt for key '{}'", item.getKey());
				return;
			}
			
			ResponsesApiRequest request = ResponsesApiRequest.of(prompt);
			writeLine(json, item.getKey(), request);
		} catch (JacksonIOException e) {
			// Jackson 3 exceptions are unchecked, so this catch must come before the
			// RuntimeException one. Rethrowing as a checked IOException stops the whole file
			// instead of silently skipping the item.
			throw new IOException(e.getMessage(), e);
		} catch (RuntimeException e) {
			// Any other runtime failure drops only this item, and writing continues with the next
			// one.
			LOG.warn("Failed to generate line for item with key '{}': {}", item.getKey(), e.getMessage());
		}
	}

	private static void writeLine(JsonGenerator json, String key, ResponsesApiRequest request) throws JacksonException {
		// The body is serialized before anything is written, so a serialization failure leaves no
		// half-written object in the stream.
		String body = JSONL_MAPPER.writeValueAsString(request);
		json.writeStartObject();
		json.writeStringProperty("custom_id", key);
		json.writeStringProperty("method", "POST");
		json.writeStringProperty("url", "/v1/responses");
		json.writeName("body");
		// The pre-serialized request JSON is embedded verbatim as the value of "body".
		json.writeRawValue(body);
		json.writeEndObject();
		json.flush();
	}
}
