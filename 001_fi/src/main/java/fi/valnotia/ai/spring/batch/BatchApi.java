package fi.valnotia.ai.spring.batch;

import fi.valnotia.ai.spring.Api;
import fi.valnotia.ai.spring.chat.ChatApi;
import fi.valnotia.ai.spring.model.Model;

/**
 * Collects chat prompts into a request that a provider runs as one batch job. The results are
 * handed to the given handler once the job completes.
 */
public interface BatchApi extends Api {

	BatchRequest createBatchRequest(Class<? extends AbstractBatchApiCompletionHandler> handler, Model<ChatApi> model);

}
