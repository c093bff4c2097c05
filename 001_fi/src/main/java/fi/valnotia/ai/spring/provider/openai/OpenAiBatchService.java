/*
 * Runs the batch lifecycle against the OpenAI Batch and Files endpoints through the injected
 * GenericConnector. submit writes the JSONL to a temporary file, uploads it as a multipart file
 * with an expiry, then creates a batch that references the file id. getStatus maps the provider's
 * status strings onto Status, and fetchResponses lazily streams (custom_id, response body JSON)
 * pairs from the output file while logging token usage per line. cleanup deletes the batch's
 * input, output and error files. BatchService builds requests and supplies the model stored for a
 * batch.
 */
package fi.valnotia.ai.spring.provider.openai;

import static fi.valnotia.basics.spring.http.HttpInterceptor.CONTEXT_LOG_POLICY;
import static fi.valnotia.utils.string.StringUtils.hasText;
import static fi.valnotia.utils.string.StringUtils.isNullOrEmpty;
import static java.util.Map.entry;

import fi.valnotia.ai.spring.ApiResponseException;
import fi.valnotia.ai.spring.batch.AbstractBatchApiCompletionHandler;
import fi.valnotia.ai.spring.batch.BatchApi;
import fi.valnotia.ai.spring.batch.BatchApiProvider;
import fi.valnotia.ai.spring.batch.BatchRequest;
import fi.valnotia.ai.spring.batch.BatchService;
import fi.valnotia.ai.spring.batch.BatchStatus;
import fi.valnotia.ai.spring.batch.BatchStatus.Status;
import fi.valnotia.ai.spring.batch.persistence.BatchApiBatch;
import fi.valnotia.ai.spring.chat.ChatApi;
import fi.valnotia.ai.spring.chat.ChatResponse;
import fi.valnotia.ai.spring.chat.prompt.ChatPrompt;
import fi.valnotia.ai.spring.connector.AbstractConnector.ApiRequestBuilder;
import fi.valnotia.ai.spring.connector.AbstractConnector.UseDefaultConnector;
import fi.valnotia.ai.spring.connector.BasicConnector;
import fi.valnotia.ai.spring.connector.GenericConnector;
import fi.valnotia.ai.spring.log.TokenLogService;
import fi.valnotia.ai.spring.log.entity.TokenLogRequest;
import fi.valnotia.ai.spring.model.Model;
import fi.valnotia.ai.spring.provider.ConditionalOnProviderConfigured;
import fi.valnotia.ai.spring.provider.openai.response.batch.OBatch;
import fi.valnotia.ai.spring.provider.openai.response.batch.OBatchResultJsonLine;
import fi.valnotia.ai.spring.provider.openai.response.files.OFile;
import fi.valnotia.ai.spring.provider.openai.response.responses.RResponse;
import fi.valnotia.ai.spring.provider.openai.response.responses.RUsageDetails;
import fi.valnotia.ai.spring.util.Json;
import fi.valnotia.ai.spring.util.MultiPartBodyPublisher;
import fi.valnotia.basics.spring.log.LogPolicy.Policy;
import fi.valnotia.utils.TemporaryDirectory;
import fi.valnotia.utils.attribute.TypedAttribute.ValueRestorer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatusCode;
import org.springframework.stereotype.Component;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.JsonNode;
import tools.jackson.databind.node.ObjectNode;

@Component
@ConditionalOnProviderConfigured(OpenAiBatchService.class)
@UseDefaultConnector(BasicConnector.class)
public class OpenAiBatchService implements BatchApi, BatchApiProvider {
	private static final Logger LOG = LoggerFactory.getLogger(OpenAiBatchService.class);
	
	private final GenericConnector connector;
	private final BatchService batchService;
	private final TokenLogService tokenLogService;
	
	@Autowired
	public OpenAiBatchService(GenericConnector connector, @Lazy BatchService batchService, TokenLogService tokenLogService) {
		this.connector = connector;
		this.batchService = batchService;
		this.tokenLogService = tokenLogService;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public BatchRequest createBatchRequest(Class<? extends AbstractBatchApiCompletionHandler> handler, Model<ChatApi> model) {
		// Passing this service as the provider lets the built request be submitted back through
		// submit.
		return new BatchRequest(handler, batchService, this, model);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public BatchStatus submit(BatchRequest batchRequest) {
		// A random UUID names the file as the provider sees it; it is unrelated to the local temp
		// file name.
		String filename = "%s.jsonl".formatted(UUID.randomUUID().toString());
		Model<?> model = batchRequest.getModel();
		String fileId = null;
		// The same 5-day expiry is applied to the uploaded input file and, through createJob, to
		// the batch output.
		Duration expiry = Duration.ofDays(5);
		try {
			fileId = uploadBatchInput(batchRequest, filename, expiry);
			
			String request = OpenAiBatchRequestGenerator.createJob(fileId, expiry);
			@SuppressWarnings("resource")
			ApiRequestBuilder builder = connector.builder(OpenAiBatchService.class, BatchApi.class, model)
					.body(request);
			
			OBatch batch = builder.send(createLogParameters("BatchSubmitRequest"), OBatch.class);
			
			if (batch == null || batch.id() == null) {
				throw new ApiResponseException("Failed to submit batch: no info returned");
			}
			
			LOG.debug("Submitted {} batch tasks for model {}: {}", batchRequest.getItems().size(), model, batch);
			// A newly created batch is always reported as PROCESSING; the real state comes later
			// from getStatus.
			return new BatchStatus(batch.id(), BatchStatus.Status.PROCESSING, null);
		} catch (UploadException e) {
			throw new ApiResponseException("Failed to upload batch input", e);
		} catch (RuntimeException e) {
			// The upload succeeded but creating the batch failed, so the orphaned input file is
			// deleted before rethrowing.
			if (fileId != null) {
				deleteObject(model.provider(), fileId);
			}
			throw new ApiResponseException("Failed to submit batch", e);
		}
	}
	
	private String uploadBatchInput(BatchRequest batchRequest, String filename, Duration expiry) throws UploadException {
		// The JSONL is written to disk first so the multipart upload can stream it instead of
		// holding it in memory.
		try (TemporaryDirectory tmp = new TemporaryDirectory()) {
			LOG.trace("Create request jsonl");
			Path tempFile = tmp.resolve("batch-upload-%s.jsonl".formatted(System.currentTimeMillis()));
			// The output stream is closed before uploading, so the file is complete when it is
			// read.
			try (OutputStream out = Files.newOutputStream(tempFile)) {
				OpenAiBatchRequestGenerator.writeJsonl(batchRequest, out);
			}
			LOG.trace("Upload file");
			// The supplier opens a fresh stream each time it is called. The IOException is wrapped
			// because Supplier cannot throw checked exceptions.
			String fileId = uploadStreaming(() -> {
				try {
					return Files.newInputStream(tempFile);
				} catch (IOException e) {
					throw new UncheckedIOException(e);
				}
			}, batchRequest.getModel().provider(), filename, "application/jsonl", expiry);
			LOG.trace("File uploaded");
			return fileId;
		} catch (RuntimeException | IOException e) {
			throw new UploadException("Failed to upload batch input", e);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public BatchStatus getStatus(String batchId, Optional<String> provider) {
		OBatch batch = getBatchStatusInternal(batchId, provider);
		
		Status status;
		// Example: "finalizing" maps to PROCESSING, "completed" to COMPLETED, and any other value
		// such as "expired" or "cancelled" to FAILED.
		switch (batch.status()) {
		case "validating", "in_progress", "finalizing" -> status = Status.PROCESSING;
		case "completed" -> status = Status.COMPLETED;
		default -> status = Status.FAILED;
		};
		
		// Non-null error entries are joined as "a, b". When errors or their data list is absent,
		// the result is an empty string.
		String error = Optional.ofNullable(batch.errors())
				.map(OBatch.OBatchErrors::data)
				.orElseGet(List::of)
				.stream()
				.filter(Objects::nonNull)
				.map(OBatch.OBatchErrors.OBatchErrorData::toString)
				.collect(Collectors.joining(", "));
		
		return new BatchStatus(batchId, status, error);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Stream<Entry<String, String>> fetchResponses(String batchId, Optional<String> provider) {
		OBatch batch = getBatchStatusInternal(batchId, provider);
		
		// When both file ids are missing there is nothing to read. When only the error file
		// exists, every request failed, so an empty stream is returned.
		if (isNullOrEmpty(batch.output_file_id()) && isNullOrEmpty(batch.error_file_id())) {
			throw new ApiResponseException("No output file ID in batch");
		} else if (isNullOrEmpty(batch.output_file_id())) {
			LOG.warn("Batch has only errors");
			return Stream.empty();
		}
		
		InputStream input = downloadFile(provider, batch.output_file_id());
		// The model recorded for the batch is looked up so that token usage can be logged against
		// it.
		BatchApiBatch batchApiBatch = batchService.findBatch(batchId);
		BufferedReader reader = new BufferedReader(new InputStreamReader(input));
		// The stream is lazy and owns the HTTP body: the caller must close it to close the reader.
		// Lines that parse to null are dropped.
		return reader.lines()
				.onClose(createReaderCloser(reader))
				.map(l -> parseBatchOutputLine(l, batchApiBatch.getModel()))
				.filter(Objects::nonNull);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public ChatResponse parseResponse(String responseBody, Model<ChatApi> model) {
		try {
			RResponse response = Json.JSON_MAPPER.readValue(responseBody, RResponse.class);
			// Only the body and model are passed in, so the response is wrapped with a prompt
			// built from the model alone.
			return new ResponsesApiResponse(ChatPrompt.builder(model).build(), response);
		} catch (JacksonException e) {
			throw new ApiResponseException("Failed to parse chat response", e);
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void cleanup(String batchId, Optional<String> provider) {
		// The batch is fetched to learn its file ids. Each id with text is deleted in turn, and a
		// failing delete throws and stops the ones after it.
		OBatch batch = getBatchStatusInternal(batchId, provider);
		
		if (hasText(batch.input_file_id())) {
			deleteObject(provider, batch.input_file_id());
		}
		if (hasText(batch.output_file_id())) {
			deleteObject(provider, batch.output_file_id());
		}
		if (hasText(batch.error_file_id())) {
			deleteObject(provider, batch.error_file_id());
		}
	}

	private OBatch getBatchStatusInternal(String batchId, Optional<String> provider) {
		try {
			@SuppressWarnings("resource")
			ApiRequestBuilder builder = connector.builder(OpenAiBatchService.class, BatchApi.class, provider)
					.prepareUri(batchId)
					.method("GET");
			// GET on the batch id, with the response parsed into OBatch.
			OBatch batch = builder.send(createLogParameters("BatchStatusRequest"), OBatch.class);
			
			if (batch == null || batch.id() == null) {
				throw new ApiResponseException("Failed to get batch: no info returned");
			}
			return batch;
		} catch (Exception e) {
			throw new ApiResponseException("Failed to get batch status", e);
		}
	}
	
	public InputStream downloadFile(Optional<String> provider, String fileId) {
		@SuppressWarnings("resource")
		ApiRequestBuilder builder = connector.builder(OpenAiBatchService.class, "file", provider)
				.prepareUri(fileId, "content");

		HttpResponse<InputStream> httpResponse;
		// The log policy is set to REQUEST_ONLY only for this send and restored when the scope
		// closes.
		try (ValueRestorer<Policy> c = CONTEXT_LOG_POLICY.setForScope(Policy.REQUEST_ONLY)) {
			httpResponse = builder.sendRaw(createLogParameters("RetrieveFileContentRequest"), BodyHandlers.ofInputStream());
		} catch (IOException | InterruptedException e) {
			throw new ApiResponseException("Failed to get object from storage", e);
		}
			
		// On a non-2xx status the error body is read fully and closed so it can be included in the
		// exception message.
		if (!HttpStatusCode.valueOf(httpResponse.statusCode()).is2xxSuccessful()) {
			String body;
			try (InputStream in = httpResponse.body()) {
				body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			} catch (IOException e) {
				throw new ApiResponseException(e, "Failed to get object from storage");
			}
			throw new ApiResponseException("Failed non-streaming chat request. HTTP status %d. Response:\n%s", httpResponse.statusCode(), body);
		}
		// On success the caller owns the returned stream and must close it.
		return httpResponse.body();
	}
	
	private String uploadStreaming(Supplier<InputStream> fileSupplier, Optional<String> provider, String filename, String contentType, Duration expiry) throws IOException {
		// Example: a 5-day expiry becomes "432000" seconds, counted from the file's created_at.
		MultiPartBodyPublisher publisher = new MultiPartBodyPublisher()
				.addPart("purpose", "batch")
				.addPart("expires_after[anchor]", "created_at")
				.addPart("expires_after[seconds]", String.valueOf(expiry.getSeconds()))
				.addStreamedPart("file", fileSupplier, filename, contentType);
		
		// The log policy is RESPONSE_ONLY during the upload and is restored afterwards.
		try (ValueRestorer<Policy> p = CONTEXT_LOG_POLICY.setForScope(Policy.RESPONSE_ONLY)) {
			// The multipart boundary in the content type must match the one the publisher writes
			// between parts.
			OFile response = connector.builder(OpenAiBatchService.class, "file", provider)
					.contentType("multipart/form-data; boundary=" + publisher.getBoundary())
					.body(publisher.asInputStream())
					.send(createLogParameters("UploadFileRequest"), OFile.class);
			
			return response.id();
		} catch (JacksonException e) {
			throw new ApiResponseException(e, "Failed uploading file.");
		}
	}
	
	@SuppressWarnings("resource") // For the discarding() body handler
	private void deleteObject(Optional<String> provider, String fileId) {
		try {
			connector.builder(OpenAiBatchService.class, "file", provider)
					.prepareUri(fileId)
					.method(HttpMethod.DELETE)
					.sendRaw(createLogParameters("DeleteFileRequest"), BodyHandlers.discarding());
		} catch (IOException | InterruptedException e) {
			throw new ApiResponseException(e, "Failed delete file request");
		}
	}
	
	/**
	 * Close errors are logged rather than thrown, because a stream onClose handler cannot throw
	 * checked exceptions.
	 */
	private static Runnable createReaderCloser(BufferedReader reader) {
		return () -> {
			try {
				reader.close();
			} catch (IOException e) {
				LOG.error("Failed to close input stream", e);
			}
		};
	}
	
	/**
	 * This checked type lets submit tell upload failures apart from later ones and skip the file
	 * delete for them.
	 */
	private static class UploadException extends Exception {
		private static final long serialVersionUID = 1L;

		public UploadException(String message, Throwable cause) {
			super(message, cause);
		}
	}
	
	/**
	 * Returns null for a line that has an error, has no response body, or fails to parse, so one
	 * bad line is skipped without ending the stream. Otherwise the custom_id is paired with the
	 * body re-serialized as JSON.
	 */
	private Entry<String, String> parseBatchOutputLine(String line, Model<?> model) {
		try {
			OBatchResultJsonLine resultLine = Json.JSON_MAPPER.readValue(line, OBatchResultJsonLine.class);
			
			if (resultLine.error() != null) {
				LOG.warn("Error in batch output line: {}", resultLine.error());
				return null;
			} else if (resultLine.response() == null || resultLine.response().body() == null) {
				LOG.warn("No response in batch output line: {}", resultLine.custom_id());
				return null;
			}
			
			tryLogOutputLineTokens(resultLine, model);
			
			return entry(resultLine.custom_id(), Json.JSON_MAPPER.writeValueAsString(resultLine.response().body()));
		} catch (JacksonException e) {
			LOG.error("Failed to parse batch output line", e);
			return null;
		}
	}

	/**
	 * The "usage" object of the response body is converted to RUsageDetails and logged against the
	 * batch's model. A missing or non-object usage logs nothing, and failures are only warned
	 * about so the line's response is still returned.
	 */
	private void tryLogOutputLineTokens(OBatchResultJsonLine resultLine, Model<?> model) {
		try {
			ObjectNode body = resultLine.response().body();
			if (!body.has("usage")) {
				return;
			}
			
			JsonNode metadata = body.get("usage");
			if (metadata == null || metadata.isNull() || !metadata.isObject()) {
				return;
			}
			
			RUsageDetails usage = Json.JSON_MAPPER.treeToValue(metadata, RUsageDetails.class);
			tokenLogService.logTokenUsage(new TokenLogRequest(model, usage.createTokenUsageLog()));
		} catch (RuntimeException e) {
			LOG.warn("Failed to log tokens for batch output line", e);
		}
	}
}
