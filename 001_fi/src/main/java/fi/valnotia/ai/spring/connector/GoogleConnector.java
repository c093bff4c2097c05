package fi.valnotia.ai.spring.connector;

import fi.valnotia.ai.spring.ApiResponseException;
import fi.valnotia.ai.spring.model.Model;
import fi.valnotia.basics.spring.log.MessageLogService;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * Google puts the model and the method in the path: {@code <address>/<model>:generateContent},
 * streamed {@code <address>/<model>:streamGenerateContent?alt=sse}. An owner prefix of the model
 * name ("google/") is left out, as the configured address already names the publisher.
 */
@Component
public class GoogleConnector extends BasicConnector {

    public GoogleConnector(MessageLogService messageLogService) {
        super(messageLogService);
    }

    @Override
    protected URI createUri(ApiRequestBuilder request, boolean streaming) {
        if (request.getOverrideUri().isPresent()) {
            return super.createUri(request, streaming);
        }
        String modelName = request.getModel()
                .map(Model::name)
                .map(name -> name.substring(name.lastIndexOf('/') + 1))
                .orElseThrow(() -> new ApiResponseException("A Google request needs a model"));
        List<String> parts = new ArrayList<>(request.getPathParts());
        parts.add(modelName + (streaming ? ":streamGenerateContent" : ":generateContent"));
        return request.getEndpoint().prepareUri(parts, streaming ? Map.of("alt", "sse") : Map.of());
    }
}
