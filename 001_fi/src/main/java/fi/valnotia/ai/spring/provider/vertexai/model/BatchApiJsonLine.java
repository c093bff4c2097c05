package fi.valnotia.ai.spring.provider.vertexai.model;

/**
 * https://cloud.google.com/vertex-ai/generative-ai/docs/multimodal/batch-prediction-jsonl
 *
 * @param key usually in the format of 'request-1' where 1 is the row number in the file
 * @param prompt content of the request
 */
public record BatchApiJsonLine(String key, String prompt) {

}
