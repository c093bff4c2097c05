/*
 * Estimates token counts for text, function specs and whole chat prompts using the tokenizer
 * chosen for a model, or a default one. Prompt counts are built up from the text counts of each
 * message and each function.
 */
package fi.valnotia.ai.spring.util;

import fi.valnotia.ai.spring.chat.function.FunctionSpec;
import fi.valnotia.ai.spring.chat.prompt.ChatPrompt;
import fi.valnotia.ai.spring.chat.prompt.Message;
import fi.valnotia.ai.spring.model.Model;
import fi.valnotia.ai.spring.tokenizing.KnownTokenizers;

public class TokenUtils {

    /**
     * A fixed number of tokens added for each function on top of its measured text, to cover its
     * framing.
     */
    private static final int PER_FUNCTION_OVERHEAD = 50;

    public static int calculateTokens(String text, Model<?> model) {
        return KnownTokenizers.getTokenizer(model).countTokens(text);
    }

    public static int calculateTokens(String text) {
        return KnownTokenizers.getDefault().countTokens(text);
    }

    /**
     * Example: a schema of 120 tokens, a title of 3 and no description give 120 + 50 + 3 + 0 =
     * 173.
     */
    public static int calculateTokens(FunctionSpec<?> functionSpec, Model<?> model) {
        int result = calculateTokens(functionSpec.toJsonSchema(), model) + PER_FUNCTION_OVERHEAD;
        result += functionSpec.getTitle().map(t -> calculateTokens(t, model)).orElse(0);
        result += functionSpec.getDescription().map(d -> calculateTokens(d, model)).orElse(0);
        return result;
    }

    /**
     * Sums each message's content and each function's estimate, all with the prompt's own model.
     * Nothing is counted per message beyond its content.
     */
    public static int calculateTokens(ChatPrompt prompt) {
        int counter = prompt.messages().stream().map(Message::getContent)
                .mapToInt(m -> TokenUtils.calculateTokens(m, prompt.model()))
                .sum();

        counter += prompt.functions().stream().mapToInt(f -> calculateTokens(f, prompt.model())).sum();

        return counter;
    }

}
