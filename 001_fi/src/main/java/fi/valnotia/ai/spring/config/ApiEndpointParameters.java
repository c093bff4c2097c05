/*
 * Holds resolved connection settings and builds request URIs from them. The base URI gets the
 * extra path segments, then the configured port if there is one, then its own query string, then
 * the caller's query parameters.
 */
package fi.valnotia.ai.spring.config;

import java.net.URI;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.util.UriComponentsBuilder;

public record ApiEndpointParameters(Map<String, String> headers,
                                    String baseUri,
                                    Optional<Integer> port,
                                    Duration timeout) {

    private URI prepareUri(List<String> pathParts, MultiValueMap<String, String> query) {
        String[] uriParts = baseUri.split("\\?");
        UriComponentsBuilder builder = UriComponentsBuilder.fromUriString(uriParts[0]);
        for (String part : pathParts) {
            builder.path("/").path(part);
        }
        // map is used only for its side effect; with no port set, the URI keeps whatever port the
        // base URI had.
        port.map(builder::port);
        if (uriParts.length == 2) {
            builder.query(uriParts[1]);
        }
        if (query != null && ! query.isEmpty()) {
            // Caller parameters are added after the base query, so both appear in the URI.
            builder.queryParams(query);
        }
        return builder.build().toUri();
    }

    public URI prepareUri(List<String> pathParts, Map<String,String> query) {
        return prepareUri(pathParts, toMultiValueMap(query));
    }

    public URI prepareUri(String... pathParts) {
        return prepareUri(Arrays.asList(pathParts), new LinkedMultiValueMap<>());
    }

    private static MultiValueMap<String, String> toMultiValueMap(Map<String, String> map) {
        MultiValueMap<String, String> multiValueMap = new LinkedMultiValueMap<>();
        // A null map yields an empty one, which prepareUri then skips.
        if (map != null) {
            map.forEach(multiValueMap::add);
        }
        return multiValueMap;
    }
}
