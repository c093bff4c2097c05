/*
 * Sends real HTTP requests through LoggingHttpClient to a local JDK HttpServer and reads the
 * resulting MessageLog rows back with JPA. Stored bodies are gzipped. The checks cover status,
 * responding host, chain id, and metadata coming both from scoped attributes and from the call's
 * LogParameters. The log policy set in the context decides whether an exchange is stored, or only
 * its request. For server-sent events the row must already exist when the consumer sees the end of
 * the stream. Each test uses a random message type, so it finds only its own rows in the shared
 * database.
 */
package fi.valnotia.basics.spring.http;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;

import fi.valnotia.TestApplication;
import fi.valnotia.basics.spring.http.LoggingHttpClient.LogParameters;
import fi.valnotia.basics.spring.log.LogMetadataAttribute;
import fi.valnotia.basics.spring.log.LogPolicy.Policy;
import fi.valnotia.basics.spring.log.MessageLogService;
import fi.valnotia.basics.spring.log.entity.MessageLog;
import fi.valnotia.basics.spring.log.entity.MessageLogMetadata;
import fi.valnotia.basics.spring.util.MessageChainUtils;
import fi.valnotia.utils.ContextUtils;

import com.sun.net.httpserver.HttpServer;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.zip.GZIPInputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest(classes = TestApplication.class)
class LoggingHttpClientTest {

    /**
     * Its value, set for a scope while sending, is expected in the stored metadata under the key
     * "ChatId".
     */
    private static final LogMetadataAttribute CHAT_ID = new LogMetadataAttribute("ChatId");

    /**
     * One server for the whole class, started before all tests and stopped after them.
     */
    private static HttpServer server;

    @Autowired
    MessageLogService messageLogService;

    @PersistenceContext
    EntityManager em;

    /**
     * /echo answers "echo:" + the request body; /events answers two server-sent events.
     */
    @BeforeAll
    static void startServer() throws IOException {
        // Port 0 lets the system choose a free port, and uri() reads the actual port back from the
        // server address. Binding to loopback keeps the server local.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/echo", exchange -> {
            byte[] body = ("echo:" + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
            // Status 201 lets the test tell the stored status apart from a default 200. The length
            // is exact because the body is built before the headers are sent.
            exchange.sendResponseHeaders(201, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.createContext("/events", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "text/event-stream");
            // A length of 0 makes the JDK server use chunked encoding, so the body can be written
            // in two pieces with a flush between them.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write("event: a\ndata: {\"n\":1}\n\n".getBytes(StandardCharsets.UTF_8));
                out.flush();
                // The second event starts with a comment line and uses CRLF line endings. The
                // assertion expects the comment to be skipped and the two data lines to be joined
                // with "\n".
                out.write(": comment\r\ndata: line1\r\ndata: line2\r\n\r\n".getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
    }

    @AfterAll
    static void stopServer() {
        server.stop(0);
    }

    @Test
    void exchangeIsStoredWithGzippedBodiesMetadataAndChain() throws Exception {
        String type = "Test" + UUID.randomUUID();
        long chainId;
        HttpResponse<String> response;
        // The context, message chain and ChatId scope stay open during the send so the client can
        // pick them up. All three close together after the chain id has been read.
        try (var c = ContextUtils.ensureContext();
                var chain = MessageChainUtils.startMessageChain();
                var chat = CHAT_ID.setForScope("chat-1")) {
            // The id must be read inside the chain's scope; the log row is later compared with it.
            chainId = MessageChainUtils.getMessageChainId();
            response = client().send(post("/echo", "hello"), HttpResponse.BodyHandlers.ofString(),
                    new LogParameters<String>(type).addMetadata("ApiImplementation", "TestApi"));
        }

        assertThat(response.body()).isEqualTo("echo:hello");
        MessageLog log = findLog(type).orElseThrow();
        assertThat(log.getStatusCode()).isEqualTo(201);
        // The responding system is the host part of the server's bound address.
        assertThat(log.getRespondingSystem()).isEqualTo(server.getAddress().getHostString());
        assertThat(log.getMessageChainId()).isEqualTo(chainId);
        // Stored bodies are gzipped, so they are unpacked before comparing.
        assertThat(gunzip(log.getRequestMessage())).isEqualTo("hello");
        assertThat(gunzip(log.getResponseMessage())).isEqualTo("echo:hello");
        assertThat(metadata(log)).containsEntry("ChatId", "chat-1").containsEntry("ApiImplementation", "TestApi");
    }

    @Test
    void policyDecidesWhatIsStored() throws Exception {
        String noneType = "Test" + UUID.randomUUID();
        String requestOnlyType = "Test" + UUID.randomUUID();
        // The policy scopes below are opened inside an ensured context, which holds the scoped
        // value.
        try (var c = ContextUtils.ensureContext()) {
            // Under Policy.NONE the exchange leaves no row, which the findLog check below
            // confirms.
            try (var p = HttpInterceptor.CONTEXT_LOG_POLICY.setForScope(Policy.NONE)) {
                client().send(post("/echo", "secret"), HttpResponse.BodyHandlers.ofString(), new LogParameters<>(noneType));
            }
            // Under REQUEST_ONLY the request body is kept and the response body is left null.
            try (var p = HttpInterceptor.CONTEXT_LOG_POLICY.setForScope(Policy.REQUEST_ONLY)) {
                // The response stream is never read, yet the exchange is stored.
                client().send(post("/echo", "request"), HttpResponse.BodyHandlers.ofInputStream(), new LogParameters<>(requestOnlyType));
            }
        }

        assertThat(findLog(noneType)).isEmpty();
        MessageLog log = findLog(requestOnlyType).orElseThrow();
        assertThat(gunzip(log.getRequestMessage())).isEqualTo("request");
        assertThat(log.getResponseMessage()).isNull();
    }

    @Test
    void streamedEventsReachTheConsumerAndTheLogIsStoredWhenTheBodyEnds() throws Exception {
        String type = "Test" + UUID.randomUUID();
        // Events are delivered on the HTTP client's threads while the test thread reads the list,
        // hence a concurrent list.
        List<SseSubscriber.SseEvent> events = new CopyOnWriteArrayList<>();
        // Counted down once by onComplete; the test thread waits on it instead of on the async
        // future.
        CountDownLatch completed = new CountDownLatch(1);
        SseSubscriber.SseEventConsumer consumer = new SseSubscriber.SseEventConsumer() {
            @Override
            public void onEvent(SseSubscriber.SseEvent event) {
                events.add(event);
            }

            @Override
            public void onError(Throwable throwable) {
            }

            @Override
            public void onComplete() {
                completed.countDown();
            }
        };

        // The returned future is not awaited; completion is observed through the consumer's latch.
        client().sendAsync(HttpRequest.newBuilder(uri("/events")).build(), SseSubscriber.createBodyHandler(consumer), new LogParameters<>(type));

        assertThat(completed.await(10, TimeUnit.SECONDS)).isTrue();
        // The first event carries its name "a". The second has none, so its event is null and its
        // data is the two lines joined.
        assertThat(events).extracting(SseSubscriber.SseEvent::event, SseSubscriber.SseEvent::data)
                .containsExactly(tuple("a", "{\"n\":1}"), tuple(null, "line1\nline2"));
        // Stored before the consumer saw the end of the stream.
        MessageLog log = findLog(type).orElseThrow();
        // The raw stream is stored as received, so its start is exactly the first event's text.
        assertThat(gunzip(log.getResponseMessage())).startsWith("event: a\ndata: {\"n\":1}\n\n");
        // A GET without a body leaves the request message null.
        assertThat(log.getRequestMessage()).isNull();
    }

    /**
     * Each call wraps a fresh HttpClient in a LoggingHttpClient that writes through the injected
     * MessageLogService.
     */
    private LoggingHttpClient client() {
        return new LoggingHttpClient(messageLogService, HttpClient.newHttpClient());
    }

    private static URI uri(String path) {
        return URI.create("http://%s:%d%s".formatted(server.getAddress().getHostString(), server.getAddress().getPort(), path));
    }

    private static HttpRequest post(String path, String body) {
        return HttpRequest.newBuilder(uri(path)).POST(HttpRequest.BodyPublishers.ofString(body)).build();
    }

    private Optional<MessageLog> findLog(String messageType) {
        // Matches on the test's unique message type. Optional is empty when no row was stored.
        return em.createQuery("SELECT m FROM MessageLog m WHERE m.messageType = :type", MessageLog.class)
                .setParameter("type", messageType)
                .getResultList().stream()
                .findFirst();
    }

    private static Map<String, String> metadata(MessageLog log) {
        // Collectors.toMap throws on a repeated key, so duplicate metadata keys would fail the
        // test.
        return log.getMetadata().stream().collect(Collectors.toMap(MessageLogMetadata::getKey, MessageLogMetadata::getValue));
    }

    /**
     * Unpacks the gzipped stored body into UTF-8 text.
     */
    private static String gunzip(byte[] data) throws IOException {
        try (var in = new GZIPInputStream(new ByteArrayInputStream(data))) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
