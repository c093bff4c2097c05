package fi.valnotia.basics.spring.log;

/**
 * What a message log keeps of an HTTP exchange.
 */
public final class LogPolicy {

    private LogPolicy() {
    }

    public enum Policy {
        /** Request and response bodies; the default when no policy is set. */
        ALL,
        /** Nothing is stored. */
        NONE,
        /** The exchange without its bodies. */
        HEADERS_ONLY,
        /** The exchange with its request body only. */
        REQUEST_ONLY,
        /** The exchange with its response body only. */
        RESPONSE_ONLY;

        public boolean isLogged() {
            return this != NONE;
        }

        public boolean logsRequestBody() {
            return this == ALL || this == REQUEST_ONLY;
        }

        public boolean logsResponseBody() {
            return this == ALL || this == RESPONSE_ONLY;
        }
    }
}
