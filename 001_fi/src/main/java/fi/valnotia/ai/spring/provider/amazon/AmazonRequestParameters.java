/*
 * Holds request parameter key names for the Amazon provider; it cannot be instantiated.
 */
package fi.valnotia.ai.spring.provider.amazon;

public final class AmazonRequestParameters {

    public static final String STOP_SEQUENCES = "stopSequences";

    private AmazonRequestParameters() {
    }
}
