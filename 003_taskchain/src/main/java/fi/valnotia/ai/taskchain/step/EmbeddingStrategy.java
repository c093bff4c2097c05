/*
 * Base class for the text splitters used when creating embeddings. Subclasses cut text into
 * sections, and split packs neighbouring sections into chunks within a token limit. Sections that
 * are too large on their own are returned apart, for another strategy to cut further.
 */
package fi.valnotia.ai.taskchain.step;

import fi.valnotia.ai.spring.util.TokenUtils;

import java.util.ArrayList;
import java.util.List;

public abstract class EmbeddingStrategy {

	/**
	 * Packs greedily in order. Example with maxTokens 500 and sections of 200, 200 and 200 tokens:
	 * the first two are joined with a newline if the joined text counts at most 500 tokens, and
	 * the third starts a new chunk. A 700-token section goes to unchanged and does not end the
	 * chunk being built.
	 */
	public SplitResult split(String text, int maxTokens) {
		List<String> splitted = new ArrayList<>();
		List<String> unchanged = new ArrayList<>();
		String currentEmbedding = null;
		for (String section : parseSections(text)) {
			int tokenCount = TokenUtils.calculateTokens(section);
			if (tokenCount > maxTokens) {
				unchanged.add(section);
				continue;
			}

			if (currentEmbedding == null) {
				currentEmbedding = section;
				continue;
			}

			String updatedEmbedding = "%s\n%s".formatted(currentEmbedding, section);
			tokenCount = TokenUtils.calculateTokens(updatedEmbedding);
			if (tokenCount > maxTokens) {
				splitted.add(currentEmbedding);
				currentEmbedding = section;
				continue;
			}
			currentEmbedding = updatedEmbedding;
		}
		if (currentEmbedding != null) {
			splitted.add(currentEmbedding);
		}
		return new SplitResult(splitted, unchanged);
	}

	protected abstract List<String> parseSections(String text);

	/**
	 * splitted holds chunks that fit the limit; unchanged holds sections that are each over the
	 * limit, in their original order.
	 */
	public record SplitResult(List<String> splitted, List<String> unchanged) {
	}

}
