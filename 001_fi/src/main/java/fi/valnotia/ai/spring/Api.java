/*
 * Gives API implementations a shared way to build LoggingHttpClient log parameters, tagged with
 * the implementing class's simple name under the ApiImplementation key.
 */
package fi.valnotia.ai.spring;

import fi.valnotia.basics.spring.http.LoggingHttpClient;

public interface Api {

	String API_IMPLEMENTATION_METADATA_KEY = "ApiImplementation";

	default <T> LoggingHttpClient.LogParameters<T> createLogParameters(String messageType) {
		LoggingHttpClient.LogParameters<T> params = new LoggingHttpClient.LogParameters<>(messageType);
		params.addMetadata(API_IMPLEMENTATION_METADATA_KEY, getClass().getSimpleName());
		return params;
	}

}
