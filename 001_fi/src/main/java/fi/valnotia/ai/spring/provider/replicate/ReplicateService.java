/*
 * Sends image generation prompts to Replicate, whose predictions run asynchronously, and blocks
 * the caller until the images are ready or the prompt's timeout passes. send picks one of two
 * paths: one prediction whose output is a list of image URLs, or several parallel predictions of
 * one URL each. Both paths first resolve the model's latest version through a cache shared by all
 * instances, then create the prediction(s) and poll their status every 500 ms on a shared
 * two-thread scheduler. On timeout, unfinished predictions are cancelled and the cancel responses
 * are used as their final status.
 */
package fi.valnotia.ai.spring.provider.replicate;

import static fi.valnotia.utils.ContextUtils.ensureContext;

import com.fasterxml.jackson.annotation.JsonValue;

import fi.valnotia.ai.spring.ApiResponseException;
import fi.valnotia.ai.spring.connector.AbstractConnector.ApiRequestBuilder;
import fi.valnotia.ai.spring.connector.AbstractConnector.UseDefaultConnector;
import fi.valnotia.ai.spring.connector.BasicConnector;
import fi.valnotia.ai.spring.connector.GenericConnector;
import fi.valnotia.ai.spring.image.ImageApi;
import fi.valnotia.ai.spring.image.ImageResponse;
import fi.valnotia.ai.spring.image.prompt.ImageGenerationPrompt;
import fi.valnotia.ai.spring.image.prompt.ImageVariationPrompt;
import fi.valnotia.ai.spring.model.Flux;
import fi.valnotia.ai.spring.provider.ConditionalOnProviderConfigured;
import fi.valnotia.ai.spring.provider.replicate.response.RStatus;
import fi.valnotia.ai.spring.provider.replicate.response.ReplicateFluxImageResponse;
import fi.valnotia.ai.spring.util.Json;
import fi.valnotia.basics.spring.http.LoggingHttpClient.LogParameters;
import fi.valnotia.utils.ContextUtils;
import fi.valnotia.utils.ContextUtils.Context;

import jakarta.annotation.PreDestroy;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Component;

import tools.jackson.core.JacksonException;
import tools.jackson.core.type.TypeReference;
import tools.jackson.databind.JsonNode;

@Component
@ConditionalOnProviderConfigured(ReplicateService.class)
@UseDefaultConnector(BasicConnector.class)
public class ReplicateService implements ImageApi {

	private static final Logger LOG = LoggerFactory.getLogger(ReplicateService.class);

	/**
	 * Prompt property key whose value, "single-image" or "multi-image", forces a path; any other
	 * value falls back to the model-based choice in send.
	 */
	public static final String REPLICATE_REQUEST_METHOD = "request-method";

	/**
	 * Models that take the single-image path when no request method is set.
	 */
	private static final List<String> FLUX_SINGLE_IMAGE_MODELS = List.of(Flux.FLUX_1_1_PRO.name(), Flux.FLUX_1_1_PRO_ULTRA.name());
	/**
	 * Static, so the cache of model versions is shared by every instance of the service and lives
	 * as long as the class.
	 */
	private static final Map<String, ModelVersionInfo> latestModelVersions = new ConcurrentHashMap<>();

	/**
	 * Hours a cached model version stays valid, from evolver.replicate.max-model-version-age-h, 24
	 * when unset.
	 */
	private final int maxModelVersionAge;
	private final GenericConnector connector;
	/**
	 * All polling tasks from every concurrent request share these two threads; it is shut down
	 * when the bean is destroyed.
	 */
	private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(2);

	@Autowired
	public ReplicateService(GenericConnector connector,
	                        @Value("${evolver.replicate.max-model-version-age-h:24}") int maxModelVersionAge) {
		this.connector = connector;
		this.maxModelVersionAge = maxModelVersionAge;
	}

	@PreDestroy
	private void shutdownScheduler() {
		scheduler.shutdown();
	}

	@Override
	public ImageResponse send(ImageGenerationPrompt prompt) {
		// ReplicateRequestMethod.of returns null for an unknown code, and Optional.map turns that
		// null into an empty Optional, so an unrecognised value falls through to the model check
		// below.
		Optional<ReplicateRequestMethod> requestMethod = prompt.getStringProperty(REPLICATE_REQUEST_METHOD)
																	.map(ReplicateRequestMethod::of);
		if (requestMethod.isPresent() && requestMethod.get().equals(ReplicateRequestMethod.SINGLE_IMAGE)) {
			return sendFluxSingleImageRequest(prompt);
		}
		if (requestMethod.isPresent() && requestMethod.get().equals(ReplicateRequestMethod.MULTI_IMAGE)) {
			return sendFluxMultiImageRequest(prompt);
		}
		if (FLUX_SINGLE_IMAGE_MODELS.contains(prompt.model().name())) {
			return sendFluxSingleImageRequest(prompt);
		}
		return sendFluxMultiImageRequest(prompt);
	}

	/**
	 * The cache lookup and the put are separate steps, so two threads missing at once may both
	 * fetch; the later put wins.
	 */
	private String getOrFetchModelVersion(ImageGenerationPrompt prompt) {
		LocalDateTime now = LocalDateTime.now();
		String model = prompt.model().name();
		if (latestModelVersions.containsKey(model)) {
			ModelVersionInfo cached = latestModelVersions.get(model);
			// Valid only if fetched within the last maxModelVersionAge hours: with 24, an entry
			// fetched yesterday at 10:00 is stale at 11:00 today because 10:00 is not after 11:00
			// yesterday.
			if (cached.fetchedAt().isAfter(now.minusHours(maxModelVersionAge))) {
				return cached.version;
			}
		}
		String version = fetchModelVersion(prompt);
		latestModelVersions.put(model, new ModelVersionInfo(version, now));
		return version;
	}

	/**
	 * Reads latest_version.id from the model info; a missing field or any error while sending or
	 * parsing ends as an ApiResponseException.
	 */
	private String fetchModelVersion(ImageGenerationPrompt prompt) {
		LogParameters<String> logParameters = new LogParameters<String>("ModelInfoRequest");
		try {
			String response = connector.builder(ReplicateService.class, prompt, ImageApi.class)
			                           .prepareUri("models", prompt.model().name())
			                           .send(logParameters);
			String version = null;
			JsonNode modelInfo =  Json.JSON_MAPPER.readTree(response);
			if (modelInfo != null) {
				JsonNode latestModel = modelInfo.get("latest_version");
				if (latestModel != null) {
					version = latestModel.get("id").stringValue();
				}
			}
			if (version == null) {
				throw new ApiResponseException("Failed Replicate model info request. Could not find model version");
			}
			return version;
		}
		catch(Exception e) {
			throw new ApiResponseException(e, "Failed Replicate model info request");
		}
	}

	/**
	 * Creates one prediction and returns all URLs in its output list.
	 */
	private ReplicateFluxImageResponse sendFluxMultiImageRequest(ImageGenerationPrompt prompt) {
		String body = ReplicateRequestGenerator.generate(prompt, getOrFetchModelVersion(prompt));
		ApiRequestBuilder baseBuilder = connector.builder(ReplicateService.class, prompt, ImageApi.class);
		ApiRequestBuilder mainRequestBuilder = baseBuilder.newBuilder()
		                                                  .prepareUri("predictions")
		                                                  .body(body);
		RStatus<List<String>> status = null;
		try {
			RStatus<List<String>> initialStatus = sendImageRequest(mainRequestBuilder);
			// Blocks the calling thread for up to the prompt's timeout, or DEFAULT_TIMEOUT when
			// the prompt sets none.
			status = pollStatus(initialStatus, baseBuilder, prompt.timeout().orElse(DEFAULT_TIMEOUT).toMillis());
			if (!status.isSuccess()) {
				LOG.error(status.logs());
				if (status.isCancelled()) {
					// Thrown so the catch below wraps the cancellation in the same
					// ApiResponseException as other failures.
					throw new InterruptedException("Request cancelled");
				}
				if (status.isFailed()) {
					throw new ApiResponseException(new Exception(status.error()), "Failed Replicate image request");
				}
			}
			// URLs that cannot be turned into a URL object become null and are dropped rather than
			// failing the whole response.
			List<URL> output = status.output()
					.stream()
					.map(ReplicateService::toUrlNoThrow)
					.filter(Objects::nonNull)
					.toList();
			return new ReplicateFluxImageResponse(prompt, output, status.completedAt().toString());
		}
		catch(InterruptedException | ExecutionException e) {
			throw new ApiResponseException(e, "Failed Replicate image request");
		}
	}

	// Polls the prediction every 500 ms until it is no longer in progress; cancels it on timeout
	private RStatus<List<String>> pollStatus(RStatus<List<String>> initialStatus,
	                                   ApiRequestBuilder baseBuilder,
	                                   long timeout) throws InterruptedException, ExecutionException {

		RStatus<List<String>> status = null;
		CompletableFuture<RStatus<List<String>>> finalStatus = new CompletableFuture<>();
		// The caller's context is captured here and reinstated on the scheduler thread for each
		// tick, since the ticks run on a different thread.
		Context ctx = ContextUtils.getContext();

		ScheduledFuture<?> pollingTask = scheduler.scheduleAtFixedRate(() -> {
			try(var c = ensureContext(ctx)) {
				// After completion, ticks that were already queued do nothing until the task is
				// cancelled below.
				if (finalStatus.isDone()) {
					return;
				}
				// Each tick uses a fresh builder from the base so that method and URI overrides do
				// not leak between requests.
				RStatus<List<String>> newStatus = fetchRequestStatus(baseBuilder.newBuilder(), initialStatus.urls().get());
				if (!newStatus.isInProgress()) {
					finalStatus.complete(newStatus);
				}
			}
			catch(Exception ex) {
				// A failed status request ends polling; the exception comes back to the caller as
				// an ExecutionException from get.
				finalStatus.completeExceptionally(ex);
			}
		}, 0, 500, TimeUnit.MILLISECONDS);

		try {
			status = finalStatus.get(timeout, TimeUnit.MILLISECONDS);
		}
		catch(TimeoutException e) {
			// The status returned by the cancel call becomes the result, so the caller sees a
			// cancelled or other non-success status instead of a timeout exception.
			status = cancelRequest(baseBuilder.newBuilder(), initialStatus.urls().cancel());
		}
		finally {
			// Cancelling without interrupt lets a tick that is already running finish, which it
			// then skips because finalStatus is done.
			pollingTask.cancel(false);
		}
		return status;
	}

	/**
	 * Sends the same request body num_outputs times, each creating a separate prediction that
	 * yields one URL; with num_outputs 3, three predictions are polled together.
	 */
	private ReplicateFluxImageResponse sendFluxSingleImageRequest(ImageGenerationPrompt prompt) {
		String body = ReplicateRequestGenerator.generate(prompt, getOrFetchModelVersion(prompt));
		ApiRequestBuilder baseBuilder = connector.builder(ReplicateService.class, prompt, ImageApi.class);
		ApiRequestBuilder mainRequestBuilder = baseBuilder.newBuilder()
		                                                  .prepareUri("predictions")
		                                                  .body(body);
		try {

			// With num_outputs 0 no prediction is made, polling completes on its first tick, and
			// the noneMatch check below throws.
			int numOutputs = prompt.getIntProperty("num_outputs").orElse(1);
			Map<Integer, RStatus<String>> statuses = new HashMap<>();
			for (int i=0; i<numOutputs; i++) {
				statuses.put(i, sendImageRequest(mainRequestBuilder));
			}
			// Fills the map in place with each prediction's final status.
			pollStatuses(statuses, baseBuilder, prompt.timeout().orElse(DEFAULT_TIMEOUT).toMillis());

			statuses.values()
					.stream()
					.filter(RStatus::isFailed)
					.forEach(status -> LOG.error(status.logs()));

			// Partial success is accepted: failed predictions are only logged and the successful
			// ones still form the response.
			if (statuses.values().stream().noneMatch(RStatus::isSuccess)) {
				throw new ApiResponseException("Failed Replicate image request");
			}

			List<URL> output = statuses.values()
			                           .stream()
					                   .filter(RStatus::isSuccess)
			                           .map(RStatus::output)
			                           .map(ReplicateService::toUrlNoThrow)
			                           .filter(Objects::nonNull)
			                           .toList();

			// The latest completion time across all predictions is reported as the response's
			// completion time.
			return new ReplicateFluxImageResponse(prompt, output, statuses.values().stream().map(RStatus::completedAt).max(LocalDateTime::compareTo).map(LocalDateTime::toString).orElse(null));
		}
		catch(InterruptedException | ExecutionException e) {
			throw new ApiResponseException(e, "Failed Replicate image request");
		}
	}

	// Polls all predictions every 500 ms until none is in progress; cancels the unfinished ones on timeout
	private void pollStatuses(Map<Integer, RStatus<String>> statuses,
	                          ApiRequestBuilder baseBuilder,
	                          long timeout) throws InterruptedException, ExecutionException {

		CompletableFuture<Void> finalStatus = new CompletableFuture<>();
		Context ctx = ContextUtils.getContext();
		// Each tick updates only the predictions still in progress, so finished ones are not
		// requested again.
		ScheduledFuture<?> pollingTask = scheduler.scheduleAtFixedRate(() -> {
			try(var c = ensureContext(ctx)) {
				// The map is a plain HashMap written by this thread and by the timeout path, so
				// both lock on it to avoid interleaving updates.
				synchronized (statuses) {
				if (finalStatus.isDone()) {
					return;
				}
				List<Map.Entry<Integer, RStatus<String>>> requestsInProgress = statuses.entrySet()
						.stream()
						.filter(status -> status.getValue().isInProgress())
						.toList();
				for (Map.Entry<Integer, RStatus<String>> entry : requestsInProgress) {
					statuses.put(entry.getKey(), fetchRequestStatus(baseBuilder.newBuilder(), entry.getValue().urls().get()));
				}
				if (statuses.entrySet().stream().noneMatch(status -> status.getValue().isInProgress())) {
					finalStatus.complete(null);
				}
				}
			}
			catch(Exception ex) {
				finalStatus.completeExceptionally(ex);
			}
		}, 0, 500, TimeUnit.MILLISECONDS);

		try {
			finalStatus.get(timeout, TimeUnit.MILLISECONDS);
		}
		catch(TimeoutException e) {
			synchronized (statuses) {
			// Marking the future done while holding the lock makes every later tick return
			// immediately, so ticks do not overwrite the cancel responses stored below.
			finalStatus.cancel(false);
			for (Map.Entry<Integer, RStatus<String>> req : statuses.entrySet()
					.stream()
					.filter(status -> status.getValue().isInProgress())
					.toList()) {
				statuses.put(req.getKey(), cancelRequest(baseBuilder.newBuilder(), req.getValue().urls().cancel()));
			}
			}
		}
		finally {
			pollingTask.cancel(false);
		}
	}

	/**
	 * The diamond on the anonymous TypeReference takes its target type from the return type
	 * RStatus<T>; only JSON parsing errors are wrapped here, and errors from send propagate
	 * unchanged.
	 */
	private static <T> RStatus<T> sendImageRequest(ApiRequestBuilder builder) {
		LogParameters<String> logParameters = new LogParameters<String>("ImageGenerationRequest");
		try {
			String result = builder.send(logParameters);
			return Json.JSON_MAPPER.readValue(result, new TypeReference<>() {});
		}
		catch(JacksonException e) {
			throw new ApiResponseException(e, "Failed Replicate image request");
		}
	}

	/**
	 * Overrides the builder's URI with the status URL that Replicate returned when the prediction
	 * was created.
	 */
	private static <T> RStatus<T> fetchRequestStatus(ApiRequestBuilder builder, URI uri) {
		LogParameters<String> logParameters = new LogParameters<String>("ImageGenerationStatusRequest");
		try {
			String result = builder.method(HttpMethod.GET)
			                       .overrideUri(uri)
			                       .send(logParameters);
			return Json.JSON_MAPPER.readValue(result, new TypeReference<>() {});
		}
		catch(JacksonException e) {
			throw new ApiResponseException(e, "Failed Replicate status request");
		}
	}

	/**
	 * Sends to the prediction's cancel URL and parses the returned body as the status stored in
	 * place of the unfinished one.
	 */
	private static <T> RStatus<T> cancelRequest(ApiRequestBuilder builder, URI uri) {
		LogParameters<String> logParameters = new LogParameters<String>("ImageCancelRequest");
		try {
			String result = builder.method(HttpMethod.GET)
			                       .overrideUri(uri)
			                       .send(logParameters);
			return Json.JSON_MAPPER.readValue(result, new TypeReference<>() {});
		}
		catch(JacksonException e) {
			throw new ApiResponseException(e, "Failed Replicate cancellation request");
		}
	}

	/**
	 * Only MalformedURLException, for example from an unknown protocol, becomes null; callers
	 * filter these nulls out.
	 */
	private static URL toUrlNoThrow(String url) {
		try {
			return URI.create(url).toURL();
		}
		catch(MalformedURLException e) {
			return null;
		}
	}

	@Override
	public ImageResponse send(ImageVariationPrompt prompt) {
		throw new UnsupportedOperationException("Unsupported method 'send ImageVariationPrompt'");
	}

	/**
	 * Cached version and when it was fetched, compared against maxModelVersionAge.
	 */
	private record ModelVersionInfo(String version, LocalDateTime fetchedAt) { }

	public enum ReplicateRequestMethod {

		MULTI_IMAGE  ("multi-image"),
		SINGLE_IMAGE ("single-image");

		private final String code;

		ReplicateRequestMethod(String code) {
			this.code = code;
		}

		/**
		 * Serialises the constant as its code, the same string that of accepts.
		 */
		@JsonValue
		public String getCode() {
			return code;
		}

		/**
		 * Returns null for a null or unknown code, which send treats as if no request method had
		 * been set.
		 */
		public static ReplicateRequestMethod of(String code) {
			for (ReplicateRequestMethod role : ReplicateRequestMethod.values()) {
				if (role.code.equals(code)) {
					return role;
				}
			}
			return null;
		}
	}
}
