/*
 * Turns text into token ids. By default, counting tokens means tokenizing the text and taking the
 * array length.
 */
package fi.valnotia.ai.spring.tokenizing;

public interface Tokenizer {

    int[] tokenize(String text);

    default int countTokens(String text) {
        return tokenize(text).length;
    }

}
