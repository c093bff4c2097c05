/*
 * Default connector. It builds a java.net.http request from the builder's address, timeout,
 * method, edited body and wire headers, and streamed responses are parsed by SseSubscriber.
 */
package fi.valnotia.ai.spring.connector;

import fi.valnotia.basics.spring.http.SseSubscriber;
import fi.valnotia.basics.spring.log.MessageLogService;

import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.springframework.stereotype.Component;

/**
 * Sends to the configured address with the configured headers; streamed bodies are read as
 * server-sent events.
 */
@Component
public class BasicConnector extends AbstractConnector {

    public BasicConnector(MessageLogService messageLogService) {
        super(messageLogService);
    }

    @Override
    protected HttpRequest createRequest(ApiRequestBuilder request, boolean streaming) {
        // With no body the request goes out with noBody; in that case createMethod gives GET
        // unless a method was set.
        HttpRequest.Builder builder = HttpRequest.newBuilder(createUri(request, streaming))
                .timeout(createTimeout(request))
                .method(createMethod(request), createBody(request)
                        .map(RequestBody::toBodyPublisher)
                        .orElseGet(HttpRequest.BodyPublishers::noBody));
        // setHeader replaces rather than adds, so each name is sent once. Control headers were
        // already removed by createHeaders. A name the JDK client restricts, such as Host, makes
        // setHeader throw IllegalArgumentException, which sendStreaming passes to onError.
        createHeaders(request).forEach(builder::setHeader);
        return builder.build();
    }

    @Override
    protected HttpResponse.BodyHandler<Void> createStreamingBodyHandler(SseSubscriber.SseEventConsumer consumer) {
        return SseSubscriber.createBodyHandler(consumer);
    }
}
