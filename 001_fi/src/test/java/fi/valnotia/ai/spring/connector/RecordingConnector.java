package fi.valnotia.ai.spring.connector;

import fi.valnotia.basics.spring.log.MessageLogService;

import java.net.http.HttpRequest;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.springframework.stereotype.Component;

/**
 * A connector named only by connector-class in the test configuration: sends as BasicConnector
 * does and keeps "METHOD uri" of every request.
 */
@Component
public class RecordingConnector extends BasicConnector {

    private final List<String> requests = new CopyOnWriteArrayList<>();

    public RecordingConnector(MessageLogService messageLogService) {
        super(messageLogService);
    }

    @Override
    protected HttpRequest createRequest(ApiRequestBuilder request, boolean streaming) {
        HttpRequest httpRequest = super.createRequest(request, streaming);
        requests.add(httpRequest.method() + " " + httpRequest.uri());
        return httpRequest;
    }

    public List<String> getRequests() {
        return requests;
    }
}
