package fi.valnotia.ai.spring.embedding.model;

/**
 * One text with its identifier, hash and embedding vector.
 */
public record EmbeddingData(String dataIdentifier, String hash, String text, double[] embedding) {
}
