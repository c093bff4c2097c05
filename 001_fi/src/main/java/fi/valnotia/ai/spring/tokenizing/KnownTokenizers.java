/*
 * Chooses between two shared tokenizers, o200k_base and cl100k_base, with cl100k_base as the
 * fallback. Model names are matched by prefix against a small table. Encoding names are matched by
 * an "o200k" prefix. The Model and Prompt overloads both reduce to the string lookup.
 */
package fi.valnotia.ai.spring.tokenizing;

import com.knuddels.jtokkit.api.EncodingType;

import fi.valnotia.ai.spring.model.Model;
import fi.valnotia.ai.spring.prompt.Prompt;

import java.util.Map;
import java.util.Optional;

public final class KnownTokenizers {

    private KnownTokenizers() {}

    private static final Tokenizer CL100K_BASE = JtokkitTokenizer.of(EncodingType.CL100K_BASE);
    private static final Tokenizer O200K_BASE = JtokkitTokenizer.of(EncodingType.O200K_BASE);

    /**
     * Lookup is by prefix. For example, "gpt-4o-mini" matches "gpt-4o" and gets O200K, while
     * "gpt-4" matches nothing and gets CL100K. No key is a prefix of another key, so the
     * unspecified iteration order of Map.of does not change the result.
     */
    private static final Map<String, Tokenizer> KNOWN_TOKENIZERS = Map.of(
            "o1", O200K_BASE,
            "chatgpt-4o", O200K_BASE,
            "gpt-4o", O200K_BASE
                                                                        );

    public static Tokenizer getDefault() {
        return CL100K_BASE;
    }

    public static Tokenizer getTokenizerByName(String tokenizer) {
        // The comparison ignores case, so "O200K_BASE" selects O200K. Every other name, including
        // unknown ones, gets CL100K.
        if (tokenizer.toLowerCase().startsWith("o200k")) {
            return O200K_BASE;
        }
        return CL100K_BASE;
    }

    public static Tokenizer getTokenizer(String model) {
        // This prefix match is case-sensitive, unlike getTokenizerByName. A name such as "GPT-4o"
        // therefore falls back to the default.
        return KNOWN_TOKENIZERS.entrySet().stream()
                .filter(e -> model.startsWith(e.getKey()))
                .findFirst()
                .map(Map.Entry::getValue)
                .orElseGet(KnownTokenizers::getDefault);
    }

    public static Tokenizer getTokenizer(Model<?> model) {
        return getTokenizer(model.name());
    }

    public static Tokenizer getTokenizer(Prompt prompt) {
        // A prompt without a model gets the default tokenizer instead of failing.
        return Optional.ofNullable(prompt.model()).map(KnownTokenizers::getTokenizer).orElseGet(KnownTokenizers::getDefault);
    }

}
