package fi.valnotia.ai.spring.batch;

import fi.valnotia.ai.spring.chat.ChatApi;
import fi.valnotia.ai.spring.chat.ChatResponse;
import fi.valnotia.ai.spring.model.Model;

import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

/**
 * The provider side of a batch job: submit it, follow its status, read its results and remove
 * what it left at the provider.
 */
public interface BatchApiProvider {

	BatchStatus submit(BatchRequest request);

	/**
	 * Parses one response body returned by {@link #fetchResponses}.
	 */
	ChatResponse parseResponse(String responseBody, Model<ChatApi> model);

	BatchStatus getStatus(String batchId, Optional<String> provider);

	/**
	 * Request key mapped to its response body. The stream may hold the connection open: close it.
	 */
	Stream<Map.Entry<String, String>> fetchResponses(String batchId, Optional<String> provider);

	void cleanup(String batchId, Optional<String> provider);

}
