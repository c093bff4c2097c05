/*
 * Adapts a jtokkit Encoding to the Tokenizer interface. tokenize returns the encoded token ids as
 * an int array, and countTokens uses the encoding's own counter instead of the interface default.
 */
package fi.valnotia.ai.spring.tokenizing;

import com.knuddels.jtokkit.Encodings;
import com.knuddels.jtokkit.api.Encoding;
import com.knuddels.jtokkit.api.EncodingRegistry;
import com.knuddels.jtokkit.api.EncodingType;

public record JtokkitTokenizer(Encoding encoding) implements Tokenizer {

    /**
     * A single default registry shared by every instance created through of().
     */
    private static final EncodingRegistry REGISTRY = Encodings.newDefaultEncodingRegistry();

    @Override
    public int[] tokenize(String text) {
        return encoding.encode(text).toArray();
    }
    
    @Override
    public int countTokens(String text) {
        return encoding.countTokens(text);
    }

    public static JtokkitTokenizer of(EncodingType encodingType) {
        return new JtokkitTokenizer(REGISTRY.getEncoding(encodingType));
    }

    @Override
    public final String toString() {
        // Prints the encoding's name, so log output shows which encoding a tokenizer uses.
        return encoding.getName();
    }

}
