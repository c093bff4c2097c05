/*
 * Two Spring Boot tests, run with batch evaluation switched on, follow a batch from submission to
 * its final stored status. One test starts an evaluation run and finds the batch that run created
 * through the repositories. The other builds a one-item batch by hand through BatchApi. Both then
 * call pollBatches in a loop, in place of the schedule, until the stored status leaves PROCESSING.
 * The helpers stub and stubStatus talk straight to the HTTP stub server. They read or change the
 * provider's side of a batch and check its files, so each test sees both the stored record and the
 * provider's view.
 */
package fi.valnotia.ai.spring.batch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fi.valnotia.ai.spring.batch.BatchStatus.Status;
import fi.valnotia.ai.spring.batch.persistence.BatchApiBatch;
import fi.valnotia.ai.spring.batch.persistence.BatchApiBatchRepository;
import fi.valnotia.ai.spring.batch.persistence.BatchApiRequestRepository;
import fi.valnotia.ai.spring.chat.ChatApi;
import fi.valnotia.ai.spring.chat.evaluation.BatchEvaluationResultHandler;
import fi.valnotia.ai.spring.chat.evaluation.ChatEvaluationRunner;
import fi.valnotia.ai.spring.chat.evaluation.EvaluationTestChats;
import fi.valnotia.ai.spring.chat.prompt.ChatPrompt;
import fi.valnotia.ai.spring.chat.prompt.Message;
import fi.valnotia.ai.spring.model.Model;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse.BodyHandlers;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;
import org.springframework.test.context.ActiveProfiles;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;

/**
 * The evaluation runner's batch path: the runner submits its prompts as an OpenAI batch, the poll
 * follows it at the stand-in to completion, stores the responses, hands them to the evaluation
 * handler and deletes the batch's files; a batch the provider ends otherwise is marked failed.
 */
@SpringBootTest(properties = "evaluation.basic.batch=true")
@ActiveProfiles({"providers", "batch"})
class BatchApiTest {

	@Autowired
	private ChatEvaluationRunner runner;

	@Autowired
	private BatchService batchService;

	@Autowired
	private BatchApi batchApi;

	@Autowired
	private BatchApiBatchRepository batchRepository;

	@Autowired
	private BatchApiRequestRepository requestRepository;

	@Autowired
	private ApplicationContext context;

	// Base URL of the HTTP stub; the helpers append provider paths such as /v1/batches/{id} or
	// /v1/files/{id} to it.
	@Value("${stub.url}")
	private String stubUrl;

	@Test
	void evaluationBatchIsPolledToCompletionAndHandedToItsHandler() throws Exception {
		EvaluationTestChats chats = new EvaluationTestChats(context);
		String chatId = chats.storeChat("Can you translate 'good morning' to Finnish?", "Hyvää huomenta.");

		// In batch mode the run submits the evaluation instead of computing it, so it returns
		// while the batch is still PROCESSING. The lookup and the empty-evaluation check below
		// rely on that.
		runner.trigger(Map.of(ChatEvaluationRunner.ARG_START_DATE.getName(), EvaluationTestChats.yesterday()));

		BatchApiBatch batch = batchRepository.findByBatchId(batchIdOf(chatId));
		assertEquals(BatchEvaluationResultHandler.class.getName(), batch.getHandler());
		// An evaluation already present here would mean the direct path ran, not the batch
		// handler.
		assertTrue(chats.basicEvaluation(chatId).isEmpty(), "evaluated before the batch completed");

		pollUntil(() -> batchRepository.findByBatchId(batch.getBatchId()).getStatus() != Status.PROCESSING);

		assertEquals(Status.COMPLETED, batchRepository.findByBatchId(batch.getBatchId()).getStatus());
		// The request key is the chat id joined to the evaluator name with an underscore; a stored
		// response shows the poll copied the provider's output back.
		assertNotNull(requestRepository.findByBatchIdAndRequestKey(batch.getBatchId(), chatId + "_BasicChatEvaluator").getResponse());
		assertNotNull(chats.basicEvaluation(chatId).orElseThrow().evaluation().useCase());
		// The provider's batch record is read only to learn its input and output file ids.
		JsonNode providerBatch = stub("GET", "/v1/batches/" + batch.getBatchId());
		// A 404 for each file shows the service deleted both files once the batch was handled.
		assertEquals(404, stubStatus("/v1/files/" + providerBatch.path("input_file_id").asString()));
		assertEquals(404, stubStatus("/v1/files/" + providerBatch.path("output_file_id").asString()));
	}

	@Test
	void batchTheProviderCancelsIsMarkedFailed() throws Exception {
		BatchRequest request = batchApi.createBatchRequest(BatchEvaluationResultHandler.class, new Model<ChatApi>("gpt-4o-mini"));
		request.add(BatchRequest.BatchItem.builder(() -> ChatPrompt.builder(request.getModel()).add(Message.user("Hello")).build())
				.withKey("cancelled-1")
				.build());
		// submit returns the provider's batch id, and the batch is stored as PROCESSING at once,
		// before any poll.
		String batchId = request.submit().batchId();
		assertEquals(Status.PROCESSING, batchRepository.findByBatchId(batchId).getStatus());

		// The cancel goes straight to the stub and bypasses the service, so only the next poll can
		// notice that the provider ended the batch.
		stub("POST", "/v1/batches/" + batchId + "/cancel");
		pollUntil(() -> batchRepository.findByBatchId(batchId).getStatus() != Status.PROCESSING);

		assertEquals(Status.FAILED, batchRepository.findByBatchId(batchId).getStatus());
	}

	/**
	 * The batch that holds the chat's evaluation request.
	 */
	private String batchIdOf(String chatId) {
		// Each processing batch of the evaluation handler is checked for a request keyed to this
		// chat, which picks the right batch among any others still open. orElseThrow fails the
		// test when none holds it.
		return batchRepository.findByHandlerAndStatus(BatchEvaluationResultHandler.class.getName(), Status.PROCESSING).stream()
				.filter(b -> requestRepository.findByBatchAndRequestKey(b, chatId + "_BasicChatEvaluator") != null)
				.map(BatchApiBatch::getBatchId)
				.findFirst()
				.orElseThrow();
	}

	/**
	 * Polls as the schedule would, until the condition holds; another instance (context) may hold
	 * the poll lock for a while.
	 */
	private void pollUntil(BooleanSupplier condition) throws InterruptedException {
		// At most 60 rounds with 250 ms sleeps, about 15 s. The condition is checked before each
		// round, so an already true condition costs no poll. When the rounds run out it returns
		// without failing, and the assertions that follow report the status found.
		for (int i = 0; i < 60 && !condition.getAsBoolean(); i++) {
			batchService.pollBatches();
			Thread.sleep(250);
		}
	}

	// Sends the given method with an empty body and a bearer header, then parses the reply as
	// JSON. The cancel call uses it too and ignores the parsed reply.
	private JsonNode stub(String method, String path) throws Exception {
		try (HttpClient client = HttpClient.newHttpClient()) {
			HttpRequest request = HttpRequest.newBuilder(URI.create(stubUrl + path))
					.method(method, HttpRequest.BodyPublishers.noBody())
					.header("Authorization", "Bearer test-key")
					.build();
			return JsonMapper.builder().build().readTree(client.send(request, BodyHandlers.ofString()).body());
		}
	}

	// A plain GET without the bearer header; the body is discarded and only the status code is
	// returned.
	private int stubStatus(String path) throws Exception {
		try (HttpClient client = HttpClient.newHttpClient()) {
			return client.send(HttpRequest.newBuilder(URI.create(stubUrl + path)).build(), BodyHandlers.discarding()).statusCode();
		}
	}
}
